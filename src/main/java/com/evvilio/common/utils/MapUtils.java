/*
 * Reads numbers, text and nested values from parsed JSON maps, tolerating null maps and missing
 * keys.
 */
package com.evvilio.common.utils;

import java.util.Map;

public class MapUtils {

	/**
	 * The number under key as a long, e.g. 200.0 gives 200. A missing or non-numeric value gives 0.
	 */
	public static long getValue(Map<String, ?> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number) {
			// longValue drops any fraction, e.g. 2.9 gives 2.
			return ((Number) value).longValue();
		}
		// Text such as "15" is parsed, and text like "abc" gives 0.
		return value == null ? 0 : DigitalUtils.convertToLong(value.toString());
	}

	/**
	 * Follows the keys through nested maps, e.g. ("data", "tags") reads map.data.tags. Gives null
	 * when a step is missing or is no map.
	 */
	public static Object getValue(Map<String, ?> map, String... keys) {
		Object value = map;
		for (String key : keys) {
			// With no keys, the map itself is returned, and a null map gives null at the first
			// step.
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	/**
	 * The value under key as text (see ObjectUtils.obj2String); a missing key gives "".
	 */
	public static String getStringValue(Map<String, ?> map, String key) {
		return ObjectUtils.obj2String(map == null ? null : map.get(key));
	}
}
