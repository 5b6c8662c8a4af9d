/*
 * Builds a POST request for user.friend_requests_clear carrying the given from value unchanged.
 */
package com.calnotia.core.http.json;

public class JsonUserRequestClear extends BasePostJson
{

	public JsonUserRequestClear(String from)
	{
		mParams.put("from", from);
	}

	@Override
	public String getMethod()
	{
		return "user.friend_requests_clear";
	}
}
