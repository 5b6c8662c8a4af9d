/*
 * Wraps one shared Gson instance for converting JSON text to objects, maps and lists and back.
 * Parse errors are logged and become null, so callers must handle null rather than exceptions.
 */
package com.evvilio.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Gson conversions. Text that does not parse gives null. Numbers in maps and lists come back as
 * Double, as Gson reads them.
 */
public class JsonUtils {

	/**
	 * Gson holds no per-call state, so one instance serves every caller.
	 */
	private static final Gson GSON = new Gson();

	public static <T> T string2Obj(String json, Class<T> cls) {
		try {
			return GSON.fromJson(json, cls);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static <T> T string2Obj(String json, TypeToken<T> type) {
		try {
			return GSON.fromJson(json, type.getType());
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Map<String, Object> string2Map(String json) {
		// The anonymous subclass keeps the Map<String, Object> type at runtime for Gson.
		return string2Obj(json, new TypeToken<Map<String, Object>>() {
		});
	}

	/**
	 * A JSON array of any items: objects come back as maps, strings as strings.
	 */
	@SuppressWarnings("rawtypes")
	public static List string2List(String json) {
		// With the raw List class, Gson chooses item types itself.
		return string2Obj(json, List.class);
	}

	public static String obj2String(Object obj) {
		return GSON.toJson(obj);
	}

	public static String map2Json(Map<String, Object> map) {
		return GSON.toJson(map);
	}
}
