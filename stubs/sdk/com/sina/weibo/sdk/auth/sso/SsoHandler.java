// Plain stand-in for the old Sina Weibo SDK's SsoHandler (the SDK can't be had here).
// No Weibo client is installed here, so, as the real one does then, it signs in through
// WeiboAuth's web sign-in; the SSO result handed back to authorizeCallBack is never there.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private final WeiboAuth mWeiboAuth;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		mWeiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		mWeiboAuth.authorize(listener);
	}

	/**
	 * Empty here, while the SDK's version passes the Weibo client's sign-in result on to the
	 * listener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
