/*
 * Checks JsonUtils parsing into typed models, maps and lists, and MapUtils reading from those
 * maps. Malformed input parses to null. Number handling differs between the raw map and MapUtils.
 */
package com.evvilio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class JsonUtilsTest {

	/**
	 * A generic reply envelope, filled only through the TypeToken that carries its type argument.
	 */
	static class Reply<T> {
		long code;
		String msg;
		T data;
	}

	static class User {
		long id;
		String nickname;
	}

	/**
	 * The data object has a "tags" array that User has no field for, so the typed parse skips it
	 * while the map parse keeps it.
	 */
	private static final String REPLY = "{\"code\":200,\"msg\":\"成功\",\"data\":{\"id\":12,\"nickname\":\"张三\",\"tags\":[\"a\",\"b\"]}}";

	@Test
	public void parsesAReplyIntoAModel() {
		Reply<User> reply = JsonUtils.string2Obj(REPLY, new TypeToken<Reply<User>>() {
		});
		assertEquals(200, reply.code);
		assertEquals("成功", reply.msg);
		assertEquals(12, reply.data.id);
		assertEquals("张三", reply.data.nickname);
		// Input that is not JSON gives null rather than an exception.
		assertNull(JsonUtils.string2Obj("<html>", User.class));
	}

	@Test
	public void parsesAReplyIntoAMapReadThroughMapUtils() {
		Map<String, Object> map = JsonUtils.string2Map(REPLY);
		// The raw map holds the number as 200.0, while MapUtils.getValue returns 200.
		assertEquals(200, MapUtils.getValue(map, "code"));
		assertEquals(200.0, (double) map.get("code"), 0);
		Map<String, Object> data = ObjectUtils.obj2Map(map.get("data"));
		// Read as text, the id comes back as "12", not "12.0".
		assertEquals("12", MapUtils.getStringValue(data, "id"));
		assertEquals("张三", MapUtils.getStringValue(data, "nickname"));
		// A missing key reads as an empty string.
		assertEquals("", MapUtils.getStringValue(data, "city"));
		assertEquals(2, ((List<?>) MapUtils.getValue(map, "data", "tags")).size());
		// A path through a missing key gives null.
		assertNull(MapUtils.getValue(map, "project", "status"));
		assertNull(JsonUtils.string2Map("not json"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void parsesAListOfPairs() {
		List<Map<String, Object>> list = JsonUtils.string2List("[{\"k\":1,\"v\":\"移动互联网\"},{\"k\":3,\"v\":\"教育\"}]");
		assertEquals(2, list.size());
		assertEquals("3", MapUtils.getStringValue(list.get(1), "k"));
		assertEquals("移动互联网", MapUtils.getStringValue(list.get(0), "v"));
		// Serialising the list and parsing it again gives an equal list.
		assertEquals(list, JsonUtils.string2List(JsonUtils.obj2String(list)));
	}
}
