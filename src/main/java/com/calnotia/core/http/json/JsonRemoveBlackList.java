/*
 * Builds a POST request for user.removeBlackList with the user id sent as text.
 */
package com.calnotia.core.http.json;

public class JsonRemoveBlackList extends BasePostJson {
	public JsonRemoveBlackList(long userId) {
		mParams.put("user_id", "" + userId);
	}

	public String getMethod() {
		return "user.removeBlackList";
	}
}
