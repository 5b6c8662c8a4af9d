/*
 * Builds a POST request for pm.remove_pm_user sending the user id and the chat id as plid, both as
 * text.
 */
package com.calnotia.core.http.json;

public class JsonPmUserRemove extends BasePostJson {
	public JsonPmUserRemove(long userId, long chatId) {
		mParams.put("user_id", "" + userId);
		mParams.put("plid", "" + chatId);
	}

	public String getMethod() {
		return "pm.remove_pm_user";
	}
}
