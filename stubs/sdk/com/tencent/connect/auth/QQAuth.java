// Plain stand-in for the QQ SDK's QQAuth (the SDK can't be had here). One QQToken per app id
// is kept for the process, so a QQAuth and a Tencent made for the same app id see one session.
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QQAuth {
	private static final Map<String, QQToken> sTokens = new HashMap<String, QQToken>();
	private final QQToken mToken;

	private QQAuth(QQToken token) {
		mToken = token;
	}

	public static synchronized QQAuth createInstance(String appId, Context context) {
		QQToken token = sTokens.get(appId);
		if (token == null) {
			token = new QQToken(appId);
			sTokens.put(appId, token);
		}
		return new QQAuth(token);
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
