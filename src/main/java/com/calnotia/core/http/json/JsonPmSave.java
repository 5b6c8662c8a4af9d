/*
 * Builds a pm.save_pm POST whose parameters are the RequestParams the caller already prepared.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonPmSave extends BasePostJson {

	public JsonPmSave(RequestParams param) {
		super(param);
	}

	public String getMethod() {
		return "pm.save_pm";
	}
}
