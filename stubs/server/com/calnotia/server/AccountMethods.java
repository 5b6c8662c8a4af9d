// Stand-in for the IM app's own HTTP JSON server (which can't be had here): the account
// methods — SMS codes, registration, login by phone and by Weibo, QQ or WeChat, temporary
// passwords, nickname and picture — and what the app asks for right after signing in.
package com.calnotia.server;

public class AccountMethods {
	private final ImServer server;

	AccountMethods(ImServer server) {
		this.server = server;
	}
}
