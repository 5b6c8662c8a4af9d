/*
 * Builds a POST request for register.create_account from RequestParams prepared by the caller.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonRegister extends BasePostJson {

	public JsonRegister(RequestParams params) {
		super(params);
	}

	public String getMethod() {
		return "register.create_account";
	}
}
