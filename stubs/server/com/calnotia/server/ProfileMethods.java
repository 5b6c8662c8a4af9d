// Stand-in for the IM app's own HTTP JSON server (which can't be had here): a person's page and
// what it shows — the profile with its counts, visitors and mutual friends (user.profile2), the
// needs (need.need_list, need.WhoNeedRespond) and posts (blog.user, blog.blog_respond) tabs, my visitors (user.visiters), and acting on a
// person: deleting a friend from the page (user.friend_delete, friends' domain, kept minimal here), skill tags (user.show_tags, user.add_tag, user.good_tag, user.hold_tags), blacklist (user.addBlackList, user.removeBlackList) and report (user.jubao);
// my profile form (user.save_profile2, phone.verify_mobile, user.userinfo); credit and verification
// (user.realname, user.verify_mail with the link its mail carries, phone.authcode2,
// phone.user_mobile_verify, user.update_realname); posting to my blog (blog.add). The needs
// and posts are HomeMethods'; the tags, visits, blacklists, reports, verification mails and
// real-name requests are kept here, the profile fields in the User.
package com.calnotia.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileMethods {
	/** Weak both ways, so a stopped replacement is let go: its methods hold its ProfileMethods. */
	private static final Map<ImServer, WeakReference<ProfileMethods>> ALL = new WeakHashMap<ImServer, WeakReference<ProfileMethods>>();
	private final ImServer server;
	/** The verification mails sent: address → the link in the last one; code → user id. */
	private final Map<String, String> mails = new HashMap<String, String>();
	private final Map<String, Long> mailCodes = new HashMap<String, Long>();
	/** user id → their real-name request: status (1 under review, 2 refused), reason, passport, card, name_explain. */
	private final Random random = new Random();
	private final Map<Long, Map<String, Object>> realNames = new HashMap<Long, Map<String, Object>>();
	private long lastBlogId;
	/** A post's text, 300 characters at most, and its types (EditMicroblogActivity's 创业笔记, 创业困惑, 创业心得, 其他). */
	private static final int BLOG_LENGTH = 300;
	private static final List<String> BLOG_TYPES = Arrays.asList("1", "2", "4", "5");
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
	/** The profile form's fields, kept as sent. */
	private static final String[] PROFILE_FIELDS = {"startup_phases", "startup_orientation", "startup_domain", "gender", "age_range",
			"sheng", "shi", "introduction", "income", "business_will", "time_invested", "family_attitude", "business_exp", "funding"};
	/** The fields whose names come from the form's own lists (res/values/arrays.xml, build_bg_*). */
	private static final String[] BACKGROUND = {"income", "business_will", "time_invested", "family_attitude", "business_exp", "funding"};

	ProfileMethods(ImServer server) {
		this.server = server;
		server.register("user.profile2", this::profile);
		server.register("need.need_list", this::needList);
		server.register("blog.user", this::blogs);
		server.register("need.WhoNeedRespond", this::respondedNeeds);
		server.register("blog.blog_respond", this::respondedBlogs);
		server.register("user.visiters", this::visitors);
		server.register("user.show_tags", this::showTags);
		server.register("user.add_tag", this::addTag);
		server.register("user.good_tag", this::goodTag);
		server.register("user.hold_tags", this::holdTags);
		server.register("user.addBlackList", call -> black(call, true));
		server.register("user.removeBlackList", call -> black(call, false));
		server.register("user.jubao", this::report);
		server.register("user.friend_delete", this::friendDelete);
		server.register("user.save_profile2", this::saveProfile);
		server.register("phone.verify_mobile", this::verifyMobile);
		server.register("user.userinfo", this::userInfo);
		server.register("user.realname", this::realName);
		server.register("user.verify_mail", this::verifyMail);
		server.register("mail_verify", this::mailLink);
		server.register("phone.authcode2", this::authCode2);
		server.register("phone.user_mobile_verify", this::mobileVerify);
		server.register("user.update_realname", this::updateRealName);
		server.register("blog.add", this::blogAdd);
		synchronized (ALL) {
			ALL.put(server, new WeakReference<ProfileMethods>(this));
		}
	}

	public static ProfileMethods of(ImServer server) {
		synchronized (ALL) {
			return ALL.get(server).get();
		}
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
		data.put("project_num", ProjectMethods.of(server).countOf(user.id, me));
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
					list.add(blogRow(trend, user, me));
				}
			}
		}
		return list;
	}

	/** A post's trend as the app's BlogItem reads it (the post's fields with its trend's). */
	private static Map<String, Object> blogRow(Map<String, Object> trend, User user, User me) {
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
		return row;
	}

	/** Whether the user commented on (responded to) the trend. */
	private static boolean commented(Map<String, Object> trend, User user) {
		for (Object comment : (List<?>) trend.get("comments")) {
			if (String.valueOf(user.id).equals(((Map<?, ?>) comment).get("user_id"))) {
				return true;
			}
		}
		return false;
	}

	/** need.WhoNeedRespond: user_id; the needs the user responded to, newest first, each with its publisher. */
	private Object respondedNeeds(Call call) {
		User user = user(call);
		HomeMethods home = HomeMethods.of(server);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			for (Map<String, Object> need : home.needs) {
				for (Map<String, Object> trend : home.trends) {
					if (trend.get("trend_id").equals(need.get("trend_id")) && commented(trend, user)) {
						Map<String, Object> row = new LinkedHashMap<String, Object>(need);
						social(row, trend, call.me());
						row.put("user", server.users().get(Long.parseLong((String) need.get("user_id"))).toMap());
						list.add(row);
					}
				}
			}
		}
		return Reply.ok("needs", list, "pagenum", 1, "totalpage", 1, "totalsize", list.size());
	}

	/** blog.blog_respond: user_id; the posts the user commented on, newest first. */
	private Object respondedBlogs(Call call) {
		User user = user(call);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			for (Map<String, Object> trend : HomeMethods.of(server).trends) {
				if ("microblog".equals(trend.get("type")) && commented(trend, user)) {
					list.add(blogRow(trend, server.users().get(Long.parseLong((String) trend.get("user_id"))), call.me()));
				}
			}
		}
		return Reply.ok("blog", list, "pagenum", 1, "totalpage", 1, "totalsize", list.size());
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
		return Reply.ok("data", page, "totalsize", all.size(), "end_id", more ? Long.parseLong((String) page.get(size - 1).get("trend_id")) : 0);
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

	/** The names of the user's tags, newest first, joined by spaces (project.detail's publisher). */
	String tagNames(User user) {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> tag : tagsOf(user, user)) {
			names.add((String) tag.get("name"));
		}
		return String.join(" ", names);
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

	/**
	 * user.save_profile2: the profile form (whichcase register or setting): startup_phases,
	 * startup_orientation, startup_domain (ids joined by commas), age_range, sheng, introduction
	 * (all required), gender, shi, mobile, email, nickname, img_url (a file), work_experience and
	 * education (JSON lists) and the start-up background; each id kept with its name under "_" + key,
	 * from the lists the app ships.
	 */
	private Object saveProfile(Call call) {
		User me = call.me();
		for (String required : new String[] {"startup_phases", "startup_orientation", "startup_domain", "age_range", "sheng", "introduction"}) {
			if (call.get(required) == null || call.get(required).trim().isEmpty()) {
				throw Reply.error(400, "请完善个人资料");
			}
		}
		String mobile = call.get("mobile");
		if (mobile != null && !mobile.isEmpty() && !mobile.equals(me.phone)) {
			if (server.byPhone(mobile) != null) {
				throw Reply.error(400, "该手机号已注册");
			}
			me.phone = mobile;
			me.profile.put("mobile_verify", 0);
		}
		if (call.get("email") != null && !call.get("email").isEmpty() && !call.get("email").equals(me.profile.get("email"))) {
			me.profile.put("email", call.get("email"));
			me.profile.put("email_verify", 0);
		}
		if (call.get("nickname") != null && !call.get("nickname").trim().isEmpty()) {
			me.nickname = call.get("nickname").trim();
		}
		if (call.file("img_url") != null) {
			me.avatar = server.savePicture(call.file("img_url"));
		}
		for (String key : PROFILE_FIELDS) {
			if (call.get(key) != null) {
				me.profile.put(key, call.get(key));
			}
		}
		for (String key : new String[] {"work_experience", "education"}) {
			if (call.get(key) != null) {
				me.profile.put(key, new Gson().fromJson(call.get(key), List.class));
			}
		}
		JsonObject config = ProjectMethods.asset("config.json").getAsJsonObject().getAsJsonObject("data");
		me.profile.put("_startup_phases", ProjectMethods.name(config.get("phases"), call.get("startup_phases")));
		me.profile.put("_startup_orientation", ProjectMethods.name(config.get("orientation"), call.get("startup_orientation")));
		me.profile.put("_age_range", ProjectMethods.name(config.get("age_range"), call.get("age_range")));
		List<String> domains = new ArrayList<String>();
		for (String id : call.get("startup_domain").split(",")) {
			domains.add(ProjectMethods.name(config.get("domain"), id.trim()));
		}
		me.profile.put("_startup_domain", domains);
		me.profile.put("_sheng", ProjectMethods.name(ProjectMethods.asset("province.json"), call.get("sheng")));
		JsonElement cities = ProjectMethods.asset("city.json");
		me.profile.put("_shi", ProjectMethods.name(cities.getAsJsonObject().get(call.get("sheng")), call.get("shi")));
		me.profile.put("_gender", "1".equals(me.profile.get("gender")) ? "男" : "女");
		for (String key : BACKGROUND) {
			if (call.get(key) != null) {
				me.profile.put("_" + key, arrayItem("build_bg_" + key, call.get(key)));
			}
		}
		me.profile.put("profile_completion", 1);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("auth", call.auth());
		data.put("user", me.toMap());
		data.put("img_url", me.avatar == null ? "" : me.avatar);
		return Reply.ok("data", data);
	}

	/** The name of a 1-based id in one of the app's string arrays (src/main/res/values/arrays.xml), or "". */
	private static String arrayItem(String array, String id) {
		try {
			String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
			Matcher list = Pattern.compile("<string-array name=\"" + array + "\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
			Matcher item = Pattern.compile("<item>(.*?)</item>").matcher(list.find() ? list.group(1) : "");
			for (int i = 1; item.find(); i++) {
				if (String.valueOf(i).equals(id)) {
					return item.group(1);
				}
			}
		} catch (IOException e) {
			// no lists, no names
		}
		return "";
	}

	/** phone.verify_mobile: mobile; refused when another account has the number. */
	private Object verifyMobile(Call call) {
		User me = call.me();
		User owner = server.byPhone(call.get("mobile"));
		if (owner != null && owner != me) {
			throw Reply.error(400, "该手机号已注册");
		}
		return Reply.ok();
	}

	/** 1 when the user's mobile is verified: one signed up with holds an SMS code, one typed in the form not yet. */
	private static int mobileVerified(User user) {
		Object state = user.profile.get("mobile_verify");
		return state instanceof Number ? ((Number) state).intValue() : user.phone == null ? 0 : 1;
	}

	/** user.userinfo: userid; the profile as the edit form reads it (the domains' names joined by commas). */
	private Object userInfo(Call call) {
		call.me();
		User user = server.users().get(call.getLong("userid"));
		if (user == null) {
			throw Reply.error(404, "用户不存在");
		}
		Map<String, Object> data = user.toMap();
		data.put("mobile_verify", mobileVerified(user));
		data.putIfAbsent("email_verify", 0);
		if (data.get("_startup_domain") instanceof List) {
			data.put("_startup_domain", String.join(",", castList(data.get("_startup_domain"))));
		}
		return Reply.ok("data", data);
	}

	@SuppressWarnings("unchecked")
	private static List<String> castList(Object list) {
		return (List<String>) list;
	}

	private static int state(User user, String key) {
		Object state = user.profile.get(key);
		return state instanceof Number ? ((Number) state).intValue() : 0;
	}

	/** user.realname: my verification states and my real-name request (status 0 none, 1 under review, 2 refused). */
	private Object realName(Call call) {
		User me = call.me();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("is_complete", me.completion() == 1 ? 1 : 0);
		data.put("mobile_verify", mobileVerified(me));
		data.put("email_verify", state(me, "email_verify"));
		data.put("name_verify", state(me, "name_verify"));
		data.put("status", 0);
		data.put("reason", "");
		data.putAll(realNames.getOrDefault(me.id, new HashMap<String, Object>()));
		return Reply.ok("data", data);
	}

	/** user.verify_mail: email, send_mail (1 sends the verification mail, 0 only keeps the address). */
	private Object verifyMail(Call call) {
		User me = call.me();
		String email = call.get("email") == null ? "" : call.get("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw Reply.error(400, "邮箱格式不正确");
		}
		if (!email.equals(me.profile.get("email"))) {
			me.profile.put("email", email);
			me.profile.put("email_verify", 0);
		}
		if (!"1".equals(call.get("send_mail"))) {
			return Reply.ok("msg", "邮箱已保存");
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		mailCodes.put(code, me.id);
		mails.put(email, server.url().replace("?", "mail_verify?code=" + code));
		// In this stub the verification mail is never sent: its link is only printed to standard
		// output and kept for mailLink(String) to read back, whereas the app's own server, going
		// by the message returned below, emails the link to the address.
		System.out.println("ImServer mail to " + email + ": 请打开链接验证邮箱 " + mails.get(email));
		return Reply.ok("msg", "验证邮件已发送，请查收");
	}

	/** The link in the last verification mail sent to the address, or null. */
	public String mailLink(String email) {
		synchronized (server) {
			return mails.get(email);
		}
	}

	/** mail_verify: code, the link a verification mail carries; the address it went to is verified. */
	private Object mailLink(Call call) {
		User user = server.users().get(mailCodes.remove(call.get("code")));
		if (user == null) {
			throw Reply.error(400, "链接已失效");
		}
		user.profile.put("email_verify", 1);
		return Reply.ok("msg", "邮箱验证成功");
	}

	/** phone.authcode2: mobile; a code to bind the number to my account. */
	private Object authCode2(Call call) {
		User me = call.me();
		String mobile = call.get("mobile") == null ? "" : call.get("mobile").trim();
		if (!mobile.matches("1\\d{10}")) {
			throw Reply.error(400, "手机号码格式不正确");
		}
		User owner = server.byPhone(mobile);
		if (owner != null && owner != me) {
			throw Reply.error(400, "该手机号已注册");
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		server.sendSms(mobile, code, "您的验证码是" + code);
		return Reply.ok("msg", "验证码已发送");
	}

	/**
	 * phone.user_mobile_verify: mobile, authcode, password (sets the password of an account that
	 * has none, else must be it); the number is bound and verified, and a new session given.
	 */
	private Object mobileVerify(Call call) {
		User me = call.me();
		String mobile = call.get("mobile");
		if (mobile == null || call.get("authcode") == null || !call.get("authcode").equals(server.smsCode(mobile))) {
			throw Reply.error(400, "验证码错误");
		}
		String password = call.get("password") == null ? "" : call.get("password");
		if (me.password == null ? password.length() < 6 : !me.password.equals(password)) {
			throw Reply.error(400, me.password == null ? "密码至少6位" : "密码错误");
		}
		User owner = server.byPhone(mobile);
		if (owner != null && owner != me) {
			throw Reply.error(400, "该手机号已注册");
		}
		me.password = password;
		me.phone = mobile;
		me.profile.put("mobile_verify", 1);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("auth", server.signIn(me));
		return Reply.ok("msg", "手机验证成功", "data", data);
	}

	/** user.update_realname (multipart): passport_img, card_img (both required), name_explain (2 to 15 characters); kept for review. */
	private Object updateRealName(Call call) {
		User me = call.me();
		byte[] passport = call.file("passport_img");
		byte[] card = call.file("card_img");
		if (passport == null || passport.length == 0 || card == null || card.length == 0) {
			throw Reply.error(400, "请拍摄身份证和名片");
		}
		String explain = call.get("name_explain") == null ? "" : call.get("name_explain").trim();
		if (explain.length() < 2 || explain.length() > 15) {
			throw Reply.error(400, "认证说明必须在2-15个字之间");
		}
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("status", 1);
		request.put("passport", server.savePicture(passport));
		request.put("card", server.savePicture(card));
		request.put("name_explain", explain);
		realNames.put(me.id, request);
		return Reply.ok("msg", "已提交，请等待审核");
	}

	/**
	 * blog.add (multipart): content (1 to 300 characters), type, pics[0] to pics[3]; the post goes
	 * into my feed as a microblog trend, its type's name (the app's send_blog_type) as type and the
	 * code as type_id.
	 */
	private Object blogAdd(Call call) {
		User me = call.me();
		String content = call.get("content") == null ? "" : call.get("content").trim();
		if (content.isEmpty() || content.length() > BLOG_LENGTH) {
			throw Reply.error(400, "创业说内容为1-300字");
		}
		if (!BLOG_TYPES.contains(call.get("type"))) {
			throw Reply.error(400, "请选择发布创业说类型");
		}
		List<String> pics = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			byte[] pic = call.file("pics[" + i + "]");
			if (pic != null && pic.length > 0) {
				pics.add(server.savePicture(pic));
			}
		}
		Map<String, Object> blog = new LinkedHashMap<String, Object>();
		blog.put("microblog_id", String.valueOf(++lastBlogId));
		blog.put("type", arrayItem("send_blog_type", String.valueOf(BLOG_TYPES.indexOf(call.get("type")) + 1)));
		blog.put("type_id", call.get("type"));
		blog.put("content", content);
		blog.put("pics", pics);
		blog.put("add_time", String.valueOf(System.currentTimeMillis() / 1000));
		Map<String, Object> part = new LinkedHashMap<String, Object>();
		part.put("microblog", blog);
		blog.put("trend_id", HomeMethods.of(server).addTrend(me, "microblog", part).get("trend_id"));
		return Reply.ok("msg", "发布成功");
	}
}
