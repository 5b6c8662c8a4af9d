/*
 * Builds a POST request for user.renren_login; the token argument goes under accessToken and
 * deviceid goes under token.
 */
package com.calnotia.core.http.json;

/**
 * 人人登陆
 */
public class JsonLoginRenRen extends BasePostJson {

	public JsonLoginRenRen(String token, String macKey, String deviceid) {
		mParams.put("accessToken", token);
		mParams.put("macKey", macKey);
		mParams.put("token", deviceid);
	}

	public String getMethod() {
		return "user.renren_login";
	}
}
