/*
 * Builds a GET request for user.userinfo with the user id sent as userid.
 */
package com.calnotia.core.http.json;

public class JsonUserInfo extends BaseGetJson {

	public JsonUserInfo(long userId) {
		mParams.put("userid", "" + userId);
	}

	public String getMethod() {
		return "user.userinfo";
	}
}
