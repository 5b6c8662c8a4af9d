/*
 * Builds a POST request for user.save_user_permission that sends the flag as night_reminder_time
 * text.
 */
package com.calnotia.core.http.json;

/**
 * 编辑权限设置
 */
public class JsonPermissionEdit extends BasePostJson {

	public JsonPermissionEdit(int flag) {
		mParams.put("night_reminder_time", ""+flag);
	}

	public String getMethod() {
		return "user.save_user_permission";
	}
}
