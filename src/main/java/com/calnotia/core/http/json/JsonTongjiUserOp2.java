/*
 * Builds a tongji.userOp2 POST sending the user id as text and an actions string, exposing the
 * parameters through getRequestParams.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonTongjiUserOp2 extends BasePostJson {

	public JsonTongjiUserOp2(long userId, String actions) {
		mParams.put("userid", "" + userId);
		mParams.put("actions", actions);
	}

	@Override
	public String getMethod() {

		return "tongji.userOp2";
	}
	public RequestParams getRequestParams() {
		return mParams;
	}

}
