// Plain stand-in for the QQ SDK's Tencent (the SDK can't be had here). QQ's sign-in is not
// rebuilt: login makes up an openid and access token from the app id, the scope and the time,
// stores them in the app id's QQToken and hands the listener, on the main thread, the JSON
// the real one gives (ret, openid, access_token, expires_in).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private final QQToken mToken;

	private Tencent(QQToken token) {
		mToken = token;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context).getQQToken());
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		long now = System.currentTimeMillis();
		String openId = hex(mToken.getAppId() + "|" + scope + "|" + now);
		// This is 90 days in seconds (7776000), kept as a string because it is stored and returned
		// that way.
		String expiresIn = String.valueOf(90 * 24 * 3600);
		mToken.setOpenId(openId);
		mToken.setAccessToken(hex(openId + "|" + now), expiresIn);
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("openid", openId);
			response.put("access_token", mToken.getAccessToken());
			response.put("expires_in", expiresIn);
		} catch (JSONException e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	/**
	 * Empty here, because login has already answered the listener, while the SDK delivers the QQ
	 * result through this call.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static String hex(String seed) {
		return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
	}
}
