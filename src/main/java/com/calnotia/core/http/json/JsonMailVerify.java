/*
 * Builds a POST request for user.verify_mail; the long type is converted to text and sent under
 * send_mail.
 */
package com.calnotia.core.http.json;

/**
 * 验证邮箱
 * */
public class JsonMailVerify extends BasePostJson {

	public JsonMailVerify(String email, long type) {
		mParams.put("email", email); // 要验证的邮箱
		mParams.put("send_mail", "" + type); // 是否发送校验邮件
	}

	public String getMethod() {
		return "user.verify_mail";
	}
}
