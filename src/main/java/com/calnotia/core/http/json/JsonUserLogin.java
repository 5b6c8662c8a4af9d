/*
 * Builds a POST request for the user.login method carrying mobile, password and token, and sends
 * it only when the device reports a network connection.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.IMApplication;
import com.calnotia.core.http.IMAsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.evvilio.common.utils.ToastUtil;

public class JsonUserLogin extends BasePostJson
{

	private static final String METHOD = "user.login";

	public JsonUserLogin(String mobile, String password, String token)
	{
		mParams.put("mobile", mobile);
		mParams.put("password", password);
		mParams.put("token", token);
	}

	@Override
	public String getMethod()
	{
		return METHOD;
	}

	public void sendRequest(JsonHttpResponseHandler httpHanlder)
	{
		// When offline the handler is never invoked, so the caller gets no callback; the user sees
		// a toast asking them to turn on the network and log in again.
		if (!isNetConnected())
		{
			ToastUtil.show(IMApplication.getContext(), "当前网络连接不可用,请开启网络后重新登录!");
		}
		else
		{
			IMAsyncHttpClient.post(this, httpHanlder);
		}
	}
}
