/*
 * Builds a POST request for phone.token that sends regid under the token key.
 */
package com.calnotia.core.http.json;

/**
 * 向服务端上报推送token
 * */
public class JsonPhoteToken extends BasePostJson {
	public JsonPhoteToken(String regid) {
		mParams.put("token", regid);
	}

	public String getMethod() {
		return "phone.token";
	}
}
