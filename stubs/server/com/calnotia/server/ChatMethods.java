// Stand-in for the IM app's own HTTP JSON server (which can't be had here): chat. Conversations
// (1:1 and groups), their messages and pictures, read marks, group members, names and reminders,
// and the poll (pm.listen / pm.listen_confirm) that hands each user what the others did (with the
// count of new trend notices and the friend requests); each project's group (项目小组), made with
// the project.
package com.calnotia.server;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ChatMethods {
	/** Weak both ways, so a stopped replacement is let go. */
	private static final Map<ImServer, WeakReference<ChatMethods>> ALL = new WeakHashMap<ImServer, WeakReference<ChatMethods>>();
	private final ImServer server;
	/** Each chat's messages, oldest first. */
	private final Map<Long, List<Map<String, Object>>> messages = new HashMap<Long, List<Map<String, Object>>>();
	/** What each user has still to receive by pm.listen: {kind, chat id (0 for no chat), payload}. */
	private final Map<Long, List<Object[]>> pending = new HashMap<Long, List<Object[]>>();
	/** What each reply of pm.listen held, by its md5, until pm.listen_confirm. */
	private final Map<String, List<Object[]>> sent = new HashMap<String, List<Object[]>>();
	/** "user id,chat id" of the chats whose reminder a user has turned off. */
	private final Set<String> muted = new HashSet<String>();
	private long lastPmid;

	ChatMethods(ImServer server) {
		this.server = server;
		synchronized (ALL) {
			ALL.put(server, new WeakReference<ChatMethods>(this));
		}
		server.register("pm.save_pm", this::save);
		server.register("pm.listen", this::listen);
		server.register("pm.listen_confirm", this::confirm);
		server.register("pm.readed", this::read);
		server.register("pm.create_pm_list", this::create);
		server.register("pm.append_pm_users", this::append);
		server.register("pm.remove_pm_user", this::remove);
		server.register("pm.change_pm_list_name", this::rename);
		server.register("pm.set_pmlist_notice", this::notice);
	}

	/** The chat methods of this replacement. */
	public static ChatMethods of(ImServer server) {
		synchronized (ALL) {
			return ALL.get(server).get();
		}
	}

	/** The group of a new project, named after it: its owner alone until the owner adds members. */
	public Chat projectGroup(User owner, String projectId, String title) {
		synchronized (server) {
			Chat chat = server.newChat();
			chat.type = 2;
			chat.owner = owner.id;
			chat.members.add(owner.id);
			chat.subject = title == null ? "" : title;
			chat.projectId = projectId;
			messages.put(chat.id, new ArrayList<Map<String, Object>>());
			queue(owner.id).add(new Object[] {"new", chat.id, null});
			return chat;
		}
	}

	/** For the user's next polls until confirmed: a trend notice ("notice_trend") or a friend request from a user id ("friend"). */
	void hand(long userId, String kind, Object payload) {
		queue(userId).add(new Object[] {kind, 0L, payload});
	}

	private Object save(Call call) {
		User me = call.me();
		Chat chat;
		if (call.getLong("plid") > 0) {
			chat = member(call, me);
		} else {
			User peer = server.users().get(call.getLong("user_id"));
			if (peer == null || peer.id == me.id) {
				throw Reply.error(400, "没有这个用户");
			}
			chat = single(me, peer);
		}
		byte[] img = call.file("img");
		String content = img != null ? server.savePicture(img) : call.get("content");
		if (content == null || content.trim().isEmpty()) {
			throw Reply.error(400, "消息内容不能为空");
		}
		Map<String, Object> pm = post(chat, me, content, img != null ? 3 : 1);
		return Reply.ok("data", map("pmid", pm.get("pmid"), "pm_list", chatMap(chat, me), "dateline", pm.get("dateline")));
	}

	/** Everything not yet confirmed: new and changed chats, messages by chat, read marks, chats left, trend notices, friend requests. */
	private Object listen(Call call) {
		User me = call.me();
		List<Object[]> items = new ArrayList<Object[]>(queue(me.id));
		List<Object> newChats = new ArrayList<Object>();
		List<Object> updated = new ArrayList<Object>();
		List<Object> deleted = new ArrayList<Object>();
		List<Object> read = new ArrayList<Object>();
		List<Object> askers = new ArrayList<Object>();
		int notices = 0;
		Map<Long, List<Object>> byChat = new LinkedHashMap<Long, List<Object>>();
		for (Object[] item : items) {
			long plid = (Long) item[1];
			Chat chat = server.chats().get(plid);
			switch ((String) item[0]) {
				case "new":
					newChats.add(chatMap(chat, me));
					break;
				case "update":
					updated.add(chatMap(chat, me));
					break;
				case "del":
					deleted.add(plid);
					break;
				case "read":
					read.add(new String[] {String.valueOf(plid), String.valueOf(item[2])});
					break;
				case "notice_trend":
					notices++;
					break;
				case "friend":
					askers.add(item[2]);
					break;
				default:
					byChat.computeIfAbsent(plid, k -> new ArrayList<Object>()).add(item[2]);
			}
		}
		List<Object> pms = new ArrayList<Object>();
		for (Map.Entry<Long, List<Object>> entry : byChat.entrySet()) {
			Map<String, Object> chat = chatMap(server.chats().get(entry.getKey()), me);
			// unread: the others' messages
			chat.put("pm_new", entry.getValue().stream().filter(pm -> !Long.valueOf(me.id).equals(((Map<?, ?>) pm).get("user_id"))).count());
			chat.put("pm_list", entry.getValue());
			pms.add(chat);
		}
		Map<String, Object> data = map("pm_lists", newChats, "pm_lists_update", updated, "pm", pms,
				"pm_lists_push", read, "pm_lists_del", deleted, "notice_trend", notices, "friends_push", map("zh", askers));
		String md5 = "";
		if (!items.isEmpty()) {
			md5 = md5(me.id + new Gson().toJson(data));
			sent.put(md5, items);
		}
		data.put("md5", md5);
		return Reply.ok("data", data);
	}

	private Object confirm(Call call) {
		User me = call.me();
		List<Object[]> items = sent.remove(call.get("md5"));
		if (items != null) {
			queue(me.id).removeAll(items);
		}
		return Reply.ok();
	}

	/** The user has read the chat up to pmid: the other members' apps mark their messages read. */
	private Object read(Call call) {
		User me = call.me();
		Chat chat = member(call, me);
		deliver(chat, me, "read", call.getLong("pmid"));
		return Reply.ok();
	}

	/** A group of me and the users named (a group of two is a 1:1 chat), with its first message. */
	private Object create(Call call) {
		User me = call.me();
		List<User> users = users(call.get("user_ids"), me);
		if (users.isEmpty()) {
			throw Reply.error(400, "请选择好友");
		}
		Chat chat;
		if (users.size() == 1) {
			chat = single(me, users.get(0));
		} else {
			chat = server.newChat();
			chat.type = 2;
			chat.owner = me.id;
			chat.members.add(me.id);
			for (User user : users) {
				chat.members.add(user.id);
			}
			chat.subject = names(chat);
			messages.put(chat.id, new ArrayList<Map<String, Object>>());
			deliver(chat, me, "new", null);
		}
		Map<String, Object> pm = post(chat, me, name(me) + "发起了群聊", 1);
		// the notice reaches its sender's app too, by the poll (the contacts' picker stores only the chat)
		queue(me.id).add(new Object[] {"pm", chat.id, pm});
		return Reply.ok("data", withPm(chat, me, pm));
	}

	private Object append(Call call) {
		User me = call.me();
		Chat chat = member(call, me);
		List<User> added = new ArrayList<User>();
		for (User user : users(call.get("user_ids"), me)) {
			if (!chat.members.contains(user.id)) {
				added.add(user);
			}
		}
		if (added.isEmpty()) {
			throw Reply.error(400, "请选择好友");
		}
		deliver(chat, me, "update", null);
		StringBuilder text = new StringBuilder(name(me) + "邀请");
		for (User user : added) {
			chat.members.add(user.id);
			queue(user.id).add(new Object[] {"new", chat.id, null});
			text.append(user == added.get(0) ? "" : "、").append(name(user));
		}
		return Reply.ok("data", withPm(chat, me, post(chat, me, text + "加入了群聊", 1)));
	}

	/** Someone leaves (themselves) or is removed by the group's owner. */
	private Object remove(Call call) {
		User me = call.me();
		Chat chat = member(call, me);
		long gone = call.getLong("user_id");
		if (gone != me.id && chat.owner != me.id) {
			throw Reply.error(403, "只有群主可以移除成员");
		}
		if (!chat.members.remove(gone)) {
			throw Reply.error(400, "不是群成员");
		}
		queue(gone).add(new Object[] {"del", chat.id, null});
		User user = server.users().get(gone);
		deliver(chat, me, "update", null);
		Map<String, Object> pm = post(chat, me, gone == me.id ? name(me) + "退出了群聊" : name(user) + "被移出了群聊", 1);
		return Reply.ok("msg", gone == me.id ? "已退出" : "已移除", "data", withPm(chat, me, pm));
	}

	private Object rename(Call call) {
		User me = call.me();
		Chat chat = member(call, me);
		String subject = call.get("subject");
		if (subject == null || subject.trim().isEmpty()) {
			throw Reply.error(400, "群名称不能为空");
		}
		chat.subject = subject.trim();
		deliver(chat, me, "update", null);
		Map<String, Object> pm = post(chat, me, name(me) + "修改群名为" + chat.subject, 1);
		return Reply.ok("msg", "修改成功", "data", map("pm", pm));
	}

	private Object notice(Call call) {
		User me = call.me();
		Chat chat = member(call, me);
		if ("1".equals(call.get("notice"))) {
			muted.remove(me.id + "," + chat.id);
		} else {
			muted.add(me.id + "," + chat.id);
		}
		return Reply.ok();
	}

	/** Whether the user has turned the chat's reminder off. */
	public boolean isMuted(User user, Chat chat) {
		return muted.contains(user.id + "," + chat.id);
	}

	/** The chat named by plid, which the user must be in. */
	private Chat member(Call call, User me) {
		Chat chat = server.chats().get(call.getLong("plid"));
		if (chat == null || !chat.members.contains(me.id)) {
			throw Reply.error(404, "会话不存在");
		}
		return chat;
	}

	/**
	 * The 1:1 chat of the two, made (and announced to the peer) when they have none; with a service
	 * user (utype 2) it is a service chat (pmtype 3).
	 */
	private Chat single(User me, User peer) {
		for (Chat chat : server.chats().values()) {
			if (chat.type != 2 && chat.members.size() == 2 && chat.members.contains(me.id) && chat.members.contains(peer.id)) {
				return chat;
			}
		}
		Chat chat = server.newChat();
		chat.type = "2".equals(String.valueOf(me.profile.get("utype")))
				|| "2".equals(String.valueOf(peer.profile.get("utype"))) ? 3 : 1;
		chat.owner = me.id;
		chat.members.add(me.id);
		chat.members.add(peer.id);
		messages.put(chat.id, new ArrayList<Map<String, Object>>());
		deliver(chat, me, "new", null);
		return chat;
	}

	/** A new message of the user in the chat, handed to the other members. */
	private Map<String, Object> post(Chat chat, User from, String text, int type) {
		Map<String, Object> pm = map("pmid", ++lastPmid, "user_id", from.id, "message", text,
				"dateline", System.currentTimeMillis() / 1000, "type", type);
		messages.get(chat.id).add(pm);
		chat.dateline = (Long) pm.get("dateline");
		deliver(chat, from, "pm", pm);
		return pm;
	}

	private void deliver(Chat chat, User from, String kind, Object payload) {
		for (long member : chat.members) {
			if (member != from.id) {
				queue(member).add(new Object[] {kind, chat.id, payload});
			}
		}
	}

	private List<Object[]> queue(long userId) {
		return pending.computeIfAbsent(userId, k -> new ArrayList<Object[]>());
	}

	/** The chat as ChatInfo reads it, with the user's reminder switch; a 1:1 chat is named after the other one. */
	private Map<String, Object> chatMap(Chat chat, User me) {
		Map<String, Object> map = chat.toMap(me);
		map.put("pushOn", isMuted(me, chat) ? 1 : 0);
		User other = server.users().get(((Number) map.get("to_user_id")).longValue());
		if (chat.type == 1 && other != null) {
			map.put("subject", name(other));
		}
		return map;
	}

	private Map<String, Object> withPm(Chat chat, User me, Map<String, Object> pm) {
		Map<String, Object> map = chatMap(chat, me);
		map.put("pm", pm);
		return map;
	}

	private List<User> users(String ids, User me) {
		List<User> users = new ArrayList<User>();
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			User user = server.users().get(parse(id));
			if (user != null && user.id != me.id && !users.contains(user)) {
				users.add(user);
			}
		}
		return users;
	}

	private String names(Chat chat) {
		StringBuilder names = new StringBuilder();
		for (long member : chat.members) {
			names.append(names.length() > 0 ? "、" : "").append(name(server.users().get(member)));
		}
		return names.toString();
	}

	private static String name(User user) {
		return user == null || user.nickname == null ? "" : user.nickname;
	}

	private static long parse(String id) {
		try {
			return Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
