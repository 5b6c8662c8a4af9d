/*
 * Builds a POST request for event.note; the reason argument is sent under the content key, not
 * under reason.
 */
package com.calnotia.core.http.json;

//活动感受总结
public class JsonEventSummary extends BasePostJson {

	public JsonEventSummary(String eventId,String reason,String isBlog){
		mParams.add("event_id", eventId);
		mParams.add("content", reason);	
		mParams.add("is_blog", isBlog);
	}
	
	public String getMethod(){
		return "event.note";
	}
	
}
