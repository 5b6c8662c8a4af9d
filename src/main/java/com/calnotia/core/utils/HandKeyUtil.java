/*
 * Derives a pair of strings on each call from the current time in hex and a SecureRandom value.
 * new_app_rank is the part from index 16 on of an MD5 string. new_app_hash is that rank followed
 * by the same slice of the MD5 of rank joined with HAND_KEY.
 */
package com.calnotia.core.utils;

import android.util.Pair;

import com.evvilio.common.utils.MD5Util;

import java.security.SecureRandom;

public class HandKeyUtil {

	public static final String HAND_KEY = "HAND_KEY_PLACEHOLDER";

	private static final SecureRandom RANDOM = new SecureRandom();

	public static final Pair<String, String> generateHandSessionKey() {
		long currentTime = System.currentTimeMillis();
		String hexCurrentTime = "" + Long.toHexString(currentTime);
		long pseudoValue = (currentTime % 100000)
				+ (RANDOM.nextInt() | Integer.MIN_VALUE);


		long newDataVisiablenew = (currentTime % 100000) | pseudoValue | Long.MIN_VALUE;

		String newDataVisiablenewhex = "" + Long.toHexString(newDataVisiablenew);

		// The sign bit forced above makes the hex string always 16 characters long. With an
		// 11-digit hexCurrentTime, this takes indices 10 to 14 (five characters), so the hashed
		// input is 16 characters.
		String newstrMD51_1 = newDataVisiablenewhex.substring(newDataVisiablenewhex.length()-1-16 + hexCurrentTime.length(),newDataVisiablenewhex.length() -1 );

		String newstrMD51_2 = MD5Util.getStringMD5String(hexCurrentTime + newstrMD51_1);

		String new_app_rank = newstrMD51_2.substring(16);

		String new_app_hash = new_app_rank + MD5Util.getStringMD5String(new_app_rank + HAND_KEY).substring(16);

		return new Pair<String, String>(new_app_rank, new_app_hash);

	}

}
