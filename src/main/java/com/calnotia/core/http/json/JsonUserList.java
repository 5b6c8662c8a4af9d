/*
 * Builds a GET request for user.user_list, either from caller-supplied RequestParams or empty for
 * subclasses such as JsonFollowTogether to fill.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonUserList extends BaseGetJson {

	public JsonUserList(RequestParams param) {
		super(param);
	}

	public JsonUserList() {
		super();
	}

	public String getMethod() {
		return "user.user_list";
	}
}
