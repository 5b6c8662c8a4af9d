/*
 * Declares the parameterless GET request for the user.weibo_friends method.
 */
package com.calnotia.core.http.json;

public class JsonWeiBoFriends extends BaseGetJson
{

	@Override
	public String getMethod()
	{
		return "user.weibo_friends";
	}

}
