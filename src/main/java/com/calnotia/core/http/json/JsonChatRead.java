/*
 * POST for pm.readed, marking chat plid as read up to message pmid.
 */
package com.calnotia.core.http.json;

public class JsonChatRead extends BasePostJson {
	
	public JsonChatRead(long chatId ,long lastMsgId){
		super();
		mParams.put("plid", chatId + "");
		mParams.put("pmid", lastMsgId + "");
	}

	@Override
	public String getMethod() {
		return "pm.readed";
	}

}
