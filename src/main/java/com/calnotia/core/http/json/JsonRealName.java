/*
 * Builds a parameterless GET request for user.realname.
 */
package com.calnotia.core.http.json;

public class JsonRealName extends BaseGetJson {

	public String getMethod() {
		return "user.realname";
	}
}
