/*
 * Builds a POST request for event.apply carrying the event id, the application reason and the
 * is_blog flag, each added as a string.
 */
package com.calnotia.core.http.json;

/**
 * 活动的申请
 */
public class JsonEventApply extends BasePostJson {

	public JsonEventApply(String eventId,String reason,String isBlog){
		mParams.add("event_id", eventId);
		mParams.add("reason", reason);	
		mParams.add("is_blog", isBlog);
	}
	
	public String getMethod(){
		return "event.apply";
	}
	
}
