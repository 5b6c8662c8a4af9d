/*
 * Builds a GET request for user.recommend whose type is given at send time rather than in a
 * constructor.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;

public class JsonUserRecommend extends BaseGetJson
{
	@Override
	public String getMethod()
	{
		return "user.recommend";
	}

	public void sendRequest(String type, ILocalHandler localHandler, IMJsonHttpHandler httpHandler)
	{
		// The type is stored before delegating so that the inherited two-handler sendRequest sends
		// it.
		mParams.put("type", type);
		sendRequest(localHandler, httpHandler);
	}
}
