/*
 * Background service that, once started, runs a timer loop to refresh cached data from the server.
 * Each tick may first ask the application to run its init request. It then fetches the most-needed
 * entries and the hot search keywords for the project and user search boxes, and saves each result
 * through static IMApplication setters. The loop repeats until an init success or a successful
 * top-needs response cancels and nulls mTimer and mTimerTask; onStartCommand, the callbacks and
 * onDestroy all share these two fields. NeedTop and NeedType are the Gson models for the top-needs
 * response, and NeedType also maps between label pairs and numeric codes.
 */
package com.calnotia.core.activity.login;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.NeedUtils;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoginServer extends Service {
	/**
	 * Intent extra key; only its presence is checked, and when present the init request is skipped
	 * so that only the data fetches run.
	 */
	public static final String PARAM_SYNC_NEED_ONLY = "PARAM_SYNC_NEED_ONLY";

	/**
	 * Non-null while a refresh loop is scheduled; onStartCommand uses it as the guard against
	 * starting a second loop.
	 */
	Timer mTimer;
	TimerTask mTimerTask;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if(mTimer != null)
			mTimer.cancel();
		if(mTimerTask != null)
			mTimerTask.cancel();
		mTimer = null;
		mTimerTask = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A loop is already running, so repeated start commands add no second timer until a
		// callback or onDestroy nulls this field.
		if(mTimer != null) {
			return super.onStartCommand(intent, flags, startId);
		}
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// A null intent also skips init, so in that case only the three data requests run
				// on each tick.
				if(intent != null && !intent.hasExtra(PARAM_SYNC_NEED_ONLY)){
					final IMApplication app = (IMApplication)getApplication();
					app.sendRequestInit(new IMApplication.IInitLisenter() {
						@Override
						public void initSuccessed() {
							// The null check matters because another callback or onDestroy may
							// already have stopped and cleared the loop.
							if(mTimer != null){
								mTimer.cancel();
								mTimerTask.cancel();
								mTimer = null;
								mTimerTask = null;
							}
						}
					}, null);
				}
				//获取 top 3 找需求最多的条目
				new JsonNormalGet("need.needListTop").setSync(true).sendRequest(new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String resoutJson) {
						super.onSuccess(resoutJson);
						Gson gson = new Gson();
						NeedTop needTop = gson.fromJson(resoutJson, NeedTop.class);
						// The result is cached only with at least three entries, so a response
						// with two entries is parsed but not saved; it is re-serialized from the
						// model, so only the declared fields are kept.
						if (needTop != null && needTop.topNeed != null && needTop.topNeed.size() >= 3) {
							IMApplication.saveFindNeedTopThree(new Gson().toJson(needTop));
						}

						// The loop stops after the first successful top-needs response even when
						// the size check above skipped saving.
						if(mTimer != null){
							mTimer.cancel();
							mTimerTask.cancel();
							mTimer = null;
							mTimerTask = null;
						}
					}
				});
				//获取项目页搜索框热搜词
				new JsonNormalGet("project.project_hotsearch").setSync(true).sendRequest(new IMJsonHttpHandler(){
					@Override
					public void onSuccess(String resoutJson) {
						super.onSuccess(resoutJson);
						Map<String,Object> hotSearchMap = JsonUtils.string2Map(resoutJson);
						// Without a hotsearch key nothing is saved; otherwise each entry is read
						// as a map and its keyword value is collected in order.
						if(hotSearchMap.containsKey("hotsearch")){
							List<Object> tempList = (List<Object>) hotSearchMap.get("hotsearch");
							List<String> projectHopKeyWord = new ArrayList<String>();
							for(Object hotSearchObject:tempList){
								Map<String,Object> tempMap = (Map<String, Object>) hotSearchObject;
								projectHopKeyWord.add(tempMap.get("keyword").toString());
							}
							IMApplication.saveProjectHotTopKeyWord(new Gson().toJson(projectHopKeyWord));
						}
					}
				});
				//获取人脉搜索框热搜词
				new JsonNormalGet("user.user_hotsearch").setSync(true).sendRequest(new IMJsonHttpHandler(){
					@Override
					public void onSuccess(String resoutJson) {
						super.onSuccess(resoutJson);
						Map<String,Object> hotSearchMap = JsonUtils.string2Map(resoutJson);
						if(hotSearchMap.containsKey("hotsearch")){
							List<Object> tempList = (List<Object>) hotSearchMap.get("hotsearch");
							List<String> userHopKeyWord = new ArrayList<String>();
							for(Object hotSearchObject:tempList){
								Map<String,Object> tempMap = (Map<String, Object>) hotSearchObject;
								userHopKeyWord.add(tempMap.get("keyword").toString());
							}
							IMApplication.saveUserHotTopKeyWord(new Gson().toJson(userHopKeyWord));
						}
					}
				});
			}
		};
		// Zero delay and a 2000 ms period: the first tick runs at once, then one runs every two
		// seconds until cancelled.
		mTimer.schedule(mTimerTask, 0, 2000);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Gson model for the top-needs response, where the top_need JSON array fills topNeed.
	 */
	public static class NeedTop extends BaseJsonMode{
		@SerializedName("top_need")
		public List<NeedType> topNeed;
	}
	/**
	 * Pair of numeric codes for a have/need combination, mapped to and from two-label arrays by
	 * the convert methods.
	 */
	public static class NeedType{
		@SerializedName("type_have")
		public int typeHave;
		@SerializedName("type_need")
		public int typeNeed;
		public NeedType(){}
		public NeedType(int typeHave,int typeNeed){
			this.typeHave = typeHave;
			this.typeNeed = typeNeed;
		}
		/**
		 * Expects at least two labels and compares index 0 and index 1 against the known pairs, so
		 * for example "有项目" with "求资本" gives (3,2); null input or an unknown pair gives null.
		 */
		public static NeedType convert(String[] needType){
			if(needType == null)
				return null;
			if("有技能".equals(needType[0]) && "求加入".equals(needType[1])){
				return new NeedType(1,1);
			}else if("有创意".equals(needType[0]) && "求交流".equals(needType[1])){
				return new NeedType(2,1);
			}else if("有项目".equals(needType[0]) && "求搭档".equals(needType[1])){
				return new NeedType(3,1);
			}else if("有项目".equals(needType[0]) && "求资本".equals(needType[1])){
				return new NeedType(3,2);
			}else if("有项目".equals(needType[0]) && "求合作".equals(needType[1])){
				return new NeedType(3,3);
			}else if("有项目".equals(needType[0]) && "求报道".equals(needType[1])){
				return new NeedType(3,4);
			}else if("有项目".equals(needType[0]) && "求顾问".equals(needType[1])){
				return new NeedType(3,5);
			}else if("有资本".equals(needType[0]) && "求项目".equals(needType[1])){
				return new NeedType(4,1);
			}
			return null;
		}
		/**
		 * Splits the single string with NeedUtils, then uses the array overload, so it also
		 * returns null for unknown text.
		 */
		public static NeedType convert(String needType){
			return convert(NeedUtils.convertNeedTypeToArr(needType));
		}
		/**
		 * Reverse of the label mapping; a typeHave outside 1 to 4 matches no case and returns the
		 * initial two-element array of nulls.
		 */
		public String[] convert(){
			String[] needType = new String[2];
			switch (this.typeHave) {
				case 1:
					needType = new String[]{"有技能","求加入"};
					break;
				case 2:
					needType = new String[]{"有创意","求交流"};
					break;
				case 3:
					if(typeNeed == 1){
						needType = new String[]{"有项目","求搭档"};
					} else if(typeNeed == 2){
						needType = new String[]{"有项目","求资本"};
					} else if(typeNeed == 3){
						needType = new String[]{"有项目","求合作"};
					} else if(typeNeed == 4) {
						needType = new String[]{"有项目", "求报道"};
					} else {
						needType = new String[]{"有项目", "求顾问"};
					}
					break;
				case 4:
					needType = new String[]{"有资本","求项目"};
					break;
			}
			return needType;
		}
	}

}
