/*
 * Builds an ad hoc POST request from a method name and any number of key-value pairs, and exposes
 * the result through getParams.
 */
package com.calnotia.core.http.json;

import android.util.Pair;

import com.loopj.android.http.RequestParams;

/**
 * 简单组装post请求，略检查
 */
public class JsonNormalPost extends BasePostJson {

	String method;
	
	public JsonNormalPost(String method, Pair<String, ?>... plist) {

		this.method = method;
		for (Pair<String, ?> p : plist) {
			// Each value becomes text through String.valueOf, so a Long 7 is sent as "7"; a null
			// value is passed on as null.
			mParams.put(p.first, p.second == null ? null : String.valueOf(p.second));
		}

		// Removing and then re-putting method makes the constructor's method name win over any
		// pair that also used the key method.
		mParams.remove("method");
		mParams.put("method", method);
	}

	@Override
	public RequestParams getParams() {
		return mParams;
	}
	
	@Override
	public String getMethod() {
		return method;
	}
	
}
