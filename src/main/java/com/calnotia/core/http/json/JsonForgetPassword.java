/*
 * Builds a POST request for phone.forget_password that sends only the mobile number.
 */
package com.calnotia.core.http.json;

/**
 * 找回密码
 * */
public class JsonForgetPassword extends BasePostJson {

	public JsonForgetPassword(String mobile) {
		mParams.put("mobile", mobile);
	}

	public String getMethod() {
		return "phone.forget_password";
	}
}
