/*
 * Holds the code and msg of a server reply; each check compares code with a different number, so
 * at most one of them returns true.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
	@SerializedName("code")
	public long code;

	@SerializedName("msg")
	public String msg;

	public boolean isSucessed() {
		return code == 200;
	}

	public boolean isNeedLogin() {
		return code == 102;
	}

	public boolean isReLogin() {
		return code == 101;
	}

}
