/*
 * Builds the tongji.tongjiQidong request from the current user id plus device and app details
 * gathered from the application context. It extends BaseJson directly rather than the GET or POST
 * bases, and unlike JsonTongjiApp it sends no addtime.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMTongjiUtils;
import com.evvilio.common.utils.DeviceUtils;

public class JsonTongjiStart extends BaseJson {

	public JsonTongjiStart() {
		mParams.put("oem", "2");
		// The user id is read from IMApplication.getUserId_2() at construction time, not taken
		// from a caller argument.
		mParams.put("userid", "" + IMApplication.getUserId_2());
		mParams.put("deviceid", DeviceUtils.getDeviceId(IMApplication.getContext()));
		mParams.put("devicemodel", DeviceUtils.getModel());
		mParams.put("systemversion", DeviceUtils.getOsVersion());
		String version = DeviceUtils.getAppVersionName(IMApplication.getContext(), IMApplication.getContext().getPackageName());
		mParams.put("appversion", version);
		mParams.put("macaddress", DeviceUtils.getDeviceMacAddress(IMApplication.getContext()));
		mParams.put("nettype", IMTongjiUtils.getNetworkType(IMApplication.getContext()));
		mParams.put("operator", IMTongjiUtils.getOperatorName(IMApplication.getContext()));
	}

	@Override
	public String getMethod() {

		return "tongji.tongjiQidong";
	}
}
