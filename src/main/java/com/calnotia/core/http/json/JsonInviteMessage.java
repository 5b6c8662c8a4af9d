/*
 * Builds a parameterless GET request for invitecode.invite_message.
 */
package com.calnotia.core.http.json;

/**
 * 邀请信息
 */
public class JsonInviteMessage extends BaseGetJson{
	
	public JsonInviteMessage() {
	}

	public String getMethod() {
		return "invitecode.invite_message";
	}

}
