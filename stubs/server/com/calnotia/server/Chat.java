// Stand-in for the IM app's own HTTP JSON server (which can't be had here): a conversation.
package com.calnotia.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A conversation between users, kept in ImServer.chats() by id (the app's plid). */
public class Chat {
	public final long id;
	public String subject = "";
	/** The app's pmtype. */
	public int type = 1;
	public long owner;
	/** The project whose group (项目小组) this is, "0" for none. */
	public String projectId = "0";
	public final List<Long> members = new ArrayList<Long>();
	/** Last change, in seconds. */
	public long dateline = System.currentTimeMillis() / 1000;

	Chat(long id) {
		this.id = id;
	}

	/**
	 * The chat as the app's ChatInfo reads it, seen by `me` (to_user_id: the other one of two;
	 * user_ids ascending, the order the app looks a chat up by).
	 */
	public Map<String, Object> toMap(User me) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("plid", id);
		StringBuilder ids = new StringBuilder();
		long other = 0;
		List<Long> sorted = new ArrayList<Long>(members);
		Collections.sort(sorted);
		for (long member : sorted) {
			ids.append(ids.length() > 0 ? "," : "").append(member);
			if (member != me.id) {
				other = member;
			}
		}
		map.put("user_ids", ids.toString());
		map.put("subject", subject);
		map.put("dateline", dateline);
		map.put("pmtype", type);
		map.put("user_id", owner);
		map.put("to_user_id", members.size() == 2 ? other : 0);
		map.put("project_id", projectId);
		return map;
	}
}
