/*
 * Builds a POST request for user.friend_add sending the target user id and a message.
 */
package com.calnotia.core.http.json;

public class JsonUserFriendAdd extends BasePostJson {

	public JsonUserFriendAdd(long userId, String msg) {
		mParams.put("targetid", "" + userId);
		mParams.put("msg", msg);
	}

	public String getMethod() {
		return "user.friend_add";
	}
}
