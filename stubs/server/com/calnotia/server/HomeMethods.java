// Stand-in for the IM app's own HTTP JSON server (which can't be had here): the home screen's
// methods — the feed of trends (trend.trends), find partners (user.user_list, user.search), the
// update check (common.version)
// and leaving the app (user.app_leave) — with the trends, needs and released versions the
// replacement holds for them. The top need types (need.needListTop) are AccountMethods'.
package com.calnotia.server;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class HomeMethods {
	private static final int SEARCH_PAGE = 20;
	/** Weak both ways, so a stopped replacement is let go: its methods hold its HomeMethods. */
	private static final Map<ImServer, WeakReference<HomeMethods>> ALL = new WeakHashMap<ImServer, WeakReference<HomeMethods>>();

	private final ImServer server;
	/** Newest first. */
	final List<Map<String, Object>> trends = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> needs = new ArrayList<Map<String, Object>>();
	private final Map<Long, Long> leftAt = new HashMap<Long, Long>();
	private long lastTrendId;
	private long lastNeedId;
	private int version;
	private String link = "";

	HomeMethods(ImServer server) {
		this.server = server;
		synchronized (ALL) {
			ALL.put(server, new WeakReference<HomeMethods>(this));
		}
		server.register("trend.trends", this::trends);
		server.register("user.user_list", this::userList);
		server.register("user.search", this::search);
		server.register("common.version", this::version);
		server.register("user.app_leave", this::appLeave);
	}

	/** The home methods of this replacement. */
	public static HomeMethods of(ImServer server) {
		synchronized (ALL) {
			return ALL.get(server).get();
		}
	}

	/** A new trend of the user, newest in the feed; content holds its type's part (e.g. "microblog" or "need"). */
	public Map<String, Object> addTrend(User user, String type, Map<String, Object> content) {
		synchronized (server) {
			Map<String, Object> trend = new LinkedHashMap<String, Object>(content);
			trend.put("trend_id", String.valueOf(++lastTrendId));
			trend.put("user_id", String.valueOf(user.id));
			trend.put("type", type);
			trend.put("add_time", String.valueOf(System.currentTimeMillis() / 1000));
			trend.put("good_num", 0);
			trend.put("comment_num", 0);
			trend.put("goods", new ArrayList<Object>());
			trend.put("comments", new ArrayList<Object>());
			trends.add(0, trend);
			return trend;
		}
	}

	/** A new need of the user (its type in words, as need.add sends it), with its trend in the feed. */
	public Map<String, Object> addNeed(User user, String typeHave, String typeNeed, String content, String tags) {
		synchronized (server) {
			Map<String, Object> need = new LinkedHashMap<String, Object>();
			need.put("need_id", String.valueOf(++lastNeedId));
			need.put("user_id", String.valueOf(user.id));
			need.put("content", content);
			need.put("tags", tags);
			need.put("_type_have", typeHave);
			need.put("_type_need", typeNeed);
			need.put("add_time", String.valueOf(System.currentTimeMillis() / 1000));
			needs.add(0, need);
			Map<String, Object> part = new HashMap<String, Object>();
			part.put("need", need);
			need.put("trend_id", addTrend(user, "need_add", part).get("trend_id"));
			return need;
		}
	}

	/** Publishes a version of the app: common.version offers it, with the address the replacement serves the package at. */
	public void release(int versionCode, byte[] apk) {
		synchronized (server) {
			version = versionCode;
			link = server.savePicture(apk);
		}
	}

	/** The trends, newest first (NeedTrendMethods changes them). */
	public List<Map<String, Object>> trends() {
		return trends;
	}

	/** The needs, newest first. */
	public List<Map<String, Object>> needs() {
		return needs;
	}

	/** When the user last left the app (user.app_leave), in ms, or null. */
	public Long leftAt(long userId) {
		synchronized (server) {
			return leftAt.get(userId);
		}
	}

	/** trend.trends: pagesize, end_id (the last trend id shown, 0 for the newest), type (need, user, project, microblog). */
	private Object trends(Call call) {
		User me = call.me();
		String type = call.get("type") == null ? "" : call.get("type");
		long endId = call.getLong("end_id");
		int size = (int) call.getLong("pagesize");
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		boolean more = false;
		for (Map<String, Object> trend : trends) {
			if ((endId > 0 && Long.parseLong((String) trend.get("trend_id")) >= endId)
					|| !(type.isEmpty() || type.equals(kind((String) trend.get("type"))))) {
				continue;
			}
			if (page.size() == size) {
				more = true;
				break;
			}
			page.add(show(trend, me));
		}
		long next = more ? Long.parseLong((String) page.get(page.size() - 1).get("trend_id")) : 0;
		return Reply.ok("trends", page, "end_id", next, "type", type);
	}

	/** The feed filter a trend type falls under. */
	private static String kind(String type) {
		if (type.contains("need")) {
			return "need";
		}
		if (type.startsWith("project")) {
			return "project";
		}
		if (type.contains("blog")) {
			return "microblog";
		}
		return type.startsWith("friend") || type.startsWith("tag") ? "user" : "";
	}

	/** A trend as the app reads it: with its author, whether it is mine and whether I like it. */
	Map<String, Object> show(Map<String, Object> trend, User me) {
		Map<String, Object> shown = new LinkedHashMap<String, Object>(trend);
		User author = server.users().get(Long.parseLong((String) trend.get("user_id")));
		shown.put("user", author.toMap());
		shown.put("me", author == me ? 1 : 0);
		int good = 0;
		for (Object liker : (List<?>) trend.get("goods")) {
			if (liker instanceof Map && String.valueOf(me.id).equals(String.valueOf(((Map<?, ?>) liker).get("id")))) {
				good = 1;
			}
		}
		shown.put("is_good", good);
		return shown;
	}

	/** user.user_list: pagenum (from 1), pagesize and the filters sheng, orientation, domain, phase, need, need_have, need_need. */
	private Object userList(Call call) {
		User me = call.me();
		List<Map<String, Object>> found = find(call, me, "sheng", "orientation", "domain", "phase");
		int size = Math.max(1, (int) call.getLong("pagesize"));
		int pagenum = Math.max(1, (int) call.getLong("pagenum"));
		int from = Math.min(found.size(), (pagenum - 1) * size);
		return Reply.ok("pagenum", pagenum, "pagesize", size, "totalsize", found.size(),
				"totalpage", (found.size() + size - 1) / size,
				"data", found.subList(from, Math.min(found.size(), from + size)));
	}

	/** user.search: keyword in the nickname, next_uid (how many were given before), the filters under the profile's names. */
	private Object search(Call call) {
		User me = call.me();
		List<Map<String, Object>> found = find(call, me, "sheng", "startup_orientation", "startup_domain", "startup_phases");
		int from = (int) Math.min(found.size(), call.getLong("next_uid"));
		int to = Math.min(found.size(), from + SEARCH_PAGE);
		return Reply.ok("users", found.subList(from, to), "next_uid", to < found.size() ? to : 0);
	}

	/** The others matching the keyword (if sent) and the filters: province, orientation, domain, phase and need. */
	private List<Map<String, Object>> find(Call call, User me, String province, String orientation, String domain,
			String phase) {
		String keyword = call.get("keyword");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (User user : server.users().values()) {
			if (user == me || user.nickname == null || user.nickname.isEmpty()
					|| (keyword != null && !user.nickname.toLowerCase().contains(keyword.trim().toLowerCase()))
					|| !same(call.getLong(province), user.profile.get("sheng"))
					|| !same(call.getLong(orientation), user.profile.get("startup_orientation"))
					|| !same(call.getLong(phase), user.profile.get("startup_phases"))
					|| (call.getLong(domain) > 0 && !Arrays.asList(String.valueOf(user.profile.get("startup_domain"))
							.split(",")).contains(String.valueOf(call.getLong(domain))))) {
				continue;
			}
			List<Map<String, Object>> userNeeds = needsOf(user, call.get("need_have"), call.get("need_need"));
			if ("1".equals(call.get("need")) && userNeeds.isEmpty()) {
				continue;
			}
			Map<String, Object> row = user.toMap();
			row.put("needs", userNeeds);
			row.put("follow_state", me.friends.contains(user.id) ? 2 : 1);
			found.add(row);
		}
		return found;
	}

	/** A filter value of 0 (not sent, or "全部") lets every value pass. */
	private static boolean same(long wanted, Object value) {
		if (wanted == 0) {
			return true;
		}
		try {
			return value != null && Double.parseDouble(String.valueOf(value)) == wanted;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The user's needs, newest first, of the given type when one is given. */
	List<Map<String, Object>> needsOf(User user, String typeHave, String typeNeed) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> need : needs) {
			if (String.valueOf(user.id).equals(need.get("user_id"))
					&& (typeHave == null || typeHave.equals(need.get("_type_have")))
					&& (typeNeed == null || typeNeed.equals(need.get("_type_need")))) {
				list.add(need);
			}
		}
		return list;
	}

	/** common.version: the newest version published (v, 0 before any) and where its package is (link). */
	private Object version(Call call) {
		return Reply.ok("v", version, "link", link);
	}

	/** user.app_leave: the signed-in user leaves the app. */
	private Object appLeave(Call call) {
		leftAt.put(call.me().id, System.currentTimeMillis());
		return Reply.ok();
	}
}
