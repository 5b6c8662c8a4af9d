/*
 * Builds a POST request for user.friend_requests_do that names one friend request by its id, sent
 * as decimal text.
 */
package com.calnotia.core.http.json;

public class JsonUserRequestAllow extends BasePostJson
{

	public JsonUserRequestAllow(long requestId)
	{
		mParams.put("friend_request_id", "" + requestId);
	}

	@Override
	public String getMethod()
	{
		return "user.friend_requests_do";
	}
}
