/*
 * Builds a parameterless GET request for project.init.
 */
package com.calnotia.core.http.json;

/**
 * 初始化发布项目页面
 */
public class JsonProjectInit extends BaseGetJson {

	public JsonProjectInit() {
		
	}

	public String getMethod() {
		return "project.init";
	}
}
