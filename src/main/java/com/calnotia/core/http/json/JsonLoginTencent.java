/*
 * Builds a POST request for user.qq_login sending token, access_token and openid, each under the
 * key matching its argument.
 */
package com.calnotia.core.http.json;

/**
 * 腾讯登陆
 * */
public class JsonLoginTencent extends BasePostJson {

	public JsonLoginTencent(String token, String access_token, String openId) {
		mParams.put("token", token);
		mParams.put("access_token", access_token);
		mParams.put("openid", openId);
	}

	public String getMethod() {
		return "user.qq_login";
	}
}
