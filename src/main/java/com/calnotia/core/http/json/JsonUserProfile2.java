/*
 * Builds a GET request for user.profile2 keyed by user id, sent as decimal text, so 42 becomes
 * "42".
 */
package com.calnotia.core.http.json;

import android.text.TextUtils;

public class JsonUserProfile2 extends BaseGetJson
{

	public JsonUserProfile2(long userId, String from)
	{
		mParams.put("user_id", "" + userId);
		// A null or empty from is left out of the parameters entirely instead of being sent blank.
		if (!TextUtils.isEmpty(from))
		{
			mParams.put("from", from);
		}
	}

	@Override
	public String getMethod()
	{
		return "user.profile2";
	}

}
