/*
 * Builds a tongji.appError POST that reports a failure together with the same device and app
 * fields JsonTongjiApp sends. Unlike that class, it reads every device value from the Context
 * passed in rather than from the application context.
 */
package com.calnotia.core.http.json;

import android.content.Context;

import com.calnotia.core.IMTongjiUtils;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.utils.DeviceUtils;

public class JsonTongjiAppError extends BasePostJson {

	public JsonTongjiAppError(Context ctx, long userId, String url, int faultcode, String faulurl, String error_log) {
		mParams.put("oem", "2");
		mParams.put("userid", "" + userId);
		mParams.put("deviceid", DeviceUtils.getDeviceId(ctx));
		mParams.put("devicemodel", DeviceUtils.getModel());
		mParams.put("systemversion", DeviceUtils.getOsVersion());
		mParams.put("appversion", DeviceUtils.getAppVersionName(ctx, ctx.getPackageName()));
		mParams.put("macaddress", DeviceUtils.getDeviceMacAddress(ctx));
		mParams.put("nettype", IMTongjiUtils.getNetworkType(ctx));
		mParams.put("operator", IMTongjiUtils.getOperatorName(ctx));
		// addtime is captured in epoch milliseconds when the object is built, not when it is sent.
		mParams.put("addtime", "" + System.currentTimeMillis());
		mParams.put("url", url);
		// faultcode is converted to text, while url, faulurl and error_log are passed through
		// unchanged.
		mParams.put("faultcode", "" + faultcode);
		mParams.put("faulurl", faulurl);
		mParams.put("error_log", error_log);
	}

	@Override
	public String getMethod() {
		return "tongji.appError";
	}

	public RequestParams getRequestParams() {
		return mParams;
	}

}
