/*
 * Builds paths on external storage for the app directory and its images, cache and logs
 * subdirectories, all derived from getAppDir. When SDCardUtils.getPath yields null or empty, every
 * getter returns an empty string, so callers must check for empty before use.
 */
package com.calnotia.core.common;

import android.text.TextUtils;

import com.evvilio.common.utils.SDCardUtils;

import java.io.File;

public class FilesCommon {

	/**
	 * 统一资源文件
	 */
	public static final String DIR_APP_NAME = "hhr_im";

	public static final String DIR_IMAGE_NAME = "images";

	public static final String DIR_CACHE_NAME = "cache";

	public static final String DIR_LOG_NAME = "logs";

	public static String getAppDir() {
		String path = SDCardUtils.getPath();
		if (TextUtils.isEmpty(path))
			return "";

		// For example, a storage path /sdcard gives /sdcard/hhr_im where the separator is '/'.
		return path + File.separator + DIR_APP_NAME;
	}

	public static String getImageDir() {
		// Only the path string is built here; nothing in these getters creates the directory on
		// disk.
		String path = getAppDir();
		if (TextUtils.isEmpty(path))
			return "";

		return path + File.separator + DIR_IMAGE_NAME;
	}

	public static String getCacheDir() {
		String path = getAppDir();
		if (TextUtils.isEmpty(path))
			return "";

		return path + File.separator + DIR_CACHE_NAME;
	}

	public static String getLogDir() {
		String path = getAppDir();
		if (TextUtils.isEmpty(path))
			return "";

		return path + File.separator + DIR_LOG_NAME;
	}
}
