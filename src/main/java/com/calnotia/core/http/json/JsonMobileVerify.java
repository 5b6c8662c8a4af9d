/*
 * Builds a POST request for phone.user_mobile_verify carrying the mobile number, the password and
 * the authcode, all as strings.
 */
package com.calnotia.core.http.json;

/**
 * 验证手机
 * */
public class JsonMobileVerify extends BasePostJson {

	public JsonMobileVerify(String mobile,String password, String authCode) {
		mParams.put("mobile", mobile);
		mParams.put("password", password);
		mParams.put("authcode", authCode); // 验证码
	}

	public String getMethod() {
		return "phone.user_mobile_verify";
	}
}
