/*
 * Builds a POST request for user.feedback that sends the feedback text and network label together
 * with the app's version name and an OS string.
 */
package com.calnotia.core.http.json;

import android.os.Build;

import com.calnotia.core.IMApplication;
import com.evvilio.common.utils.DeviceUtils;

public class JsonFeedback extends BasePostJson {

	public JsonFeedback(String content, String network) {
		mParams.put("content", content);
		String version = DeviceUtils.getAppVersionName(IMApplication.getContext(), IMApplication.getContext().getPackageName());
		mParams.put("version", version);
		// The OS value is the literal Android joined directly to the release, so release 9 gives
		// Android9 with no space.
		mParams.put("os", "Android" + Build.VERSION.RELEASE);
		mParams.put("network", network);
	}

	public String getMethod() {
		return "user.feedback";
	}
}
