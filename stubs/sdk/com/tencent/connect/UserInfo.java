// Plain stand-in for the QQ SDK's UserInfo (the SDK can't be had here). QQ's server is not
// reached: getUserInfo answers on the main thread with the JSON keys callers read, built from
// the session's openid, its picture the address in the system property third.picture.url (none
// when unset), or with an error when there is no session.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mToken == null || !mToken.isSessionValid()) {
					listener.onError(new UiError(-1, "未登录", "no valid QQ session"));
					return;
				}
				JSONObject info = new JSONObject();
				try {
					info.put("ret", 0);
					info.put("msg", "");
					// The nickname comes from the openid's first six characters, not from the QQ
					// user's own name.
					info.put("nickname", "QQ用户" + mToken.getOpenId().substring(0, 6));
					info.put("figureurl_qq_2", System.getProperty("third.picture.url", ""));
				} catch (JSONException e) {
				}
				listener.onComplete(info);
			}
		});
	}
}
