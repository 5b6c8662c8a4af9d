// Stand-in for the IM app's own HTTP JSON server (which can't be had here): the reply shapes
// every caller reads, {"code":200,"msg":""} plus fields, and the error replies.
package com.calnotia.server;

import java.util.LinkedHashMap;
import java.util.Map;

/** An error reply, thrown by a Method; the core answers it as {"code":code,"msg":msg}. */
public class Reply extends RuntimeException {
	public final int code;

	private Reply(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public static Reply error(int code, String msg) {
		return new Reply(code, msg);
	}

	/** {"code":200,"msg":""} with the given fields: ok("data", x, "auth", y). */
	public static Map<String, Object> ok(Object... keysAndValues) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("code", 200);
		reply.put("msg", "");
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			reply.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return reply;
	}

	Map<String, Object> toMap() {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("code", code);
		reply.put("msg", getMessage());
		return reply;
	}
}
