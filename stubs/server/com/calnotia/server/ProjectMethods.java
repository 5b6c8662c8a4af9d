// Stand-in for the IM app's own HTTP JSON server (which can't be had here): the project methods —
// the project market and its search (project.plist), creating and editing one (project.psave), a project's page (project.detail), its
// milestones (project.mark_list, project.mark_save), followers (project.project_follows) and a
// person's projects and those they follow (project.user, project.user_follows), the business canvas (project.project_huabu_save) and
// sharing one into the feed (project.share) —
// with the projects the replacement holds. A project's discussion and its milestones are trends
// of HomeMethods' feed (addTrend), so likes and comments on them reach the same trend.
package com.calnotia.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ProjectMethods {
	private static final String[] CANVAS = {"xqtd", "yfxf", "jzdw", "jjfa", "gjzb", "qd", "cbfx", "srly", "mkys"};
	private static final String[] SAVED = {"title", "domain", "tags", "sheng", "shi", "summary", "status", "start_time", "scale", "investment", "web_link"};
	/** The names of the ids the create form offers (ProjectCreateActivity's lists). */
	private static final String[] STATUS = {"", "", "原型构建阶段", "beta测试阶段", "已运营", "已盈利"};
	private static final String[] SCALE = {"", "少于5人", "5-10人", "11-50人", "51-150人", "151-500人", "500人以上"};
	private static final String[] INVESTMENT = {"", "未融资", "天使轮", "A轮", "B轮", "被收购", "C轮及以上"};
	private static final String[] MARK_TYPES = {"", "团队", "产品", "运营数据", "媒体报道", "投资", "其它"};
	/** Weak both ways, so a stopped replacement is let go. */
	private static final Map<ImServer, WeakReference<ProjectMethods>> ALL = new WeakHashMap<ImServer, WeakReference<ProjectMethods>>();

	private final ImServer server;
	/** Newest first. */
	private final List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();
	/** Per project id: its milestones (their trends), newest first, and its followers. */
	private final Map<String, List<Map<String, Object>>> marks = new LinkedHashMap<String, List<Map<String, Object>>>();
	private final Map<String, Set<Long>> follows = new LinkedHashMap<String, Set<Long>>();
	private long lastProjectId;

	ProjectMethods(ImServer server) {
		this.server = server;
		synchronized (ALL) {
			ALL.put(server, new WeakReference<ProjectMethods>(this));
		}
		server.register("project.plist", this::plist);
		server.register("project.detail", this::detail);
		server.register("project.mark_list", this::markList);
		server.register("project.mark_save", this::markSave);
		server.register("project.project_follows", this::projectFollows);
		server.register("project.user", this::userProjects);
		server.register("project.user_follows", this::userFollows);
		server.register("project.project_huabu_save", this::canvasSave);
		server.register("project.psave", this::save);
		server.register("project.share", this::share);
	}

	/** The project methods of this replacement. */
	public static ProjectMethods of(ImServer server) {
		synchronized (ALL) {
			return ALL.get(server).get();
		}
	}

	/**
	 * A new project of the user with the fields project.psave takes (title, domain, sheng, ...) and
	 * their display texts under "_"-keys; approved (isallow 1) unless the fields say otherwise; its
	 * summary also as content, start_time the time it was made when not given. Its discussion is a
	 * new project_create trend; its group is a new chat (ChatMethods.projectGroup).
	 */
	public Map<String, Object> addProject(User user, Map<String, Object> fields) {
		synchronized (server) {
			Map<String, Object> project = new LinkedHashMap<String, Object>();
			project.put("isallow", 1);
			project.putAll(fields);
			String id = String.valueOf(++lastProjectId);
			project.put("project_id", id);
			project.put("user_id", String.valueOf(user.id));
			project.put("add_time", String.valueOf(System.currentTimeMillis() / 1000));
			project.putIfAbsent("start_time", project.get("add_time"));
			project.put("content", project.get("summary"));
			Map<String, Object> part = new LinkedHashMap<String, Object>();
			part.put("project", project);
			project.put("trend_id", HomeMethods.of(server).addTrend(user, "project_create", part).get("trend_id"));
			projects.add(0, project);
			marks.put(id, new ArrayList<Map<String, Object>>());
			follows.put(id, new LinkedHashSet<Long>());
			ChatMethods.of(server).projectGroup(user, id, (String) project.get("title"));
			return project;
		}
	}

	/** The user follows the project (the app has no call for it: it comes from outside the app's tree). */
	public void follow(String projectId, User user) {
		synchronized (server) {
			follows.get(projectId).add(user.id);
		}
	}

	/**
	 * A new milestone of the project by the user: type 1-6, date in seconds; a project_mark trend,
	 * whose project part (id, title, logo, owner) carries the milestone's text and author as the feed reads them.
	 */
	public Map<String, Object> addMark(User user, String projectId, int type, long date, String content) {
		synchronized (server) {
			Map<String, Object> project = project(projectId);
			Map<String, Object> shown = new LinkedHashMap<String, Object>();
			for (String key : new String[] {"project_id", "title", "logo", "user_id", "isallow"}) {
				shown.put(key, project.get(key));
			}
			shown.put("content", content);
			shown.put("nickname", user.nickname);
			Map<String, Object> part = new LinkedHashMap<String, Object>();
			part.put("project", shown);
			part.put("project_id", projectId);
			part.put("mark_type", String.valueOf(type));
			part.put("_mark_type", MARK_TYPES[type]);
			part.put("_mark_date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(date * 1000)));
			part.put("content", content);
			part.put("nickname", user.nickname);
			Map<String, Object> mark = HomeMethods.of(server).addTrend(user, "project_mark", part);
			marks.get(projectId).add(0, mark);
			return mark;
		}
	}

	/** The project, or a 404 reply. */
	private Map<String, Object> project(String id) {
		for (Map<String, Object> project : projects) {
			if (project.get("project_id").equals(id)) {
				return project;
			}
		}
		throw Reply.error(404, "项目不存在");
	}

	/** The publisher of the project the user may see (need.need_list's project needs are theirs). */
	User owner(String id, User me) {
		return server.users().get(Long.parseLong((String) visible(id, me).get("user_id")));
	}

	/** The project if the user published it, or a 403 reply. */
	private Map<String, Object> owned(String id, User me) {
		Map<String, Object> project = project(id);
		if (!String.valueOf(me.id).equals(project.get("user_id"))) {
			throw Reply.error(403, "只有项目发布者可以修改");
		}
		return project;
	}

	/** An unapproved project is shown to its owner only. */
	private Map<String, Object> visible(String id, User me) {
		Map<String, Object> project = project(id);
		if (!"1".equals(String.valueOf(project.get("isallow"))) && !String.valueOf(me.id).equals(project.get("user_id"))) {
			throw Reply.error(403, "项目审核中");
		}
		return project;
	}

	/**
	 * project.plist: pagesize, pagenum (from 1), keyword, the filters sheng, domain, need (1: with
	 * needs) and need_need (their type, 全部 any), and orderby (0 活跃: the newest trend of the project,
	 * its milestones and needs first; 1 最新发布, when absent too: newest first; 2 最热: most followers,
	 * likes and comments of its discussion first). Each project with its needs, newest first.
	 */
	private Object plist(Call call) {
		User me = call.me();
		String keyword = call.get("keyword");
		String type = call.get("need_need");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> project : projects) {
			List<Map<String, Object>> needs = needsOf((String) project.get("project_id"));
			if (!"1".equals(String.valueOf(project.get("isallow")))
					|| (keyword != null && !String.valueOf(project.get("title")).contains(keyword.trim()))
					|| (call.getLong("sheng") > 0 && !String.valueOf(call.getLong("sheng")).equals(String.valueOf(project.get("sheng"))))
					|| (call.getLong("domain") > 0 && !String.valueOf(call.getLong("domain")).equals(String.valueOf(project.get("domain"))))
					|| ("1".equals(call.get("need")) && needs.stream().noneMatch(need -> type == null || "全部".equals(type)
							|| type.equals(need.get("_type_need"))))) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>(project);
			row.put("needs", needs);
			found.add(row);
		}
		long order = call.get("orderby") == null ? 1 : call.getLong("orderby");
		if (order == 0) {
			found.sort(Comparator.comparingLong(this::lastTrend).reversed());
		} else if (order == 2) {
			found.sort(Comparator.comparingInt(this::heat).reversed());
		}
		int size = Math.max(1, (int) call.getLong("pagesize"));
		int pagenum = Math.max(1, (int) call.getLong("pagenum"));
		int from = Math.min(found.size(), (pagenum - 1) * size);
		return Reply.ok("projects", found.subList(from, Math.min(found.size(), from + size)), "pagenum", pagenum,
				"totalpage", (found.size() + size - 1) / size);
	}

	/** The project's needs (need.add's with its project_id), newest first. */
	private List<Map<String, Object>> needsOf(String id) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> need : HomeMethods.of(server).needs()) {
			if (id.equals(need.get("project_id"))) {
				list.add(need);
			}
		}
		return list;
	}

	/** The id of the newest trend of the project: its discussion, its milestones (one deleted by trend.del gone) and its needs. */
	private long lastTrend(Map<String, Object> project) {
		long last = Long.parseLong((String) project.get("trend_id"));
		List<Map<String, Object>> trends = new ArrayList<Map<String, Object>>(marksOf(project.get("project_id")));
		trends.addAll(needsOf((String) project.get("project_id")));
		for (Map<String, Object> trend : trends) {
			last = Math.max(last, Long.parseLong(String.valueOf(trend.get("trend_id"))));
		}
		return last;
	}

	/** The project's milestones, newest first (one deleted by trend.del gone). */
	private List<Map<String, Object>> marksOf(Object projectId) {
		List<Map<String, Object>> list = marks.get(projectId);
		list.retainAll(HomeMethods.of(server).trends());
		return list;
	}

	/** The project's followers with the likes and comments of its discussion. */
	private int heat(Map<String, Object> project) {
		int heat = follows.get(project.get("project_id")).size();
		for (Map<String, Object> trend : HomeMethods.of(server).trends()) {
			if (trend.get("trend_id").equals(project.get("trend_id"))) {
				heat += ((List<?>) trend.get("goods")).size() + ((List<?>) trend.get("comments")).size();
			}
		}
		return heat;
	}

	/** project.detail: project_id; the project and its publisher, with their skill tags' names (tags). */
	private Object detail(Call call) {
		Map<String, Object> project = visible(call.get("project_id"), call.me());
		User owner = server.users().get(Long.parseLong((String) project.get("user_id")));
		Map<String, Object> user = owner.toMap();
		user.put("tags", ProfileMethods.of(server).tagNames(owner));
		return Reply.ok("project", project, "user", user);
	}

	/** project.mark_list: project_id; its milestones, newest first, each with the project's title and logo (one deleted by trend.del gone). */
	private Object markList(Call call) {
		User me = call.me();
		Map<String, Object> project = visible(call.get("project_id"), me);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> trend : marksOf(project.get("project_id"))) {
			Map<String, Object> mark = new LinkedHashMap<String, Object>(trend);
			mark.put("title", project.get("title"));
			mark.put("logo", project.get("logo"));
			mark.put("isallow", project.get("isallow"));
			mark.put("me", String.valueOf(me.id).equals(trend.get("user_id")) ? 1 : 0);
			int good = 0;
			for (Object liker : (List<?>) trend.get("goods")) {
				if (liker instanceof Map && String.valueOf(me.id).equals(String.valueOf(((Map<?, ?>) liker).get("id")))) {
					good = 1;
				}
			}
			mark.put("is_good", good);
			list.add(mark);
		}
		return Reply.ok("marks", list);
	}

	/** project.mark_save: project_id, mark_date (seconds), mark_type (1-6), content; the owner only. */
	private Object markSave(Call call) {
		User me = call.me();
		Map<String, Object> project = owned(call.get("project_id"), me);
		int type = (int) call.getLong("mark_type");
		if (type < 1 || type >= MARK_TYPES.length || call.get("content") == null || call.get("content").trim().isEmpty()) {
			throw Reply.error(400, "请填写里程碑");
		}
		addMark(me, (String) project.get("project_id"), type, call.getLong("mark_date"), call.get("content"));
		return Reply.ok();
	}

	/** project.project_follows: project_id; the people following it. */
	private Object projectFollows(Call call) {
		User me = call.me();
		Map<String, Object> project = visible(call.get("project_id"), me);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Long id : follows.get(project.get("project_id"))) {
			Map<String, Object> row = server.users().get(id).toMap();
			row.put("follow_state", me.friends.contains(id) ? 2 : 1);
			list.add(row);
		}
		return Reply.ok("follows", list);
	}

	/**
	 * project.user: user_id (me if absent), pagesize (10 if absent), end_id (the last project id
	 * shown, 0 for the newest); a person's projects, newest first, with the next end_id (0: no more).
	 * Others see only the approved ones.
	 */
	private Object userProjects(Call call) {
		User me = call.me();
		long userId = call.get("user_id") == null ? me.id : call.getLong("user_id");
		long endId = call.getLong("end_id");
		int size = call.get("pagesize") == null ? 10 : Math.max(1, (int) call.getLong("pagesize"));
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		boolean more = false;
		for (Map<String, Object> project : projects) {
			if (!String.valueOf(userId).equals(project.get("user_id"))
					|| (endId > 0 && Long.parseLong((String) project.get("project_id")) >= endId)
					|| (userId != me.id && !"1".equals(String.valueOf(project.get("isallow"))))) {
				continue;
			}
			if (page.size() == size) {
				more = true;
				break;
			}
			page.add(project);
		}
		return Reply.ok("projects", page, "end_id", more ? Long.parseLong((String) page.get(page.size() - 1).get("project_id")) : 0,
				"totalsize", countOf(userId, me));
	}

	/** How many projects of the user I may see (user.profile2's project_num). */
	long countOf(long userId, User me) {
		return projects.stream().filter(project -> String.valueOf(userId).equals(project.get("user_id"))
				&& (userId == me.id || "1".equals(String.valueOf(project.get("isallow"))))).count();
	}

	/** project.user_follows: user_id, pagesize; the projects the user follows that I may see, newest first, and their count. */
	private Object userFollows(Call call) {
		User me = call.me();
		long userId = call.get("user_id") == null ? me.id : call.getLong("user_id");
		int size = call.get("pagesize") == null ? 10 : Math.max(1, (int) call.getLong("pagesize"));
		List<Map<String, Object>> followed = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> project : projects) {
			if (follows.get(project.get("project_id")).contains(userId)
					&& ("1".equals(String.valueOf(project.get("isallow"))) || String.valueOf(me.id).equals(project.get("user_id")))) {
				followed.add(project);
			}
		}
		return Reply.ok("projects", followed.subList(0, Math.min(size, followed.size())), "totalsize", followed.size());
	}

	/** project.project_huabu_save: project_id and the canvas parts sent (a part not sent stays); the owner only. */
	private Object canvasSave(Call call) {
		Map<String, Object> project = owned(call.get("project_id"), call.me());
		for (String part : CANVAS) {
			if (call.get(part) != null) {
				project.put(part, call.get(part));
			}
		}
		return Reply.ok();
	}

	/**
	 * project.psave (multipart): logo (a file; required for a new project), title, domain, tags,
	 * sheng, shi, summary (all required), status, start_time, scale, investment, web_link; with
	 * project_id the owner's project is edited. The names shown for the ids are those of the lists
	 * the app ships (src/main/assets) and of the form's own lists.
	 */
	private Object save(Call call) {
		User me = call.me();
		for (String required : new String[] {"title", "domain", "tags", "sheng", "shi", "summary"}) {
			if (call.get(required) == null || call.get(required).trim().isEmpty()) {
				throw Reply.error(400, "请填写完整的项目信息");
			}
		}
		Map<String, Object> project = call.get("project_id") == null ? null : owned(call.get("project_id"), me);
		if (project == null && call.file("logo") == null) {
			throw Reply.error(400, "项目logo不能为空");
		}
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (String key : SAVED) {
			if (call.get(key) != null) {
				fields.put(key, call.get(key));
			}
		}
		if (call.file("logo") != null) {
			fields.put("logo", server.savePicture(call.file("logo")));
		}
		fields.put("_sheng", name(asset("province.json"), call.get("sheng")));
		JsonElement cities = asset("city.json");
		fields.put("_shi", name(cities.isJsonObject() ? cities.getAsJsonObject().get(call.get("sheng")) : null, call.get("shi")));
		JsonElement config = asset("config.json");
		fields.put("_domain", name(config.isJsonObject() ? config.getAsJsonObject().getAsJsonObject("data").get("domain") : null, call.get("domain")));
		fields.put("_status", label(STATUS, call.get("status")));
		fields.put("_scale", label(SCALE, call.get("scale")));
		fields.put("_investment", label(INVESTMENT, call.get("investment")));
		if (project == null) {
			project = addProject(me, fields);
		} else {
			project.putAll(fields);
			project.put("content", project.get("summary"));
		}
		return Reply.ok("project_id", project.get("project_id"));
	}

	/** One of the lists the app ships, read from its assets (null when not found). */
	static JsonElement asset(String file) {
		try {
			return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/main/assets", file)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return JsonNull.INSTANCE;
		}
	}

	/** The name of the id in a list of {id, name} or {k, v}, or "". */
	static String name(JsonElement list, String id) {
		if (list != null && list.isJsonArray()) {
			for (JsonElement item : list.getAsJsonArray()) {
				JsonObject entry = item.getAsJsonObject();
				JsonElement key = entry.has("id") ? entry.get("id") : entry.get("k");
				if (key.getAsString().equals(id)) {
					return (entry.has("name") ? entry.get("name") : entry.get("v")).getAsString();
				}
			}
		}
		return "";
	}

	private static String label(String[] names, String id) {
		try {
			return names[Integer.parseInt(id)];
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** project.share: project_id; the project goes into the user's feed as a project_share trend. */
	private Object share(Call call) {
		User me = call.me();
		Map<String, Object> part = new LinkedHashMap<String, Object>();
		part.put("project", visible(call.get("project_id"), me));
		HomeMethods.of(server).addTrend(me, "project_share", part);
		return Reply.ok("msg", "分享成功");
	}
}
