/*
 * Builds a GET request for tongji.tongjiApp describing the device and app: user id, device id,
 * model, OS version, app version, MAC address, network type, operator and a timestamp. Every value
 * is read from the application context when the object is constructed, and getRequestParams
 * exposes the result.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMTongjiUtils;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.utils.DeviceUtils;

public class JsonTongjiApp extends BaseGetJson {

	public JsonTongjiApp(long userId) {
		mParams.put("oem", "2");
		mParams.put("userid", "" + userId);
		mParams.put("deviceid", DeviceUtils.getDeviceId(IMApplication.getContext()));
		mParams.put("devicemodel", DeviceUtils.getModel());
		mParams.put("systemversion", DeviceUtils.getOsVersion());
		String version = DeviceUtils.getAppVersionName(IMApplication.getContext(), IMApplication.getContext().getPackageName());
		mParams.put("appversion", version);
		mParams.put("macaddress", DeviceUtils.getDeviceMacAddress(IMApplication.getContext()));
		mParams.put("nettype", IMTongjiUtils.getNetworkType(IMApplication.getContext()));
		mParams.put("operator", IMTongjiUtils.getOperatorName(IMApplication.getContext()));
		// addtime is the current time in epoch milliseconds as text, taken at construction rather
		// than when the request is sent.
		mParams.put("addtime", "" + System.currentTimeMillis());
	}

	@Override
	public String getMethod() {

		return "tongji.tongjiApp";
	}

	public RequestParams getRequestParams() {
		return mParams;
	}

}
