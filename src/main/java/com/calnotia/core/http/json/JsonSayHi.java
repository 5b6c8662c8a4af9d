/*
 * Builds a POST request for user.sayhi; the replay int is sent as is_reply text.
 */
package com.calnotia.core.http.json;

public class JsonSayHi extends BasePostJson {
	public JsonSayHi(long userId, String msg, int replay) {
		mParams.put("user_id", "" + userId);
		mParams.put("msg", msg);
		mParams.put("is_reply", "" + replay);
	}

	public String getMethod() {
		return "user.sayhi";
	}
}
