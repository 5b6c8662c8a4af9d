/*
 * Builds a tongji.user_reg POST sending the type as text and the device id read from the
 * application context; getRequestParams returns the assembled parameters.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.IMApplication;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.utils.DeviceUtils;

/**
 * 统计激活
 */
public class JsonTongjiRegister extends BasePostJson {

	public JsonTongjiRegister(int type) {
		mParams.put("type", "" + type);
		mParams.put("deviceid", DeviceUtils.getDeviceId(IMApplication.getContext()));
	}

	public String getMethod() {
		return "tongji.user_reg";
	}
	public RequestParams getRequestParams() {
		return mParams;
	}

}
