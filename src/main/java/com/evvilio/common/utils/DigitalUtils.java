/*
 * Lenient decimal parsing that returns 0 instead of throwing.
 */
package com.evvilio.common.utils;

public class DigitalUtils {

	/**
	 * Decimal text to long; null, empty or bad text gives 0.
	 */
	public static long convertToLong(String value) {
		try {
			// Trim lets " 42 " give 42, and a null value throws here and is caught. Values out of
			// range also fall to 0.
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Decimal text to int; null, empty or bad text gives 0.
	 */
	public static int convertToInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
