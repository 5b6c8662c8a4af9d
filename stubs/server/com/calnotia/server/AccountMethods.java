// Stand-in for the IM app's own HTTP JSON server (which can't be had here): the account
// methods — SMS codes, registration, login by phone and by Weibo, QQ or WeChat (with WeChat's
// two OAuth calls, which the app makes to WeChat's API, and its user's picture), temporary passwords, nickname and
// picture — and what the app fetches right after signing in (common.init, the top needs and
// the hot search words, counted from the requests received).
package com.calnotia.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AccountMethods {
	/** The have/need pairs the app knows (LoginServer.NeedType), in its order. */
	private static final int[][] NEED_TYPES = { { 1, 1 }, { 2, 1 }, { 3, 1 }, { 3, 2 }, { 3, 3 }, { 3, 4 }, { 3, 5 }, { 4, 1 } };
	private static final String[][] NEED_WORDS = { { "有技能", "求加入" }, { "有创意", "求交流" }, { "有项目", "求搭档" },
			{ "有项目", "求资本" }, { "有项目", "求合作" }, { "有项目", "求报道" }, { "有项目", "求顾问" }, { "有资本", "求项目" } };

	private final ImServer server;
	private final SecureRandom random = new SecureRandom();
	/** WeChat access tokens given out → their openid. */
	private final Map<String, String> weixinTokens = new LinkedHashMap<String, String>();

	AccountMethods(ImServer server) {
		this.server = server;
		server.register("phone.authcode", this::authCode);
		server.register("register.create_account", this::createAccount);
		server.register("register.saveAvatarName", this::saveAvatarName);
		server.register("user.login", this::login);
		server.register("phone.forget_password", this::forgetPassword);
		server.register("user.weibo_login", call -> thirdLogin(call, "weibo", call.get("access_token")));
		server.register("user.qq_login", call -> thirdLogin(call, "qq", call.get("openid")));
		server.register("user.weixin_login", call -> thirdLogin(call, "weixin", call.get("unionid")));
		server.register("sns/oauth2/access_token", this::weixinAccessToken);
		server.register("sns/userinfo", this::weixinUserInfo);
		server.register("common.init", this::init);
		server.register("need.needListTop", this::needListTop);
		server.register("project.project_hotsearch", call -> hotSearch("project.plist"));
		server.register("user.user_hotsearch", call -> hotSearch("user.search"));
	}

	private Object authCode(Call call) {
		String mobile = required(call, "mobile", "手机号码不能为空");
		if (server.byPhone(mobile) != null) {
			throw Reply.error(400, "该手机号已注册");
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		server.sendSms(mobile, code, "您的验证码是" + code);
		return Reply.ok("msg", "验证码已发送");
	}

	private Object createAccount(Call call) {
		String mobile = required(call, "mobile", "手机号码不能为空");
		String code = required(call, "authcode", "验证码不能为空");
		String password = required(call, "password", "密码不能为空");
		if (server.byPhone(mobile) != null) {
			throw Reply.error(400, "该手机号已注册");
		}
		if (!code.equals(server.smsCode(mobile))) {
			throw Reply.error(400, "验证码错误");
		}
		User user = server.newUser();
		user.phone = mobile;
		user.password = password;
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("id", user.id);
		data.put("auth", server.signIn(user));
		return Reply.ok("data", data);
	}

	private Object saveAvatarName(Call call) {
		User me = call.me();
		me.nickname = required(call, "nickname", "昵称不能为空");
		byte[] picture = call.file("img_url");
		if (picture != null && picture.length > 0) {
			me.avatar = server.savePicture(picture);
		}
		// the user's fields stand at the top of the reply
		Map<String, Object> reply = Reply.ok();
		reply.putAll(me.toMap());
		return reply;
	}

	private Object login(Call call) {
		User user = server.byPhone(required(call, "mobile", "手机号码不能为空"));
		if (user == null || user.password == null || !user.password.equals(call.get("password"))) {
			throw Reply.error(400, "手机号或密码错误");
		}
		return Reply.ok("auth", server.signIn(user), "user", user.toMap());
	}

	private Object forgetPassword(Call call) {
		String mobile = required(call, "mobile", "手机号码不能为空");
		User user = server.byPhone(mobile);
		if (user == null) {
			throw Reply.error(400, "该手机号尚未注册");
		}
		user.password = String.valueOf(100000 + random.nextInt(900000));
		server.sendSms(mobile, user.password, "您的临时密码是" + user.password + "，请登录后修改");
		return Reply.ok("msg", "临时密码已发送到您的手机");
	}

	/**
	 * A Weibo, QQ or WeChat sign-in: the account bound to that id, made on first sight. Until it
	 * has a nickname it is answered 404 (the app then asks for the profile, signed in by `auth`).
	 */
	private Object thirdLogin(Call call, String kind, String id) {
		if (id == null || id.isEmpty()) {
			throw Reply.error(400, "授权失败");
		}
		User user = server.byBound(kind, id);
		if (user == null) {
			user = server.newUser();
			user.bound.put(kind, id);
		}
		String auth = server.signIn(user);
		if (user.completion() > 0) {
			return Reply.ok("auth", auth, "user", user.toMap());
		}
		Map<String, Object> reply = Reply.ok("auth", auth, "user", user.toMap(), "thrid_code", kind + ":" + id);
		reply.put("code", 404);
		if (user.profile.containsKey("gender")) {
			reply.put("gender", user.profile.get("gender"));
		}
		if (user.profile.containsKey("introduction")) {
			reply.put("introduction", user.profile.get("introduction"));
		}
		return reply;
	}

	/** WeChat's code exchange: each code is one WeChat user's consent, so it names the openid. */
	private Object weixinAccessToken(Call call) {
		// Neither appid nor secret is read here, and no refresh_token is returned; a code can also
		// be used again, giving the same openid and a new token each time, while WeChat checks
		// both and accepts each code once.
		String code = call.get("code");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (code == null || code.isEmpty()) {
			reply.put("errcode", 40029);
			reply.put("errmsg", "invalid code");
			return reply;
		}
		String openId = "o" + hex("openid|" + code).substring(0, 27);
		String token = hex("token|" + openId + "|" + random.nextLong());
		weixinTokens.put(token, openId);
		reply.put("access_token", token);
		reply.put("expires_in", 7200);
		reply.put("openid", openId);
		reply.put("scope", "snsapi_userinfo");
		return reply;
	}

	/** WeChat's profile of the token's user, its picture one colour made from the openid. */
	private Object weixinUserInfo(Call call) throws IOException {
		String openId = call.get("openid");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		// Tokens here never lapse despite expires_in 7200 and are kept as long as this object
		// lives, while WeChat rejects them after two hours.
		if (openId == null || !openId.equals(weixinTokens.get(call.get("access_token")))) {
			reply.put("errcode", 40001);
			reply.put("errmsg", "invalid credential");
			return reply;
		}
		// Unlike WeChat's userinfo, this reply leaves out sex, province, city, country and
		// privilege.
		reply.put("openid", openId);
		reply.put("nickname", "微信用户" + openId.substring(1, 7));
		reply.put("headimgurl", server.savePicture(picture(openId.hashCode())));
		reply.put("unionid", "u" + hex("unionid|" + openId).substring(0, 27));
		return reply;
	}

	/** My friends, the others in my chats, and my chats. */
	private Object init(Call call) {
		User me = call.me();
		List<Object> friends = new ArrayList<Object>();
		for (long id : me.friends) {
			friends.add(userIn(server.users().get(id), 2));
		}
		List<Object> chats = new ArrayList<Object>();
		List<Object> others = new ArrayList<Object>();
		List<Long> seen = new ArrayList<Long>(me.friends);
		for (Chat chat : server.chats().values()) {
			if (chat.members.contains(me.id)) {
				chats.add(chat.toMap(me));
				for (long id : chat.members) {
					if (id != me.id && !seen.contains(id)) {
						seen.add(id);
						others.add(userIn(server.users().get(id), 0));
					}
				}
			}
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("pm_list", chats);
		data.put("my_friends", friends);
		data.put("other_friends", others);
		return Reply.ok("data", data);
	}

	/** The three have/need pairs with the most needs stored (their types in words, as need.add sends them), ties in the app's order. */
	private Object needListTop(Call call) {
		int[] counts = new int[NEED_TYPES.length];
		for (Map<String, Object> need : HomeMethods.of(server).needs()) {
			for (int i = 0; i < NEED_TYPES.length; i++) {
				if (NEED_WORDS[i][0].equals(need.get("_type_have")) && NEED_WORDS[i][1].equals(need.get("_type_need"))) {
					counts[i]++;
				}
			}
		}
		List<Object> top = new ArrayList<Object>();
		boolean[] taken = new boolean[NEED_TYPES.length];
		while (top.size() < 3) {
			int best = -1;
			for (int i = 0; i < NEED_TYPES.length; i++) {
				if (!taken[i] && (best < 0 || counts[i] > counts[best])) {
					best = i;
				}
			}
			taken[best] = true;
			Map<String, Object> pair = new LinkedHashMap<String, Object>();
			pair.put("type_have", NEED_TYPES[best][0]);
			pair.put("type_need", NEED_TYPES[best][1]);
			top.add(pair);
		}
		return Reply.ok("top_need", top);
	}

	/** The ten words searched most often with this method, ties in the order first searched. */
	private Object hotSearch(String searchMethod) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Map<String, String> sent : server.calls()) {
			String keyword = sent.get("keyword");
			if (searchMethod.equals(sent.get("method")) && keyword != null && !keyword.trim().isEmpty()) {
				counts.merge(keyword.trim(), 1, Integer::sum);
			}
		}
		List<String> words = new ArrayList<String>(counts.keySet());
		words.sort((a, b) -> counts.get(b) - counts.get(a));
		List<Object> hot = new ArrayList<Object>();
		for (String word : words.subList(0, Math.min(10, words.size()))) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("keyword", word);
			hot.add(item);
		}
		return Reply.ok("hotsearch", hot);
	}

	private static Map<String, Object> userIn(User user, int followState) {
		Map<String, Object> map = user.toMap();
		map.put("follow_state", followState);
		String name = user.nickname == null ? "" : user.nickname.trim().toUpperCase();
		map.put("first_case", !name.isEmpty() && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z' ? name.substring(0, 1) : "#");
		return map;
	}

	private static byte[] picture(int color) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) {
			image.setRGB(i % 64, i / 64, color);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String required(Call call, String name, String message) {
		String value = call.get(name);
		if (value == null || value.trim().isEmpty()) {
			throw Reply.error(400, message);
		}
		return value;
	}

	private static String hex(String seed) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
