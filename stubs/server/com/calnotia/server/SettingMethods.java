// Stand-in for the IM app's own HTTP JSON server (which can't be had here): the settings
// methods — the night-reminder switch with the bind flags, binding Weibo, QQ and WeChat,
// changing the password, feedback and logging out.
package com.calnotia.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingMethods {
	private final ImServer server;
	/** Night reminders by user id: 1 on, 0 off; an account that never saved one has them on. */
	private final Map<Long, Integer> nightReminder = new HashMap<Long, Integer>();
	/** The feedback received, each with its sender and the device's details. */
	private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();

	SettingMethods(ImServer server) {
		this.server = server;
		server.register("user.get_user_permission", this::permission);
		server.register("user.save_user_permission", this::savePermission);
		// Weibo's sign-in is known by its access token (as user.weibo_login finds it)
		server.register("user.weibo_bind", call -> bind(call, "weibo", call.get("access_token")));
		server.register("user.qq_bind", call -> bind(call, "qq", call.get("openid")));
		server.register("user.weixin_bind", call -> bind(call, "weixin", call.get("unionid")));
		server.register("user.change_password", this::changePassword);
		server.register("user.feedback", this::feedback);
		server.register("user.app_logout", this::logout);
	}

	private Object permission(Call call) {
		User me = call.me();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("night_reminder_time", nightReminder.getOrDefault(me.id, 1));
		for (String kind : new String[] {"weibo", "qq", "renren", "weixin"}) {
			data.put(kind, me.bound.containsKey(kind) ? 1 : 0);
		}
		return Reply.ok("data", data);
	}

	private Object savePermission(Call call) {
		User me = call.me();
		String flag = call.get("night_reminder_time");
		if (!"0".equals(flag) && !"1".equals(flag)) {
			throw Reply.error(400, "参数错误");
		}
		nightReminder.put(me.id, Integer.valueOf(flag));
		return Reply.ok();
	}

	/** Binds the third-party account (kind → its id) to the signed-in user. */
	private Object bind(Call call, String kind, String id) {
		User me = call.me();
		if (id == null || id.isEmpty()) {
			throw Reply.error(400, "授权信息无效");
		}
		User other = server.byBound(kind, id);
		if (other != null && other != me) {
			throw Reply.error(400, "该账号已绑定其他用户");
		}
		me.bound.put(kind, id);
		return Reply.ok("msg", "绑定成功");
	}

	/** A new password for the old one; the session is renewed and its auth returned in data. */
	private Object changePassword(Call call) {
		User me = call.me();
		String password = call.get("new_password");
		if (me.password == null || !me.password.equals(call.get("password"))) {
			throw Reply.error(400, "原密码错误");
		}
		if (password == null || password.isEmpty()) {
			throw Reply.error(400, "新密码不能为空");
		}
		if (!password.equals(call.get("new_password_confirm"))) {
			throw Reply.error(400, "两次输入的新密码不一致");
		}
		me.password = password;
		server.signOut(call.auth());
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("auth", server.signIn(me));
		return Reply.ok("msg", "密码修改成功", "data", data);
	}

	private Object feedback(Call call) {
		User me = call.me();
		String content = call.get("content");
		if (content == null || content.trim().isEmpty()) {
			throw Reply.error(400, "反馈内容不能为空");
		}
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("user_id", me.id);
		for (String key : new String[] {"content", "network", "os", "version"}) {
			entry.put(key, call.get(key));
		}
		feedback.add(entry);
		System.out.println("ImServer feedback: " + entry);
		return Reply.ok("msg", "感谢您的反馈");
	}

	private Object logout(Call call) {
		server.signOut(call.auth());
		return Reply.ok();
	}
}
