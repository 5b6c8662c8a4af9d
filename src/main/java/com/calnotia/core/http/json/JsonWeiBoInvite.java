/*
 * Builds a POST request for user.weibo_invite carrying two ids as decimal text, under weibo_uid
 * and weibo_id.
 */
package com.calnotia.core.http.json;

public class JsonWeiBoInvite extends BasePostJson
{

	public JsonWeiBoInvite(long uid, long id)
	{
		mParams.put("weibo_uid", "" + uid);
		mParams.put("weibo_id", "" + id);
	}

	@Override
	public String getMethod()
	{
		return "user.weibo_invite";
	}

}
