/*
 * Builds a POST request for user.jubao with the reported user's id as text, a reason and a
 * free-text description.
 */
package com.calnotia.core.http.json;

/**
 * 举报
 * 
 * */
public class JsonJuBao extends BasePostJson {

	public JsonJuBao(long userId, String reason, String msg) {
		mParams.put("user_id", "" + userId);
		mParams.put("reason", reason);
		mParams.put("description", msg);
	}

	public String getMethod() {
		return "user.jubao";
	}

}
