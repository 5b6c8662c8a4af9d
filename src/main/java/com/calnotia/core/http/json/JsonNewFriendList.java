/*
 * Builds a GET request for user.getNewFriendsList that asks for everything in one call: page 1
 * with a page size of SIZE, sent as text.
 */
package com.calnotia.core.http.json;

/**
 * 新朋友列表
 */
public class JsonNewFriendList extends BaseGetJson {

	private final static int PAGE_NUM = 1;

	private final static int SIZE = 10000;

	@Override
	public String getMethod() {
		return "user.getNewFriendsList";
	}

	public JsonNewFriendList() {
		mParams.put("pagenum", "1");
		mParams.put("pagesize", "" + SIZE);
	}
	
}
