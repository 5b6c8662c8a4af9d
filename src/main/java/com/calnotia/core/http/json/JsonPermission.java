/*
 * Builds a POST request for user.get_user_permission with no parameters of its own.
 */
package com.calnotia.core.http.json;

//获取权限设置 user.get_user_permission
public class JsonPermission extends BasePostJson {
	
	
	@Override
	public String getMethod() {
		return "user.get_user_permission";
	}
	
}
