/*
 * Builds a POST request for user.phone_contacts that carries the caller's contacts string
 * unchanged as its one parameter.
 */
package com.calnotia.core.http.json;

public class JsonUserPhoneContacts extends BasePostJson
{

	public JsonUserPhoneContacts(String contacts)
	{
		mParams.put("contacts", contacts);
	}

	@Override
	public String getMethod()
	{
		return "user.phone_contacts";
	}
}
