/*
 * Builds a POST request for event.cancel_apply that sends only the event id.
 */
package com.calnotia.core.http.json;

/**
 * 活动取消报名申请
 */
public class JsonEventCancelApply extends BasePostJson {

	public JsonEventCancelApply(String eventId){
		mParams.add("event_id", eventId);
	}
	
	public String getMethod(){
		return "event.cancel_apply";
	}
	
}
