// Stand-in for the IM app's own HTTP JSON server (which can't be had here): needs and trends —
// the need market (need.needlistscreen), publishing a need (need.add) and its keywords
// (need.needkeyword), pinning and sharing a need, one trend in detail (trend.trend), likes,
// comments, replies, deleting, the shares, and the trend notifications (trend.notice). The trends
// and needs themselves are HomeMethods' (HomeMethods.of(server)); the notices are kept here.
package com.calnotia.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NeedTrendMethods {
	/** The need types by LoginServer.NeedType's numbers: [type_have][type_need] in words. */
	private static final String[] HAVE = { "", "有技能", "有创意", "有项目", "有资本" };
	private static final String[][] NEED = { {}, { "", "求加入" }, { "", "求交流" },
			{ "", "求搭档", "求资本", "求合作", "求报道", "求顾问" }, { "", "求项目" } };
	/** The type whose people are recommended after a need of a type is published. */
	private static final Map<String, String> MATCH = new HashMap<String, String>();
	static {
		String[][] pairs = { { "有技能 求加入", "有项目 求搭档" }, { "有项目 求资本", "有资本 求项目" },
				{ "有创意 求交流", "有创意 求交流" }, { "有项目 求合作", "有项目 求合作" } };
		for (String[] pair : pairs) {
			MATCH.put(pair[0], pair[1]);
			MATCH.put(pair[1], pair[0]);
		}
	}

	private final ImServer server;
	private final HomeMethods home;
	/** Each user's notices, newest first. */
	private final Map<Long, List<Map<String, Object>>> notices = new HashMap<Long, List<Map<String, Object>>>();
	private long lastCommentId;

	NeedTrendMethods(ImServer server) {
		this.server = server;
		this.home = HomeMethods.of(server);
		server.register("need.needlistscreen", this::needList);
		server.register("need.add", this::add);
		server.register("need.needkeyword", this::keywords);
		server.register("need.needtop", call -> top(call, "1"));
		server.register("need.needtopcancel", call -> top(call, "0"));
		server.register("need.needshare", call -> share(call, "need_share", "need", trendOf((String) need(call.get("need_id")).get("trend_id"))));
		server.register("blog.share", call -> share(call, "blog_share", "blog", blog(call.get("microblog_id"))));
		server.register("trend.trend", this::trend);
		server.register("trend.good", this::good);
		server.register("trend.comment_add", this::commentAdd);
		server.register("trend.comment_del", this::commentDel);
		server.register("trend.del", this::del);
		server.register("trend.notice", this::notice);
	}

	/** need.needlistscreen: pagesize, pagenum (from 1), type_have and type_need by number. */
	private Object needList(Call call) {
		User me = call.me();
		String have = call.get("type_have") == null ? null : word(HAVE, call.getLong("type_have"));
		String need = call.get("type_need") == null ? null
				: word(NEED[(int) Math.min(call.getLong("type_have"), HAVE.length - 1)], call.getLong("type_need"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> one : home.needs()) {
			if ((have == null || have.equals(one.get("_type_have"))) && (need == null || need.equals(one.get("_type_need")))) {
				found.add(row(one, me));
			}
		}
		int size = Math.max(1, (int) call.getLong("pagesize"));
		int pagenum = Math.max(1, (int) call.getLong("pagenum"));
		int from = Math.min(found.size(), (pagenum - 1) * size);
		return Reply.ok("pagenum", pagenum, "pagesize", size, "totalsize", found.size(),
				"totalpage", (found.size() + size - 1) / size,
				"needs", found.subList(from, Math.min(found.size(), from + size)));
	}

	private static String word(String[] words, long i) {
		return i > 0 && i < words.length ? words[(int) i] : "";
	}

	/** A need as a list row reads it: with its author, its trend's likes and comments. */
	private Map<String, Object> row(Map<String, Object> need, User me) {
		Map<String, Object> row = new LinkedHashMap<String, Object>(need);
		Map<String, Object> trend = home.show(trendOf((String) need.get("trend_id")), me);
		row.put("user", trend.get("user"));
		row.put("nickname", ((Map<?, ?>) trend.get("user")).get("nickname"));
		for (String key : new String[] { "me", "is_good", "goods", "comments" }) {
			row.put(key, trend.get(key));
		}
		return row;
	}

	/** need.add: content (500 at most), tags, type_have and type_need in words, project_id (a 有项目 need's). */
	private Object add(Call call) {
		User me = call.me();
		String content = call.get("content") == null ? "" : call.get("content").trim();
		String have = call.get("type_have");
		String need = call.get("type_need");
		if (content.isEmpty() || call.get("content").length() > 500) {
			throw Reply.error(400, "请将你的需求描述控制在500字以内");
		}
		if (!known(have, need)) {
			throw Reply.error(400, "未知的需求类型");
		}
		String project = call.get("project_id");
		if ("有项目".equals(have) && (project == null || project.isEmpty())) {
			throw Reply.error(400, "请选择项目");
		}
		Map<String, Object> added = home.addNeed(me, have, need, content, call.get("tags") == null ? "" : call.get("tags"));
		if (project != null) {
			added.put("project_id", project);
		}
		List<Map<String, Object>> recommended = new ArrayList<Map<String, Object>>();
		String match = MATCH.get(have + " " + need);
		for (User user : server.users().values()) {
			if (user != me && match != null && hasNeed(user, match)) {
				recommended.add(user.toMap());
			}
		}
		return Reply.ok("data", added, "tj", recommended, "project", null);
	}

	private static boolean known(String have, String need) {
		for (int i = 1; i < HAVE.length; i++) {
			if (HAVE[i].equals(have) && java.util.Arrays.asList(NEED[i]).subList(1, NEED[i].length).contains(need)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasNeed(User user, String type) {
		for (Map<String, Object> need : home.needs()) {
			if (String.valueOf(user.id).equals(need.get("user_id"))
					&& type.equals(need.get("_type_have") + " " + need.get("_type_need"))) {
				return true;
			}
		}
		return false;
	}

	/** need.needkeyword: type_have, type_need in words; the keywords of the needs of that type, most used first. */
	private Object keywords(Call call) {
		call.me();
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> need : home.needs()) {
			if (String.valueOf(call.get("type_have")).equals(need.get("_type_have"))
					&& String.valueOf(call.get("type_need")).equals(need.get("_type_need"))) {
				for (String tag : String.valueOf(need.get("tags")).trim().split("\\s+")) {
					if (!tag.isEmpty()) {
						counts.merge(tag, 1, Integer::sum);
					}
				}
			}
		}
		List<String> tags = new ArrayList<String>(counts.keySet());
		tags.sort((a, b) -> counts.get(b) - counts.get(a));
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("tags", tags);
		return Reply.ok("data", data);
	}

	/** need.needtop / need.needtopcancel: need_id, one of mine; one need of mine is pinned at a time. */
	private Object top(Call call, String top) {
		User me = call.me();
		Map<String, Object> need = mine(need(call.get("need_id")), me);
		for (Map<String, Object> other : home.needs()) {
			if (String.valueOf(me.id).equals(other.get("user_id"))) {
				other.put("top", "0");
			}
		}
		need.put("top", top);
		return Reply.ok();
	}

	private Map<String, Object> need(String needId) {
		for (Map<String, Object> need : home.needs()) {
			if (need.get("need_id").equals(needId)) {
				return need;
			}
		}
		throw Reply.error(404, "需求不存在");
	}

	private static Map<String, Object> mine(Map<String, Object> item, User me) {
		if (!String.valueOf(me.id).equals(item.get("user_id"))) {
			throw Reply.error(403, "没有权限");
		}
		return item;
	}

	/**
	 * The shares: a trend of the sharer carrying the shared need (or microblog, as "blog", whose
	 * card reads the type's code) with its author and trend.
	 */
	@SuppressWarnings("unchecked")
	private Object share(Call call, String type, String part, Map<String, Object> trend) {
		User me = call.me();
		Map<String, Object> shared = new LinkedHashMap<String, Object>((Map<String, Object>) trend.get("blog".equals(part) ? "microblog" : part));
		shared.put("trend_id", trend.get("trend_id"));
		if (shared.containsKey("type_id")) {
			shared.put("type", shared.get("type_id"));
		}
		shared.put("userinfo", server.users().get(Long.parseLong((String) trend.get("user_id"))).toMap());
		Map<String, Object> content = new HashMap<String, Object>();
		content.put(part, shared);
		content.put("trend_content", "");
		home.addTrend(me, type, content);
		return Reply.ok("msg", "分享成功");
	}

	/** The microblog trend of that microblog_id. */
	private Map<String, Object> blog(String microblogId) {
		for (Map<String, Object> trend : home.trends()) {
			if (trend.get("microblog") instanceof Map && String.valueOf(((Map<?, ?>) trend.get("microblog")).get("microblog_id")).equals(microblogId)) {
				return trend;
			}
		}
		throw Reply.error(404, "创业说不存在");
	}

	private Map<String, Object> trendOf(String trendId) {
		for (Map<String, Object> trend : home.trends()) {
			if (trend.get("trend_id").equals(trendId)) {
				return trend;
			}
		}
		throw Reply.error(404, "动态不存在");
	}

	/** trend.trend: trend_id. */
	private Object trend(Call call) {
		return Reply.ok("trend", home.show(trendOf(call.get("trend_id")), call.me()));
	}

	/** trend.good: trend_id, type up or down. */
	@SuppressWarnings("unchecked")
	private Object good(Call call) {
		User me = call.me();
		Map<String, Object> trend = trendOf(call.get("trend_id"));
		List<Object> goods = (List<Object>) trend.get("goods");
		goods.removeIf(liker -> String.valueOf(me.id).equals(String.valueOf(((Map<?, ?>) liker).get("id"))));
		if ("up".equals(call.get("type"))) {
			goods.add(0, me.toMap());
			notify(trend, me, "trend_good", "", null);
		}
		trend.put("good_num", goods.size());
		return Reply.ok();
	}

	/** trend.comment_add: trend_id, content, trend_comment_id (the comment replied to). */
	@SuppressWarnings("unchecked")
	private Object commentAdd(Call call) {
		User me = call.me();
		Map<String, Object> trend = trendOf(call.get("trend_id"));
		String content = call.get("content") == null ? "" : call.get("content").trim();
		if (content.isEmpty()) {
			throw Reply.error(400, "请输入评论内容");
		}
		List<Object> comments = (List<Object>) trend.get("comments");
		Map<String, Object> comment = new LinkedHashMap<String, Object>();
		comment.put("trend_comment_id", String.valueOf(++lastCommentId));
		comment.put("trend_id", trend.get("trend_id"));
		comment.put("user_id", String.valueOf(me.id));
		comment.put("reply_user_id", "0");
		comment.put("nickname", me.nickname);
		comment.put("img_url", me.avatar == null ? "" : me.avatar);
		comment.put("content", content);
		comment.put("add_time", String.valueOf(System.currentTimeMillis() / 1000));
		User replied = null;
		if (call.get("trend_comment_id") != null) {
			Map<String, Object> to = comment(comments, call.get("trend_comment_id"));
			replied = server.users().get(Long.parseLong((String) to.get("user_id")));
			comment.put("reply_user_id", to.get("user_id"));
			comment.put("reply_nickname", to.get("nickname"));
		}
		comments.add(comment);
		trend.put("comment_num", comments.size());
		notify(trend, me, "trend_comment", content, replied);
		Map<String, Object> shown = new LinkedHashMap<String, Object>(comment);
		shown.put("me", 1);
		return Reply.ok("msg", "评论成功", "data", shown);
	}

	private static Map<String, Object> comment(List<Object> comments, String id) {
		for (Object comment : comments) {
			if (id.equals(((Map<?, ?>) comment).get("trend_comment_id"))) {
				return (Map<String, Object>) comment;
			}
		}
		throw Reply.error(404, "评论不存在");
	}

	/** trend.comment_del: trend_id, trend_comment_id, one of mine. */
	@SuppressWarnings("unchecked")
	private Object commentDel(Call call) {
		User me = call.me();
		Map<String, Object> trend = trendOf(call.get("trend_id"));
		List<Object> comments = (List<Object>) trend.get("comments");
		comments.remove(mine(comment(comments, call.get("trend_comment_id")), me));
		trend.put("comment_num", comments.size());
		return Reply.ok("msg", "删除成功");
	}

	/** trend.del: trend_id, one of mine; a need's trend takes its need with it. */
	private Object del(Call call) {
		User me = call.me();
		Map<String, Object> trend = mine(trendOf(call.get("trend_id")), me);
		home.trends().remove(trend);
		home.needs().removeIf(need -> trend.get("trend_id").equals(need.get("trend_id")));
		return Reply.ok("msg", "删除成功");
	}

	/** A notice to the trend's author (and to the one replied to), not to oneself. */
	private void notify(Map<String, Object> trend, User from, String type, String content, User replied) {
		List<Long> to = new ArrayList<Long>();
		to.add(Long.parseLong((String) trend.get("user_id")));
		if (replied != null && !to.contains(replied.id)) {
			to.add(replied.id);
		}
		for (long id : to) {
			if (id == from.id) {
				continue;
			}
			Map<String, Object> notice = new LinkedHashMap<String, Object>();
			notice.put("type", type);
			notice.put("user", from.toMap());
			notice.put("trend_type", trend.get("type"));
			notice.put("mix_id", trend.get("trend_id"));
			notice.put("content", content);
			if (replied != null && replied.id == id) {
				notice.put("reply_nickname", from.nickname);
			}
			notice.put("detail", "");
			notice.put("is_readed", "0");
			notices.computeIfAbsent(id, k -> new ArrayList<Map<String, Object>>()).add(0, notice);
			ChatMethods.of(server).hand(id, "notice_trend", notice);
		}
	}

	/** trend.notice: pagesize, pagenum (from 1); my notices, newest first. */
	private Object notice(Call call) {
		List<Map<String, Object>> mine = notices.getOrDefault(call.me().id, new ArrayList<Map<String, Object>>());
		int size = Math.max(1, (int) call.getLong("pagesize"));
		int pagenum = Math.max(1, (int) call.getLong("pagenum"));
		int from = Math.min(mine.size(), (pagenum - 1) * size);
		return Reply.ok("pagenum", pagenum, "totalpage", (mine.size() + size - 1) / size,
				"notices", mine.subList(from, Math.min(mine.size(), from + size)));
	}
}
