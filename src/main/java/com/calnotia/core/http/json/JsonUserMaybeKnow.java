/*
 * Builds a GET request for user.people_maybe_know that asks for page 0 with a page size of 10000.
 */
package com.calnotia.core.http.json;

public class JsonUserMaybeKnow extends BaseGetJson
{
	@Override
	public String getMethod()
	{
		return "user.people_maybe_know";
	}

	public JsonUserMaybeKnow()
	{
		mParams.put("pagenum", "0");
		mParams.put("pagesize", "10000");
	}
}
