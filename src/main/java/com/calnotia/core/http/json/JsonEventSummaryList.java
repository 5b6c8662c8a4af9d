/*
 * Builds a GET request for event.notelist returning one page of an event's notes, with pagesize
 * always 20 and pagenum chosen by the caller.
 */
package com.calnotia.core.http.json;

//活动感受总结列表
public class JsonEventSummaryList extends BaseGetJson {

	public JsonEventSummaryList(String event_id, String pagenum) {

		//pagenum和pagesize两个字段用于分页，pagenum表示页码，pagesize表示每页数量。
		//每次刷新的话，pagenum就要递增1，而pagesize可以规定一个值，比如这里默认是20，由前端指定一页多少个，一般来说20个就足够了
		mParams.add("pagesize", "20");
		mParams.add("event_id", event_id);
		mParams.add("pagenum", pagenum);
		
	}

	public String getMethod() {
		return "event.notelist";
	}

}
