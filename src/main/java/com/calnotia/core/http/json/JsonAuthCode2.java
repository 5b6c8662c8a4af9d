/*
 * Same as JsonAuthCode, but with the method phone.authcode2.
 */
package com.calnotia.core.http.json;

public class JsonAuthCode2 extends BaseGetJson {

	public JsonAuthCode2(String phone) {
		super();
		mParams.put("mobile", phone);
	}

	@Override
	public String getMethod() {
		return "phone.authcode2";
	}
}
