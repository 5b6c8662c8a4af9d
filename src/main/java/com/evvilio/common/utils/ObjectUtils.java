/*
 * Narrows untyped values from a Gson-parsed map into maps, lists or display text, giving null or
 * "" instead of throwing.
 */
package com.evvilio.common.utils;

import java.util.List;
import java.util.Map;

/**
 * Casts for the values of a parsed JSON map.
 */
public class ObjectUtils {

	/**
	 * The value as a map, or null when it is none.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> obj2Map(Object obj) {
		return obj instanceof Map ? (Map<String, Object>) obj : null;
	}

	/**
	 * The value as a list, or null when it is none.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> obj2List(Object obj) {
		// Only the list itself is checked, so its items may still be of any type.
		return obj instanceof List ? (List<Map<String, Object>>) obj : null;
	}

	/**
	 * null gives "". A whole number loses the ".0" Gson gives it, so 1.0 reads "1".
	 */
	public static String obj2String(Object obj) {
		if (obj == null) {
			return "";
		}
		if (obj instanceof Double || obj instanceof Float) {
			double d = ((Number) obj).doubleValue();
			// rint equality means a whole number, e.g. 3.0 becomes "3" while 2.5 stays "2.5". NaN
			// fails the equality, and infinities are excluded.
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				return String.valueOf((long) d);
			}
		}
		return obj.toString();
	}
}
