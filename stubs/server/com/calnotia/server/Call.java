// Stand-in for the IM app's own HTTP JSON server (which can't be had here): one request, its
// parameters from the query, a form body or a multipart body (with its files).
package com.calnotia.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A request to the replacement: its parameters, its files and its signed-in user. */
public class Call {
	private final ImServer server;
	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Call(ImServer server, String query, String contentType, byte[] body) {
		this.server = server;
		parseForm(query);
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The parameter, or null if absent. */
	public String get(String name) {
		return params.get(name);
	}

	/** The parameter as a number, 0 if absent or not a number. */
	public long getLong(String name) {
		try {
			return Long.parseLong(params.get(name).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The uploaded file's bytes (multipart), or null. */
	public byte[] file(String name) {
		return files.get(name);
	}

	/** The session key the app adds to its URL once signed in, or null. */
	public String auth() {
		return params.get("auth");
	}

	/** The signed-in user; without a valid session, the reply the app takes for a lapsed login (102). */
	public User me() {
		User user = server.session(auth());
		if (user == null) {
			throw Reply.error(102, "请先登录");
		}
		return user;
	}

	public ImServer server() {
		return server;
	}

	private void parseForm(String form) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		// a CRLF in front, so every delimiter reads "\r\n--boundary"
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			int next = indexOf(data, delimiter, start);
			if (next < 0) {
				return;
			}
			int headerEnd = indexOf(data, blankLine, start);
			if (headerEnd > 0 && headerEnd < next) {
				String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
				String name = attribute(headers, "name");
				byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
				if (attribute(headers, "filename") != null) {
					files.put(name, content);
				} else if (name != null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static String attribute(String headers, String key) {
		int at = headers.indexOf(" " + key + "=\"");
		if (at < 0) {
			at = headers.indexOf(";" + key + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int from = at + key.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] needle, int from) {
		outer:
		for (int i = from; i <= data.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (data[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
