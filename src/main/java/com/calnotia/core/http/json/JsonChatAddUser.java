/*
 * POST for pm.append_pm_users, adding the userIds string to chat plid.
 */
package com.calnotia.core.http.json;

public class JsonChatAddUser extends BasePostJson {
	
	public JsonChatAddUser(long chatId ,String userIds){
		super();
		mParams.put("plid", chatId +"");
		mParams.put("user_ids", userIds);
	}

	@Override
	public String getMethod() {
		return "pm.append_pm_users";
	}

}
