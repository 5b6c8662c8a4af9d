/*
 * Builds a parameterless GET request for user.friends.
 */
package com.calnotia.core.http.json;

public class JsonUserFriends extends BaseGetJson {
	
	
	public JsonUserFriends() {}

	public String getMethod() {
		return "user.friends";
	}
}
