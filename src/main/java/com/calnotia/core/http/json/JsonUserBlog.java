/*
 * Builds a blog.user GET request with the user id, pagesize and end_id, all sent as text.
 */
package com.calnotia.core.http.json;

public class JsonUserBlog extends BaseGetJson {
	public JsonUserBlog(long userId, int size, long endId) {
		mParams.put("user_id", "" + userId);
		mParams.put("pagesize", "" + size);
		mParams.put("end_id", "" + endId);
	}

	public String getMethod() {
		return "blog.user";
	}
}
