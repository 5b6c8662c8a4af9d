/*
 * Helpers for Baidu push: reading a meta-data value from the manifest and recording whether the
 * device is bound.
 */
package com.calnotia.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evvilio.common.utils.SharedPreferencesUtils;

/**
 * 百度推送的辅助方法
 */
public class BaiduPushUtils {

	private static final String KEY_BIND_FLAG = "baidu_push_bind_flag";

	/**
	 * 读取AndroidManifest中application下的meta-data, 如api_key。没有时返回null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null) {
				return ai.metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name is only logged; the method then returns null, as it does for
			// a missing key.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 记录是否已绑定百度推送: 绑定成功时由PushMessageReceiver设为true, 注销时设为false
	 */
	public static void setBind(Context context, boolean flag) {
		// Stored under KEY_BIND_FLAG through the library's preferences helper.
		SharedPreferencesUtils.saveBooleanValue(context, KEY_BIND_FLAG, flag);
	}
}
