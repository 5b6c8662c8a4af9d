// Stand-in for the IM app's own HTTP JSON server (which can't be had here): a person's page and
// what it shows — the profile with its counts, visitors and mutual friends (user.profile2), the
// needs (need.need_list) and posts (blog.user) tabs, my visitors (user.visiters), and acting on a
// person: deleting a friend from the page (user.friend_delete, friends' domain, kept minimal here), skill tags (user.show_tags, user.add_tag, user.good_tag, user.hold_tags), blacklist (user.addBlackList, user.removeBlackList) and report (user.jubao). The needs
// and posts are HomeMethods'; the tags, visits, blacklists and reports are kept here.
package com.calnotia.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileMethods {
	private final ImServer server;
	/** user id → the ids of those who visited their page, latest last. */
	private static final int TAG_LENGTH = 7;
	/** user id → their skill tags, oldest first: id, tag_id, user_id, name, create_uid, add_time, goods. */
	private final Map<Long, List<Map<String, Object>>> tags = new HashMap<Long, List<Map<String, Object>>>();
	private long lastTagId;
	private final Map<Long, LinkedHashSet<Long>> visits = new HashMap<Long, LinkedHashSet<Long>>();
	/** user id → the ids they blacklisted. */
	private final Map<Long, Set<Long>> blacklists = new HashMap<Long, Set<Long>>();
	/** Reports received: user_id, reason, description and who sent it. */
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	ProfileMethods(ImServer server) {
		this.server = server;
		server.register("user.profile2", this::profile);
		server.register("need.need_list", this::needList);
		server.register("blog.user", this::blogs);
		server.register("user.visiters", this::visitors);
		server.register("user.show_tags", this::showTags);
		server.register("user.add_tag", this::addTag);
		server.register("user.good_tag", this::goodTag);
		server.register("user.hold_tags", this::holdTags);
		server.register("user.addBlackList", call -> black(call, true));
		server.register("user.removeBlackList", call -> black(call, false));
		server.register("user.jubao", this::report);
		server.register("user.friend_delete", this::friendDelete);
	}

	private User user(Call call) {
		User user = server.users().get(call.getLong("user_id"));
		if (user == null) {
			throw Reply.error(404, "用户不存在");
		}
		return user;
	}

	/** user.profile2: user_id, from; the person with the counts of what they published and how they stand to me. */
	private Object profile(Call call) {
		User me = call.me();
		User user = user(call);
		synchronized (server) {
			if (user != me) {
				LinkedHashSet<Long> seen = visits.computeIfAbsent(user.id, k -> new LinkedHashSet<Long>());
				seen.remove(me.id);
				seen.add(me.id);
			}
		}
		Map<String, Object> data = user.toMap();
		Object gender = data.get("gender");
		data.putIfAbsent("_gender", "1".equals(String.valueOf(gender)) ? "男" : "2".equals(String.valueOf(gender)) ? "女" : "");
		List<Map<String, Object>> together = new ArrayList<Map<String, Object>>();
		for (Long id : user.friends) {
			if (me.friends.contains(id)) {
				together.add(server.users().get(id).toMap());
			}
		}
		List<Map<String, Object>> visitors = visitorsOf(user);
		data.put("need_myself_nums", HomeMethods.of(server).needsOf(user, null, null).size());
		data.put("blog_num", blogsOf(user, me).size());
		data.put("user_tags", tagsOf(user, me));
		data.put("follow_together", together);
		data.put("follow_together_num", together.size());
		data.put("visiters", visitors);
		data.put("visiter_num", visitors.size());
		data.put("blacklist", blacklisted(me, user) ? 1 : 0);
		data.put("me", user == me ? 1 : 0);
		data.put("follow_state", me.friends.contains(user.id) ? 2 : 1);
		return Reply.ok("data", data);
	}

	/** Those who visited the user's page, latest first. */
	private List<Map<String, Object>> visitorsOf(User user) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			for (Long id : visits.getOrDefault(user.id, new LinkedHashSet<Long>())) {
				list.add(0, server.users().get(id).toMap());
			}
		}
		return list;
	}

	/** user.visiters: pagesize, pagenum (from 1); my visitors. */
	private Object visitors(Call call) {
		List<Map<String, Object>> all = visitorsOf(call.me());
		int size = Math.max(1, (int) call.getLong("pagesize"));
		int pagenum = Math.max(1, (int) call.getLong("pagenum"));
		int from = Math.min(all.size(), (pagenum - 1) * size);
		return Reply.ok("pagenum", pagenum, "pagesize", size, "totalsize", all.size(),
				"totalpage", (all.size() + size - 1) / size, "data", all.subList(from, Math.min(all.size(), from + size)));
	}

	/** The trend's likes, comments and how they stand to me, copied onto a row. */
	private static void social(Map<String, Object> row, Map<String, Object> trend, User me) {
		int good = 0;
		for (Object liker : (List<?>) trend.get("goods")) {
			if (liker instanceof Map && String.valueOf(me.id).equals(String.valueOf(((Map<?, ?>) liker).get("id")))) {
				good = 1;
			}
		}
		row.put("trend_id", trend.get("trend_id"));
		row.put("goods", trend.get("goods"));
		row.put("comments", trend.get("comments"));
		row.put("good_num", ((List<?>) trend.get("goods")).size());
		row.put("comment_num", ((List<?>) trend.get("comments")).size());
		row.put("is_good", good);
		row.put("me", String.valueOf(me.id).equals(trend.get("user_id")) ? 1 : 0);
	}

	/** need.need_list: user_id, or project_id (the project's needs); the needs the user published, newest first, with the user. */
	private Object needList(Call call) {
		User me = call.me();
		String project = call.get("project_id");
		User user = project == null ? user(call) : ProjectMethods.of(server).owner(project, me);
		HomeMethods home = HomeMethods.of(server);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			for (Map<String, Object> need : home.needsOf(user, null, null)) {
				if (project != null && !project.equals(need.get("project_id"))) {
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>(need);
				for (Map<String, Object> trend : home.trends) {
					if (trend.get("trend_id").equals(need.get("trend_id"))) {
						social(row, trend, me);
					}
				}
				list.add(row);
			}
		}
		return Reply.ok("needs", list, "user", user.toMap(), "pagenum", 1, "totalpage", 1, "totalsize", list.size());
	}

	/** The user's posts as the app's BlogItem reads them (the post's fields with its trend's), newest first. */
	private List<Map<String, Object>> blogsOf(User user, User me) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			for (Map<String, Object> trend : HomeMethods.of(server).trends) {
				if (String.valueOf(user.id).equals(trend.get("user_id")) && "microblog".equals(trend.get("type"))) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					if (trend.get("microblog") instanceof Map) {
						row.putAll(castMap(trend.get("microblog")));
					}
					row.remove("userinfo");
					row.put("add_time", trend.get("add_time"));
					row.put("user_id", trend.get("user_id"));
					row.put("user", user.toMap());
					row.put("nickname", user.nickname);
					row.put("img_url", user.avatar == null ? "" : user.avatar);
					social(row, trend, me);
					list.add(row);
				}
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object map) {
		return (Map<String, Object>) map;
	}

	/** blog.user: user_id, pagesize, end_id (the last trend id shown, none for the newest). */
	private Object blogs(Call call) {
		List<Map<String, Object>> all = blogsOf(user(call), call.me());
		long endId = call.getLong("end_id");
		int size = Math.max(1, (int) call.getLong("pagesize"));
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : all) {
			if (endId > 0 && Long.parseLong((String) row.get("trend_id")) >= endId) {
				continue;
			}
			if (page.size() == size) {
				break;
			}
			page.add(row);
		}
		boolean more = page.size() == size && all.indexOf(page.get(size - 1)) < all.size() - 1;
		return Reply.ok("data", page, "end_id", more ? Long.parseLong((String) page.get(size - 1).get("trend_id")) : 0);
	}

	/** The user's tags as the given one sees them (good_num, is_good, me), newest first. */
	private List<Map<String, Object>> tagsOf(User user, User me) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			for (Map<String, Object> tag : tags.getOrDefault(user.id, new ArrayList<Map<String, Object>>())) {
				list.add(0, shown(tag, me));
			}
		}
		return list;
	}

	private static Map<String, Object> shown(Map<String, Object> tag, User me) {
		Map<String, Object> shown = new LinkedHashMap<String, Object>(tag);
		List<?> goods = (List<?>) tag.get("goods");
		shown.put("goods", new ArrayList<Object>(goods));
		shown.put("good_num", String.valueOf(goods.size()));
		shown.put("is_good", endorsed(tag, me) != null ? "1" : "0");
		shown.put("me", String.valueOf(me.id).equals(tag.get("user_id")) ? 1 : 0);
		return shown;
	}

	/** The user's endorsement of the tag, or null. */
	private static Object endorsed(Map<String, Object> tag, User user) {
		for (Object good : (List<?>) tag.get("goods")) {
			if (String.valueOf(user.id).equals(((Map<?, ?>) good).get("good_user_id"))) {
				return good;
			}
		}
		return null;
	}

	private Map<String, Object> tag(User user, long tagId) {
		for (Map<String, Object> tag : tags.getOrDefault(user.id, new ArrayList<Map<String, Object>>())) {
			if (String.valueOf(tagId).equals(tag.get("tag_id"))) {
				return tag;
			}
		}
		throw Reply.error(404, "标签不存在");
	}

	/** user.show_tags: user_id; all their tags. */
	private Object showTags(Call call) {
		return Reply.ok("data", tagsOf(user(call), call.me()));
	}

	/** user.add_tag: user_id (myself or a friend), tag (1 to 7 characters, not one they have). */
	private Object addTag(Call call) {
		User me = call.me();
		User user = user(call);
		String name = call.get("tag") == null ? "" : call.get("tag").trim();
		if (name.isEmpty() || name.length() > TAG_LENGTH) {
			throw Reply.error(400, "请输入1-7个字的技能标签");
		}
		if (user != me && !me.friends.contains(user.id)) {
			throw Reply.error(400, "只能给好友添加技能标签");
		}
		synchronized (server) {
			List<Map<String, Object>> list = tags.computeIfAbsent(user.id, k -> new ArrayList<Map<String, Object>>());
			for (Map<String, Object> tag : list) {
				if (name.equals(tag.get("name"))) {
					throw Reply.error(400, "该技能标签已存在");
				}
			}
			Map<String, Object> tag = new LinkedHashMap<String, Object>();
			tag.put("id", String.valueOf(++lastTagId));
			tag.put("tag_id", String.valueOf(lastTagId));
			tag.put("user_id", String.valueOf(user.id));
			tag.put("name", name);
			tag.put("create_uid", String.valueOf(me.id));
			tag.put("add_time", String.valueOf(System.currentTimeMillis() / 1000));
			tag.put("goods", new ArrayList<Object>());
			list.add(tag);
			return Reply.ok("data", shown(tag, me));
		}
	}

	/** user.good_tag: user_id, tag_id, good (1 endorses, 0 withdraws); nobody endorses their own tag. */
	private Object goodTag(Call call) {
		User me = call.me();
		User user = user(call);
		if (user == me) {
			throw Reply.error(400, "不能赞同自己的技能标签");
		}
		synchronized (server) {
			Map<String, Object> tag = tag(user, call.getLong("tag_id"));
			@SuppressWarnings("unchecked")
			List<Object> goods = (List<Object>) tag.get("goods");
			goods.remove(endorsed(tag, me));
			if ("1".equals(call.get("good"))) {
				Map<String, Object> good = new LinkedHashMap<String, Object>();
				good.put("good_user_id", String.valueOf(me.id));
				good.put("nickname", me.nickname);
				good.put("img_url", me.avatar == null ? "" : me.avatar);
				goods.add(good);
			}
			return Reply.ok();
		}
	}

	/** user.hold_tags: tag_ids, the ids of my tags to keep (comma separated); the others are deleted. */
	private Object holdTags(Call call) {
		User me = call.me();
		List<String> kept = new ArrayList<String>();
		for (String id : (call.get("tag_ids") == null ? "" : call.get("tag_ids")).split(",")) {
			kept.add(id.trim());
		}
		synchronized (server) {
			tags.getOrDefault(me.id, new ArrayList<Map<String, Object>>()).removeIf(tag -> !kept.contains(tag.get("tag_id")));
		}
		return Reply.ok();
	}

	private boolean blacklisted(User by, User user) {
		synchronized (server) {
			return blacklists.getOrDefault(by.id, new LinkedHashSet<Long>()).contains(user.id);
		}
	}

	/** user.addBlackList / user.removeBlackList: user_id. */
	private Object black(Call call, boolean add) {
		User me = call.me();
		User user = user(call);
		synchronized (server) {
			Set<Long> list = blacklists.computeIfAbsent(me.id, k -> new LinkedHashSet<Long>());
			if (add) {
				list.add(user.id);
			} else {
				list.remove(user.id);
			}
		}
		return Reply.ok();
	}

	/** user.friend_delete: user_id; no longer friends, both ways. */
	private Object friendDelete(Call call) {
		User me = call.me();
		User user = user(call);
		synchronized (server) {
			me.friends.remove(user.id);
			user.friends.remove(me.id);
		}
		return Reply.ok();
	}

	/** user.jubao: user_id, reason (required), description. */
	private Object report(Call call) {
		User me = call.me();
		User user = user(call);
		if (call.get("reason") == null || call.get("reason").isEmpty()) {
			throw Reply.error(400, "请选择举报原因");
		}
		Map<String, String> report = new LinkedHashMap<String, String>();
		report.put("user_id", String.valueOf(user.id));
		report.put("from", String.valueOf(me.id));
		report.put("reason", call.get("reason"));
		report.put("description", call.get("description"));
		synchronized (server) {
			reports.add(report);
		}
		return Reply.ok();
	}
}
