/*
 * Delegates to StringUtils.stringToMD5, so both give identical digests.
 */
package com.evvilio.common.utils;

public class MD5Util {

	/**
	 * 32 lower-case hex digits of the UTF-8 bytes' MD5.
	 */
	public static String getStringMD5String(String str) {
		return StringUtils.stringToMD5(str);
	}
}
