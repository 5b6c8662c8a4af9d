// Plain stand-in for the old Sina Weibo SDK's legacy StatusesAPI (the SDK can't be had here).
// Weibo's server is not reached: a post is accepted, on a worker thread as the real one answers,
// with the new status's JSON (id, idstr, text) made up from the post; no picture is sent anywhere.
package com.sina.weibo.sdk.openapi.legacy;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
	private final Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** statuses/upload: a post with a picture. */
	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		// The picture, latitude and longitude are dropped here, while the SDK sends them with the
		// post.
		post(content, listener);
	}

	/** statuses/upload_url_text: a post with the picture at url. */
	public void uploadUrlText(String content, String url, String picId, String lat, String lon, RequestListener listener) {
		// The url and picId are ignored here, while the SDK posts them along with the text.
		post(content, listener);
	}

	private void post(final String content, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mAccessToken == null || !mAccessToken.isSessionValid()) {
					listener.onError(new WeiboException("access_token is invalid"));
					return;
				}
				try {
					long id = 3000000000000000L + ((mAccessToken.getUid() + "|" + content + "|" + System.currentTimeMillis()).hashCode() & 0x7fffffffL);
					JSONObject status = new JSONObject();
					status.put("id", id);
					status.put("idstr", String.valueOf(id));
					status.put("text", content);
					listener.onComplete(status.toString());
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
				}
			}
		}).start();
	}
}
