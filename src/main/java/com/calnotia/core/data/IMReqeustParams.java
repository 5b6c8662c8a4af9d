/*
 * Request parameters that always carry appkey 1003 and add an auth entry only when the auth code
 * is non-empty.
 */
package com.calnotia.core.data;

import android.text.TextUtils;

import com.calnotia.core.IMApplication;
import com.loopj.android.http.RequestParams;

public class IMReqeustParams extends RequestParams {

	public IMReqeustParams() {
		put("appkey", "1003");
		// The no-argument form reads the code from IMApplication, while the other constructor
		// takes it from the caller.
		String authCode = IMApplication.getAuthCode();
		if (!TextUtils.isEmpty(authCode)) {
			put("auth", authCode);
		}
	}

	public IMReqeustParams(String authCode) {
		put("appkey", "1003");
		if (!TextUtils.isEmpty(authCode)) {
			put("auth", authCode);
		}
	}

}
