/*
 * Builds a POST request for user.weibo_login; the token argument is sent as access_token and
 * deviceid as token.
 */
package com.calnotia.core.http.json;

/**
 * 微博登陆
 */
public class JsonLoginWeiBo extends BasePostJson {
	public JsonLoginWeiBo(String token, String deviceid) {
		mParams.put("access_token", token);
		mParams.put("token", deviceid);
	}

	public String getMethod() {
		return "user.weibo_login";
	}
}
