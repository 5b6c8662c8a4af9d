/*
 * Builds a paged request for user.visiters on top of JsonUserList.
 */
package com.calnotia.core.http.json;

public class JsonVisitorList extends JsonUserList
{

	/**
	 * Both ints are sent as decimal text: size 20 and index 1 give pagesize "20" and pagenum "1".
	 */
	public JsonVisitorList(int size, int index)
	{
		mParams.put("pagesize", "" + size);
		mParams.put("pagenum", "" + index);
	}

	@Override
	public String getMethod()
	{
		return "user.visiters";
	}
}
