// Stand-in for the IM app's own HTTP JSON server (which can't be had here): the JDK's HTTP
// server on 127.0.0.1, in memory. It answers each `method` the app sends (query, form or
// multipart) with the reply its caller parses, through the domain classes its constructor
// creates; it records the statistics posts, keeps sessions by `auth`, sends the SMS codes (the
// run reads them with smsCode) and serves the pictures it was sent.
package com.calnotia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ImServer {
	/** The system properties the app reads its addresses from. */
	public static final String API_URL = "calnotia.api.url";
	public static final String STAT_URL = "calnotia.stat.url";
	public static final String WEIXIN_URL = "calnotia.weixin.url";

	private final HttpServer http;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<Long, Chat> chats = new LinkedHashMap<Long, Chat>();
	private final List<Map<String, String>> calls = new ArrayList<Map<String, String>>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private long lastId = 10000;

	public ImServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ImServer");
			t.setDaemon(true);
			return t;
		}));
		new AccountMethods(this);
		new HomeMethods(this);
		new SettingMethods(this);
		new ChatMethods(this);
		new FriendMethods(this);
		new ProfileMethods(this);
		new ProjectMethods(this);
		new NeedTrendMethods(this);
	}

	/** Starts a replacement on a free loopback port. */
	public static ImServer start() {
		try {
			ImServer server = new ImServer(0);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts it alone: ImServer [port] (default 8080). */
	public static void main(String[] args) throws IOException {
		ImServer server = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.http.start();
		System.out.println("ImServer: " + server.url() + "  statistics: " + server.statUrl());
	}

	/** The base the app posts to. */
	public String url() {
		return base() + "?";
	}

	/** The base of the statistics posts. */
	public String statUrl() {
		return base() + "stat.php?";
	}

	/** Points the app at this replacement (its three addresses and WeChat's API). */
	public ImServer setAppProperties() {
		System.setProperty(API_URL, url());
		System.setProperty(STAT_URL, statUrl());
		System.setProperty(WEIXIN_URL, base());
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public void register(String method, Method handler) {
		methods.put(method, handler);
	}

	/** Every account, by id. */
	public Map<Long, User> users() {
		return users;
	}

	/** Every conversation, by id. */
	public Map<Long, Chat> chats() {
		return chats;
	}

	public synchronized Chat newChat() {
		Chat chat = new Chat(++lastId);
		chats.put(chat.id, chat);
		return chat;
	}

	/** Every request answered so far, each its parameters (with `method`), oldest first. */
	public synchronized List<Map<String, String>> calls() {
		return new ArrayList<Map<String, String>>(calls);
	}

	public synchronized User newUser() {
		User user = new User(++lastId);
		users.put(user.id, user);
		return user;
	}

	public synchronized User byPhone(String phone) {
		for (User user : users.values()) {
			if (phone != null && phone.equals(user.phone)) {
				return user;
			}
		}
		return null;
	}

	/** The user whose third-party account of this kind ("weibo", "qq", "weixin") has this id. */
	public synchronized User byBound(String kind, String id) {
		for (User user : users.values()) {
			if (id != null && id.equals(user.bound.get(kind))) {
				return user;
			}
		}
		return null;
	}

	/** A new session for the user: the `auth` the app then sends. */
	public synchronized String signIn(User user) {
		String auth = UUID.randomUUID().toString().replace("-", "");
		sessions.put(auth, user.id);
		return auth;
	}

	/** Ends the session (user.app_logout, a changed password). */
	public synchronized void signOut(String auth) {
		sessions.remove(auth);
	}

	public synchronized User session(String auth) {
		Long id = auth == null ? null : sessions.get(auth);
		return id == null ? null : users.get(id);
	}

	/** Sends a text message to the phone: it is logged, and the code in it is kept for smsCode. */
	public synchronized void sendSms(String phone, String code, String text) {
		smsCodes.put(phone, code);
		System.out.println("ImServer SMS to " + phone + ": " + text);
	}

	/** The last code sent to the phone by SMS, or null. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** Keeps a picture sent to it and returns the address it serves it at. */
	public synchronized String savePicture(byte[] data) {
		String name = "img/" + (pictures.size() + 1);
		pictures.put(name, data);
		return base() + name;
	}

	/** The statistics posts received, each its parameters. */
	public List<Map<String, String>> stats() {
		return stats;
	}

	private String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] picture;
		synchronized (this) {
			// a chat row asks for a received picture's thumbnail as its address + ".thumb.jpg"
			picture = pictures.get(path.endsWith(".thumb.jpg") ? path.substring(0, path.length() - 10) : path);
		}
		if (picture != null) {
			send(exchange, "application/octet-stream", picture);
			return;
		}
		Call call = new Call(this, exchange.getRequestURI().getRawQuery(),
				exchange.getRequestHeaders().getFirst("Content-Type"), body);
		String reply;
		if (path.equals("stat.php")) {
			stats.add(new HashMap<String, String>(call.params));
			reply = gson.toJson(Reply.ok());
		} else {
			// without a `method`, the path names it (WeChat's API)
			String name = call.get("method") != null ? call.get("method") : path;
			reply = answer(name, call);
		}
		send(exchange, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	/** One method's reply, written while the state is locked (the methods need no locks of their own). */
	private synchronized String answer(String name, Call call) {
		return gson.toJson(reply(name, call));
	}

	private Object reply(String name, Call call) {
		Map<String, String> logged = new HashMap<String, String>(call.params);
		logged.put("method", name);
		calls.add(logged);
		Method method = methods.get(name);
		if (method == null) {
			System.out.println("ImServer: unknown method " + name + " " + call.params);
			return Reply.error(404, "unknown method " + name).toMap();
		}
		try {
			return method.handle(call);
		} catch (Reply error) {
			return error.toMap();
		} catch (Exception e) {
			e.printStackTrace();
			return Reply.error(500, String.valueOf(e)).toMap();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
