/*
 * Builds a POST request for event.share that sends only the event id.
 */
package com.calnotia.core.http.json;

/**
 * 活动分享
 */
public class JsonEventShare extends BasePostJson {

	public JsonEventShare(String eventId){
		mParams.add("event_id", eventId);
	}
	
	public String getMethod(){
		return "event.share";
	}
	
}
