/*
 * POST for pm.create_pm_list, sending the userIds string unchanged.
 */
package com.calnotia.core.http.json;

public class JsonChatCreate extends BasePostJson {
	
	public JsonChatCreate(String userIds){
		super();
		mParams.put("user_ids", userIds);
	}

	@Override
	public String getMethod() {
		return "pm.create_pm_list";
	}

}
