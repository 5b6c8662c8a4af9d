/*
 * Builds a POST request for user.weixin_login that sends token, unionid and openid straight from
 * its arguments.
 */
package com.calnotia.core.http.json;

/**
 * 微信登陆
 */
public class JsonLoginWeiXin extends BasePostJson {
	public JsonLoginWeiXin(String token, String unionid, String openId) {
		mParams.put("token", token);
		mParams.put("unionid", unionid);
		mParams.put("openid", openId);
	}

	public String getMethod() {
		return "user.weixin_login";
	}
}
