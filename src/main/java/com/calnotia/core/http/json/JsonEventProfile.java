/*
 * Builds a GET request for event.profile with the event id, and exposes the assembled parameters
 * directly through getRequestParams.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

/**
 * 活动详情
 */
public class JsonEventProfile extends BaseGetJson {

	public JsonEventProfile(String event_id) {
		mParams.add("event_id", event_id);
	}

	@Override
	public String getMethod() {		
		return "event.profile";
	}
	
	public RequestParams getRequestParams() {
		return mParams;
	}
	

}
