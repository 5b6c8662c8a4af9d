// Stand-in for the IM app's own HTTP JSON server (which can't be had here): contacts and
// friends — the friend list (user.friends) with remark names (user.user_mark),
// friend requests (user.friend_add, user.sayhi) and the new-friends list that accepts, removes and
// clears them, people you may know (user.recommend), phone contacts and Weibo friends matched with
// the accounts, Weibo invites, the invite text and mutual friends (deleting a friend and the
// visitors are ProfileMethods'). Friendships stay in the core's User.friends, a Weibo account's
// friends in User.weiboFriends; requests, remarks, the uploaded phone books and the invites are
// kept here.
package com.calnotia.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendMethods {
	/** The first GB2312 code of each pinyin initial, A to Z (none for I, U, V), and the end. */
	private static final int[] GB_STARTS = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 48119,
			49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52698, 52698, 52980, 53689,
			54481, 55290 };

	private final ImServer server;
	/** Every friend request, oldest first. */
	private final List<Request> requests = new ArrayList<Request>();
	/** user id → (friend id → remark name). */
	private final Map<Long, Map<Long, String>> remarks = new HashMap<Long, Map<Long, String>>();
	/** user id → the mobile numbers of the phone book they sent. */
	private final Map<Long, Map<String, String>> phoneBooks = new HashMap<Long, Map<String, String>>();
	/** user id → the Weibo uids of the friends they invited. */
	private final Map<Long, Set<Long>> weiboInvited = new HashMap<Long, Set<Long>>();
	private long lastRequestId;

	/** A friend request from one user to another ("greeting"), with its greeting. */
	private static class Request {
		long id;
		long from;
		long to;
		String msg;
		/** 1 once accepted. */
		int state;
		/** The greeting's is_reply, as it was sent. */
		int reply;
	}

	FriendMethods(ImServer server) {
		this.server = server;
		server.register("user.friends", this::friends);
		server.register("user.user_mark", this::mark);
		server.register("user.friend_add", call -> ask(call, call.getLong("targetid")));
		server.register("user.sayhi", call -> ask(call, call.getLong("user_id")));
		server.register("user.getNewFriendsList", this::newFriends);
		server.register("user.friend_requests_do", this::accept);
		server.register("user.removeGreeting", this::remove);
		server.register("user.friend_requests_clear", this::clear);
		server.register("user.recommend", this::recommend);
		server.register("user.phone_contacts", this::phoneContacts);
		server.register("invitecode.invite_message", this::inviteMessage);
		server.register("user.weibo_friends", this::weiboFriends);
		server.register("user.weibo_invite", this::weiboInvite);
		server.register("user.follow_together", this::together);
	}

	/** The index letter of a name: its first letter, or for a Chinese one its pinyin initial; else "#". */
	static String firstCase(String name) {
		if (name == null || name.trim().isEmpty()) {
			return "#";
		}
		char c = Character.toUpperCase(name.trim().charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		byte[] gb = String.valueOf(c).getBytes(Charset.forName("GB2312"));
		int code = gb.length == 2 ? (gb[0] & 0xff) << 8 | (gb[1] & 0xff) : 0;
		for (int i = 0; i < 26; i++) {
			if (code >= GB_STARTS[i] && code < GB_STARTS[i + 1]) {
				return String.valueOf((char) ('A' + i));
			}
		}
		return "#";
	}

	/** A user as my lists show one: with my remark, how we stand and the index letter. */
	private Map<String, Object> row(User me, User user) {
		Map<String, Object> row = user.toMap();
		Map<Long, String> mine = remarks.get(me.id);
		row.put("name_remark", mine == null || mine.get(user.id) == null ? "" : mine.get(user.id));
		row.put("follow_state", me.friends.contains(user.id) ? 2 : 1);
		row.put("first_case", firstCase(user.nickname));
		return row;
	}

	private User user(long id) {
		User user = server.users().get(id);
		if (user == null) {
			throw Reply.error(404, "用户不存在");
		}
		return user;
	}

	/** user.friends: my friends. */
	private Object friends(Call call) {
		User me = call.me();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (long id : me.friends) {
			list.add(row(me, server.users().get(id)));
		}
		return Reply.ok("data", list);
	}

	/** user.user_mark: friendID, remark. */
	private Object mark(Call call) {
		User me = call.me();
		long friend = call.getLong("friendID");
		if (!me.friends.contains(friend)) {
			throw Reply.error(400, "对方不是你的好友");
		}
		remarks.computeIfAbsent(me.id, k -> new HashMap<Long, String>()).put(friend, call.get("remark"));
		return Reply.ok("msg", "备注成功");
	}

	/** user.friend_add (targetid, msg) and user.sayhi (user_id, msg): a request to the other, or a greeting back on theirs. */
	private Object ask(Call call, long targetId) {
		User me = call.me();
		User other = user(targetId);
		if (other == me) {
			throw Reply.error(400, "不能加自己为好友");
		}
		if (me.friends.contains(other.id)) {
			throw Reply.error(400, "你们已经是好友了");
		}
		Request request = pending(me.id, other.id);
		if (request == null) {
			request = new Request();
			request.id = ++lastRequestId;
			request.from = me.id;
			request.to = other.id;
			requests.add(request);
			ChatMethods.of(server).hand(other.id, "friend", me.id);
		}
		request.msg = call.get("msg");
		request.reply = (int) call.getLong("is_reply");
		return Reply.ok("msg", "已发送");
	}

	private Request pending(long from, long to) {
		for (Request request : requests) {
			if (request.from == from && request.to == to && request.state == 0) {
				return request;
			}
		}
		return null;
	}

	/** A request to me by its friend_request_id. */
	private Request mine(Call call, User me) {
		for (Request request : requests) {
			if (request.id == call.getLong("friend_request_id") && request.to == me.id) {
				return request;
			}
		}
		throw Reply.error(404, "该请求已不存在");
	}

	/**
	 * user.getNewFriendsList: the requests to me (from "greeting"), and the members in my phone
	 * book (from "mobile") and on Weibo (from "weibo") who are not my friends yet; with the tips.
	 */
	private Object newFriends(Call call) {
		User me = call.me();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = requests.size() - 1; i >= 0; i--) {
			Request request = requests.get(i);
			if (request.to == me.id) {
				Map<String, Object> row = show(server.users().get(request.from), "greeting", request.msg);
				row.put("friend_request_id", request.id);
				row.put("state", request.state);
				row.put("is_reply", request.reply);
				row.put("from_user_id", request.from);
				row.put("to_user_id", request.to);
				list.add(row);
			}
		}
		for (Map.Entry<String, String> contact : phoneBook(me).entrySet()) {
			User user = server.byPhone(contact.getKey());
			if (user != null && user != me && !me.friends.contains(user.id)) {
				list.add(show(user, "mobile", "手机联系人：" + contact.getValue()));
			}
		}
		for (User user : weiboMembers(me)) {
			if (!me.friends.contains(user.id)) {
				list.add(show(user, "weibo", "微博好友"));
			}
		}
		return Reply.ok("data", list, "phone_tip", "看看手机通讯录里谁在用", "weibo_tip", "看看哪些微博好友在用");
	}

	private Map<String, Object> show(User user, String from, String msg) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", user.id);
		row.put("nickname", user.nickname);
		row.put("img_url", user.avatar == null ? "" : user.avatar);
		row.put("msg", msg == null ? "" : msg);
		row.put("from", from);
		return row;
	}

	/** user.friend_requests_do: friend_request_id; we become friends. */
	private Object accept(Call call) {
		User me = call.me();
		Request request = mine(call, me);
		if (request.state == 1) {
			throw Reply.error(400, "已经通过了该请求");
		}
		request.state = 1;
		me.friends.add(request.from);
		server.users().get(request.from).friends.add(me.id);
		return Reply.ok("msg", "已通过");
	}

	/** user.removeGreeting: friend_request_id. */
	private Object remove(Call call) {
		requests.remove(mine(call, call.me()));
		return Reply.ok();
	}

	/** user.friend_requests_clear: from ("greeting" clears the requests to me). */
	private Object clear(Call call) {
		User me = call.me();
		if ("greeting".equals(call.get("from"))) {
			requests.removeIf(request -> request.to == me.id);
		}
		return Reply.ok();
	}

	/**
	 * user.recommend: type 0 all, 1 same city, 2 same orientation, 3 friends of friends; the others
	 * not yet my friends, those with more friends in common first.
	 */
	private Object recommend(Call call) {
		User me = call.me();
		int type = (int) call.getLong("type");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> common = new ArrayList<Integer>();
		for (User user : server.users().values()) {
			if (user == me || me.friends.contains(user.id) || user.nickname == null || user.nickname.isEmpty()) {
				continue;
			}
			int together = mutual(me, user).size();
			boolean city = same(me, user, "shi");
			boolean trade = same(me, user, "startup_orientation");
			if ((type == 1 && !city) || (type == 2 && !trade) || (type == 3 && together == 0)) {
				continue;
			}
			Map<String, Object> row = user.toMap();
			row.put("desc", together > 0 ? together + "个共同好友" : city ? "同城" : trade ? "同行业" : "");
			int at = 0;
			while (at < common.size() && common.get(at) >= together) {
				at++;
			}
			common.add(at, together);
			list.add(at, row);
		}
		return Reply.ok("data", list, "tips", list.isEmpty() ? "暂时没有可能认识的人" : "");
	}

	private static boolean same(User a, User b, String key) {
		Object mine = a.profile.get(key);
		return mine != null && !String.valueOf(mine).isEmpty() && String.valueOf(mine).equals(String.valueOf(b.profile.get(key)));
	}

	private List<Long> mutual(User a, User b) {
		List<Long> ids = new ArrayList<Long>();
		for (long id : a.friends) {
			if (b.friends.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	private Map<String, String> phoneBook(User me) {
		Map<String, String> book = phoneBooks.get(me.id);
		return book == null ? new LinkedHashMap<String, String>() : book;
	}

	/**
	 * user.phone_contacts: contacts, the phone book as a JSON list of {name, mobile}; it is kept,
	 * and each contact comes back with the member using that number (status 1) or none (status 0).
	 */
	private Object phoneContacts(Call call) {
		User me = call.me();
		List<Map<String, String>> contacts = new Gson().fromJson(call.get("contacts"),
				new TypeToken<List<Map<String, String>>>() {
				}.getType());
		Map<String, String> book = new LinkedHashMap<String, String>();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, String> contact : contacts == null ? new ArrayList<Map<String, String>>() : contacts) {
			String mobile = contact.get("mobile") == null ? "" : contact.get("mobile").replaceAll("[^0-9]", "");
			book.put(mobile, contact.get("name"));
			User user = server.byPhone(mobile);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("name", contact.get("name"));
			row.put("mobile", mobile);
			boolean member = user != null && user != me;
			row.put("status", member ? 1 : 0);
			row.put("user_id", member ? user.id : 0);
			row.put("img_url", member && user.avatar != null ? user.avatar : "");
			row.put("desc", member ? (me.friends.contains(user.id) ? "已是好友" : "打招呼") : "邀请");
			list.add(row);
		}
		phoneBooks.put(me.id, book);
		return Reply.ok("data", list);
	}

	/** invitecode.invite_message: the invite text (in msg), with the user's invite code. */
	private Object inviteMessage(Call call) {
		User me = call.me();
		return Reply.ok("msg", me.nickname + "邀请你加入，注册时填写邀请码" + me.id);
	}

	/** The other members who signed in with or bound a Weibo account, when I have bound mine. */
	private List<User> weiboMembers(User me) {
		List<User> list = new ArrayList<User>();
		if (me.bound.get("weibo") == null) {
			return list;
		}
		for (User user : server.users().values()) {
			if (user != me && user.bound.get("weibo") != null) {
				list.add(user);
			}
		}
		return list;
	}

	/**
	 * user.weibo_friends: my Weibo friends who are members and not yet my friends (friends_weibo,
	 * status 2: add as a friend), and those who are not members (friends, status 0: invite, 1 once
	 * invited).
	 */
	private Object weiboFriends(Call call) {
		User me = call.me();
		if (me.bound.get("weibo") == null) {
			throw Reply.error(400, "请先绑定微博");
		}
		List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
		for (User user : weiboMembers(me)) {
			if (!me.friends.contains(user.id)) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("weibo_id", user.id);
				row.put("weibo_uid", user.bound.get("weibo").hashCode() & 0x7fffffff);
				row.put("name", user.nickname);
				row.put("img_url", user.avatar == null ? "" : user.avatar);
				row.put("status", 2);
				row.put("desc", "加好友");
				row.put("user_id", user.id);
				members.add(row);
			}
		}
		List<Map<String, Object>> others = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Long, String> friend : me.weiboFriends.entrySet()) {
			boolean invited = weiboInvited.getOrDefault(me.id, new HashSet<Long>()).contains(friend.getKey());
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("weibo_id", friend.getKey());
			row.put("weibo_uid", friend.getKey());
			row.put("name", friend.getValue());
			row.put("img_url", "");
			row.put("status", invited ? 1 : 0);
			row.put("desc", invited ? "已邀请" : "邀请");
			row.put("user_id", 0);
			others.add(row);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("friends", others);
		data.put("friends_weibo", members);
		return Reply.ok("data", data);
	}

	/** user.weibo_invite: weibo_uid, weibo_id; a Weibo friend of mine who is not a member is invited. */
	private Object weiboInvite(Call call) {
		User me = call.me();
		long uid = call.getLong("weibo_uid");
		if (!me.weiboFriends.containsKey(uid)) {
			throw Reply.error(400, "不是你的微博好友");
		}
		weiboInvited.computeIfAbsent(me.id, k -> new HashSet<Long>()).add(uid);
		return Reply.ok("msg", "邀请已发送");
	}

	/** user.follow_together: targetid, pagenum, pagesize; the friends the user and I share. */
	private Object together(Call call) {
		User me = call.me();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (long id : mutual(me, user(call.getLong("targetid")))) {
			list.add(row(me, server.users().get(id)));
		}
		return page(call, list);
	}

	/** The page of a user list as user.user_list gives it. */
	private static Object page(Call call, List<Map<String, Object>> all) {
		int size = Math.max(1, (int) call.getLong("pagesize"));
		int pagenum = Math.max(1, (int) call.getLong("pagenum"));
		int from = Math.min(all.size(), (pagenum - 1) * size);
		return Reply.ok("pagenum", pagenum, "pagesize", size, "totalsize", all.size(),
				"totalpage", (all.size() + size - 1) / size,
				"data", new ArrayList<Map<String, Object>>(all.subList(from, Math.min(all.size(), from + size))));
	}
}
