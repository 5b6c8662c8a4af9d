// Plain stand-in for the old Sina Weibo SDK's WeiboAuth (the SDK can't be had here).
// The web sign-in is not rebuilt: authorize completes it on the main thread for an account
// made up from the app key, the scope and the time, with the Bundle keys the real one gives
// (uid, access_token, expires_in in seconds).
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class WeiboAuth {
	private final String mAppKey;
	private final String mScope;

	/**
	 * The context and redirect URL are ignored here, while the Weibo SDK uses them for its web
	 * sign-in.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		mAppKey = appKey;
		mScope = scope;
	}

	public void authorize(final WeiboAuthListener listener) {
		long now = System.currentTimeMillis();
		long uid = 1000000000L + ((mAppKey + "|" + mScope + "|" + now).hashCode() & 0x7fffffffL);
		final Bundle values = new Bundle();
		values.putString("uid", String.valueOf(uid));
		values.putString("access_token", "2.00" + UUID.nameUUIDFromBytes((uid + "|" + now).getBytes()).toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(30 * 24 * 3600));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
