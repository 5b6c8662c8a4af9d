/*
 * Builds a POST request for user.save_profile2 from RequestParams the caller prepared.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonSaveProfile2 extends BasePostJson {

	public JsonSaveProfile2(RequestParams param) {
		super(param);
	}

	public String getMethod() {
		return "user.save_profile2";
	}
}
