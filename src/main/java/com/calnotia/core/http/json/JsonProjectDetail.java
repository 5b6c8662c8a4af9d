/*
 * Builds a GET request for project.single with the project id sent as text.
 */
package com.calnotia.core.http.json;

/**
 * 项目详情
 * */
public class JsonProjectDetail extends BaseGetJson {
	
	public JsonProjectDetail(long projectId) {
		mParams.put("project_id", ""+projectId);
	}

	public String getMethod() {
		return "project.single";
	}
}
