/*
 * Stores and reads strings, booleans, ints and longs under keys in one private preferences file.
 * Every call looks the file up again by name. Writes use commit, so they are finished when the
 * method returns.
 */
package com.evvilio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain values in one private preferences file.
 */
public class SharedPreferencesUtils {

	private static final String PREFERENCES_NAME = "common_preferences";

	public static SharedPreferences getSharedPreferences(Context ctx) {
		// MODE_PRIVATE limits the file to this app.
		return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void saveStringValue(Context ctx, String key, String value) {
		// commit writes synchronously, so a read right after sees the value even after a restart.
		getSharedPreferences(ctx).edit().putString(key, value).commit();
	}

	/**
	 * A missing key gives null.
	 */
	public static String getStringValue(Context ctx, String key) {
		return getSharedPreferences(ctx).getString(key, null);
	}

	public static void saveBooleanValue(Context ctx, String key, boolean value) {
		getSharedPreferences(ctx).edit().putBoolean(key, value).commit();
	}

	public static boolean getBooleanValue(Context ctx, String key, boolean defValue) {
		// Reading a key stored under a different type throws ClassCastException.
		return getSharedPreferences(ctx).getBoolean(key, defValue);
	}

	public static void saveIntValue(Context ctx, String key, int value) {
		getSharedPreferences(ctx).edit().putInt(key, value).commit();
	}

	public static int getIntValue(Context ctx, String key, int defValue) {
		// defValue is returned only when the key is absent.
		return getSharedPreferences(ctx).getInt(key, defValue);
	}

	public static void saveLongValue(Context ctx, String key, long value) {
		getSharedPreferences(ctx).edit().putLong(key, value).commit();
	}

	/**
	 * A missing key gives 0.
	 */
	public static long getLongValue(Context ctx, String key) {
		// 0 cannot be told apart from a stored 0.
		return getSharedPreferences(ctx).getLong(key, 0);
	}
}
