/*
 * String helpers for looking up a trimmed value in an array, making MD5 hex digests, and measuring
 * a length that counts characters above 0xFF as two.
 */
package com.evvilio.common.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class StringUtils {
	public static boolean contains(String[] arrays, String value) {
		// Only the searched value is trimmed: " a " finds "a", but an element stored as " a" is
		// never found.
		value = value == null ? null : value.trim();
		List<String> asList = Arrays.asList(arrays);

		return asList.contains(value);
	}

	public static int indexOf(String[] arrays, String value) {
		value = value == null ? null : value.trim();
		List<String> asList = Arrays.asList(arrays);

		return asList.indexOf(value);
	}

	public static String stringToMD5(String string) {
		byte[] hash;

		// Null or empty input gives "", while a missing algorithm or encoding gives null.
		if (TextUtils.isEmpty(string)) {
			return "";
		}

		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Bytes below 0x10 are padded so each byte yields two digits, e.g. 0x0A becomes "0a"
			// rather than "a", keeping the digest at 32 characters.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}

		return hex.toString();
	}

	public static int getByteLength(String str) {
		if (!"".equals(str) && str != null) {
			// Each character outside 0x00-0xFF becomes two asterisks, so "ab中" counts as 4.
			return str.replaceAll("[^\\x00-\\xff]", "**").length();
		}
		return 0;
	}
}
