// Plain stand-in for the old Sina Weibo SDK's legacy UsersAPI (the SDK can't be had here).
// Weibo's server is not reached: users/show answers, on a worker thread as the real one
// does, with the JSON keys callers read, built from the asked uid, its picture the address in
// the system property third.picture.url (none when unset).
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {
	private final Oauth2AccessToken mAccessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void show(final long uid, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mAccessToken == null || !mAccessToken.isSessionValid()) {
					listener.onError(new WeiboException("access_token is invalid"));
					return;
				}
				try {
					JSONObject user = new JSONObject();
					user.put("id", uid);
					user.put("idstr", String.valueOf(uid));
					// The name is made up from the uid (uid 5 gives 微博用户5) rather than being
					// Weibo's screen name.
					user.put("screen_name", "微博用户" + uid);
					user.put("avatar_large", System.getProperty("third.picture.url", ""));
					listener.onComplete(user.toString());
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
				}
			}
		}).start();
	}
}
