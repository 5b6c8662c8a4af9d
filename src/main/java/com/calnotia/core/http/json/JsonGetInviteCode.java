/*
 * Builds a parameterless GET request for invitecode.invite_message, the same method
 * JsonInviteMessage uses.
 */
package com.calnotia.core.http.json;

public class JsonGetInviteCode extends BaseGetJson {

	public JsonGetInviteCode() {}
	
	@Override
	public String getMethod() {
		return "invitecode.invite_message";
	}

}
