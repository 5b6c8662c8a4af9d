/*
 * Declares the parameterless GET request for the user.friend_requests method.
 */
package com.calnotia.core.http.json;

public class JsonUserRequests extends BaseGetJson
{

	@Override
	public String getMethod()
	{
		return "user.friend_requests";
	}
}
