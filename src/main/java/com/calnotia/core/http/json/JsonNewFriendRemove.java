/*
 * Builds a POST request for user.removeGreeting that identifies the friend request by its id, sent
 * as text.
 */
package com.calnotia.core.http.json;

/**
 * 新朋友-删除新朋友邀请
 */
public class JsonNewFriendRemove extends BasePostJson {
	public JsonNewFriendRemove(long requestId) {
		mParams.put("friend_request_id", ""+requestId);
	}

	public String getMethod() {
		return "user.removeGreeting";
	}
	
}
