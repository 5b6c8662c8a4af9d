/*
 * Builds a GET request for event.myevents with a page size of 10 and the caller's page number and
 * type.
 */
package com.calnotia.core.http.json;

//我的活动列表
public class JsonMyEvents extends BaseGetJson {

	public JsonMyEvents(int pagenum,String type,long user_id){
		
		//pagenum和pagesize两个字段用于分页，pagenum表示页码，pagesize表示每页数量。
		//每次刷新的话，pagenum就要递增1，而pagesize可以规定一个值，比如这里默认是10，由前端指定一页多少个，一般来说10个就足够了
		mParams.put("pagesize", 10);
		mParams.put("pagenum", pagenum);
		mParams.put("type", type);
		// user_id is optional: any negative value, such as -1, leaves the key out entirely.
		if(user_id>-1){
			mParams.put("user_id", user_id);
		}
	}
	
	public String getMethod(){
		return "event.myevents";	
	}

}
