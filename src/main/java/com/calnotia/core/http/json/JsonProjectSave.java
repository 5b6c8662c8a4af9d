/*
 * Builds a POST request for project.psave using RequestParams the caller has already filled.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

/**
 * 编辑项目
 */
public class JsonProjectSave extends BasePostJson {

	public JsonProjectSave(RequestParams param) {
		super(param);
	}

	public String getMethod() {
		return "project.psave";
	}
}
