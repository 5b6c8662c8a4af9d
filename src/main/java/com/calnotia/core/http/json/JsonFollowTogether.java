/*
 * Builds the user.follow_together request; it relies on JsonUserList's no-argument constructor and
 * fills targetid, pagenum and pagesize as strings.
 */
package com.calnotia.core.http.json;

public class JsonFollowTogether extends JsonUserList {

	public JsonFollowTogether(long userId, int index, int size) {
		mParams.put("targetid", "" + userId);
		mParams.put("pagenum", "" + index);
		mParams.put("pagesize", "" + size);
	}

	public String getMethod() {
		return "user.follow_together";
	}

}
