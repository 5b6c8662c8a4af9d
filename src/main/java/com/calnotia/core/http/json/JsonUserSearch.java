/*
 * Builds a GET request for user.search from a keyword and a next_uid value, and lets callers
 * change parameters afterwards through chained calls.
 */
package com.calnotia.core.http.json;

public class JsonUserSearch extends BaseGetJson
{

	public JsonUserSearch(String keyWord, long nextUserId)
	{
		mParams.put("keyword", keyWord);
		mParams.put("next_uid", "" + nextUserId);
	}

	/**
	 * Removing the key first leaves only the new value under it; returns this so that calls can be
	 * chained.
	 */
	public JsonUserSearch addKeyValue(String key, String value)
	{
		mParams.remove(key);
		mParams.add(key, value);
		return this;
	}

	public JsonUserSearch removeKey(String key)
	{
		mParams.remove(key);
		return this;
	}

	@Override
	public String getMethod()
	{
		return "user.search";
	}
}
