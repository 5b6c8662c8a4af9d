/*
 * Posts a status with a picture to Sina Weibo. ShareToSinaWeibo reads the saved token; a valid one
 * goes straight to send. Otherwise a sign-in runs first, and the new token is saved through
 * AccessTokenKeeper and then used. send chooses between uploading a bitmap and posting a picture
 * URL, and every reply, success or failure, ends in a toast posted through showResult.
 */
package com.calnotia.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.sina.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Shares to the user's Sina Weibo: a post with a picture, signed in with the token kept by
 * AccessTokenKeeper (or after a sign-in when there is none).
 */
public class WeiboShare {

	/**
	 * Used to read and save the token, to run the sign-in and to show every toast.
	 */
	private Context mContext;

	public WeiboShare(Context context) {
		mContext = context;
	}

	/**
	 * Posts content with bitmap as its picture, or, without a bitmap, the picture at imgUrl. A
	 * missing or expired token is renewed by a sign-in first. The outcome is shown in a toast.
	 */
	public void ShareToSinaWeibo(final String content, final String imgUrl, final Bitmap bitmap) {
		Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(mContext);
		// The clock check rejects a token that was never saved, because its expiry reads as 0, so
		// that case always leads to a sign-in.
		if (token.isSessionValid() && System.currentTimeMillis() <= token.getExpiresTime()) {
			send(token, content, imgUrl, bitmap);
			return;
		}
		WeiboAuth weiboAuth = new WeiboAuth(mContext, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		weiboAuth.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(values);
				// Only a valid token is saved, so a failed sign-in leaves the old token in place.
				if (newToken.isSessionValid()) {
					AccessTokenKeeper.writeAccessToken(mContext, newToken);
					send(newToken, content, imgUrl, bitmap);
				} else {
					// The sign-in callbacks show their toasts directly, without going through
					// showResult.
					Toast.makeText(mContext, R.string.weibosdk_demo_toast_auth_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel() {
				Toast.makeText(mContext, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				Toast.makeText(mContext, R.string.weibosdk_demo_toast_auth_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void send(Oauth2AccessToken token, String content, String imgUrl, Bitmap bitmap) {
		RequestListener listener = new RequestListener() {
			@Override
			public void onComplete(String response) {
				showResult("分享成功");
			}

			@Override
			public void onComplete4binary(ByteArrayOutputStream responseOS) {
				showResult("分享成功");
			}

			@Override
			public void onIOException(IOException e) {
				showResult("分享失败");
			}

			@Override
			public void onError(WeiboException e) {
				showResult("分享失败");
			}
		};
		StatusesAPI statusesAPI = new StatusesAPI(token);
		// A bitmap wins over imgUrl when both are given.
		if (bitmap != null) {
			// Any reply counts as success; onComplete does not look inside the response.
			statusesAPI.upload(content, bitmap, null, null, listener);
		} else {
			statusesAPI.uploadUrlText(content, imgUrl, null, null, null, listener);
		}
	}

	/**
	 * The API answers on its own thread; the toast is shown on the main one.
	 */
	private void showResult(final String text) {
		IMApplication.AppHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
