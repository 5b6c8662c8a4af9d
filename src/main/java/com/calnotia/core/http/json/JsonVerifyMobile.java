/*
 * Builds a POST request for phone.verify_mobile carrying the mobile number as its one parameter.
 */
package com.calnotia.core.http.json;

public class JsonVerifyMobile extends BasePostJson
{
	public JsonVerifyMobile(String mobile)
	{
		mParams.put("mobile", mobile);
	}

	@Override
	public String getMethod()
	{
		return "phone.verify_mobile";
	}
}
