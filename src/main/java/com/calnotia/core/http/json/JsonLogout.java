/*
 * Builds a parameterless POST request for user.app_logout.
 */
package com.calnotia.core.http.json;

/**
 * 退出登录
 */
public class JsonLogout extends BasePostJson {
	
	public JsonLogout() {
	}

	public String getMethod() {
		return "user.app_logout";
	}
}
