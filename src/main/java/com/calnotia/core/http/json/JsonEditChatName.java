/*
 * POST for pm.change_pm_list_name, sending the new name as subject for plid.
 */
package com.calnotia.core.http.json;

public class JsonEditChatName extends BasePostJson {
	
	public JsonEditChatName(long plid ,String name){
		super();
		mParams.put("plid", plid + "");
		mParams.put("subject", name);
	}

	@Override
	public String getMethod() {
		return "pm.change_pm_list_name";
	}

}
