/*
 * Builds a POST request for user.friend_delete with the user id sent as text.
 */
package com.calnotia.core.http.json;

public class JsonFriendDelete extends BasePostJson {
	public JsonFriendDelete(long userId) {
		mParams.put("user_id", "" + userId);
	}

	public String getMethod() {
		return "user.friend_delete";
	}
}
