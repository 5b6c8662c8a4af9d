// Stand-in for the IM app's own HTTP JSON server (which can't be had here): an account.
package com.calnotia.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** An account of the replacement, kept in ImServer.users() by id. */
public class User {
	public final long id;
	public String phone;
	public String password;
	public String nickname;
	/** The picture's address (served by the replacement), or null. */
	public String avatar;
	/** Every other profile field, under the key the app sends and reads (e.g. "gender", "_sheng"). */
	public final Map<String, Object> profile = new LinkedHashMap<String, Object>();
	/** Third-party accounts signed in or bound: "weibo", "qq", "weixin" → their id. */
	public final Map<String, String> bound = new LinkedHashMap<String, String>();
	/** The friends of this user's Weibo account who are not members, by Weibo uid: their names (as a run sets them). */
	public final Map<Long, String> weiboFriends = new LinkedHashMap<Long, String>();
	/** The ids of this user's friends (both ways). */
	public final Set<Long> friends = new LinkedHashSet<Long>();

	User(long id) {
		this.id = id;
	}

	/**
	 * 1 when the whole profile is saved, 2 when only the nickname and picture are, else 0
	 * (LoginActivity's profile_completion).
	 */
	public int completion() {
		if (nickname == null || nickname.isEmpty()) {
			return 0;
		}
		return profile.containsKey("profile_completion") ? ((Number) profile.get("profile_completion")).intValue() : 2;
	}

	/** The user as the app's UserInfo reads one (id, nickname, img_url, mobile, ... and the profile). */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>(profile);
		map.put("id", id);
		map.put("nickname", nickname == null ? "" : nickname);
		map.put("img_url", avatar == null ? "" : avatar);
		map.put("mobile", phone == null ? "" : phone);
		map.put("profile_completion", completion());
		return map;
	}
}
