/*
 * Builds a POST request for tongji.appHezi carrying plid, the recipient and sender user ids, and a
 * type.
 */
package com.calnotia.core.http.json;

public class JsonHeTJ extends BasePostJson {
	public JsonHeTJ(String plid, String toUserId, String fromUserId, int type) {
		mParams.put("plid", plid);
		mParams.put("to_userid", toUserId);
		mParams.put("from_userid", fromUserId);
		// type is put as an int, while the other three values are strings.
		mParams.put("type", type);
	}

	public String getMethod() {
		return "tongji.appHezi";
	}
}
