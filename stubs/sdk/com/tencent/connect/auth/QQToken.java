// Plain stand-in for the QQ SDK's QQToken (the SDK can't be had here): the app's QQ session,
// an openid and access token with their expiry (absolute time in ms).
package com.tencent.connect.auth;

import android.text.TextUtils;

public class QQToken {
	private final String mAppId;
	private String mOpenId;
	private String mAccessToken;
	private long mExpireTime;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && System.currentTimeMillis() < mExpireTime;
	}
}
