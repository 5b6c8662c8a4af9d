/*
 * Shows the result after a need is posted, using the response JSON and the type label that
 * EditPublishNeedActivity passes in. The label sets the header and picks the explanation text. The
 * response map decides whether tv2 is shown and supplies the recommended users under "tj", which
 * fill the list. Tapping a user records the action and opens that user's page.
 */
package com.calnotia.core.activity.NeedModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.fragment.UserListFragment;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发布需求之后的界面 给你推荐的人 
 *
 */
public class  NeedFinishActivity  extends BaseActivity{
	/**
	 * These keys must match the extras that EditPublishNeedActivity puts in after a successful
	 * post.
	 */
	public static final String PARAM_DATA = "DATA";
	public static final String PARAM_NEED_TYPE = "NEED_TYPE";
	ListView mListView;
	
	Map<String, Object> map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_need_finish);
		setPageTitle("发布需求成功");
		// The whole server response becomes a generic map, which the project check and the user
		// list below both read.
		map = JsonUtils.string2Map(getIntent().getStringExtra(PARAM_DATA));
		String needType = getIntent().getStringExtra(PARAM_NEED_TYPE);
		
		((TextView)findViewById(R.id.tv1)).setText("发布需求 ["+needType+"] 成功");
		((TextView)findViewById(R.id.tv1)).getPaint().setFakeBoldText(true);
		((TextView)findViewById(R.id.tv3)).setText(getType(needType));
		
		// tv2 is shown only when "project" is present, is not null and has a status whose text is
		// "0"; every other case hides it.
		if(map.containsKey("project")){
			Object object = map.get("project");
			if(object == null){
				findViewById(R.id.tv2).setVisibility(View.GONE);
			}else{
				if(MapUtils.getValue(map, "project", "status")==null){
					findViewById(R.id.tv2).setVisibility(View.GONE);
				}else{
					String status = MapUtils.getValue(map, "project", "status").toString();
					if("0".equals(status)){
						findViewById(R.id.tv2).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.tv2).setVisibility(View.GONE);
					}
				}
			}
		}else{
			findViewById(R.id.tv2).setVisibility(View.GONE);
		}

		mListView = (ListView)findViewById(R.id.list_view);
		// The "tj" value is a generic map structure, so it is turned back into JSON and parsed
		// again as a typed user list; if "tj" is missing, the parse gives null and an empty list
		// is used instead.
		List<UserListFragment.UserInfo> users = (List<UserListFragment.UserInfo>) new Gson().fromJson(new Gson().toJson(map.get("tj")), new TypeToken<List<UserListFragment.UserInfo>>(){}.getType());
		
		if(users == null){
			users = new ArrayList<>();
		}
		UserListFragment.UserAdapter userAdapter = new UserListFragment.UserAdapter(NeedFinishActivity.this, users);
		mListView.setAdapter(userAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Ignores positions at or beyond the adapter's item count before reading the item.
				if(position<parent.getAdapter().getCount()){
					UserListFragment.UserInfo user = (UserListFragment.UserInfo) parent.getAdapter().getItem(position);
					if(user != null){
						updateUserAction("个人资料");
						enterUserPageActivity(user.userId, user.nickName);
					}
				}
			}
		});
	}
	

	private void enterUserPageActivity(long userId,String name) {
		Intent intent = new Intent();
		// UserPageActivity receives the user as the "userId" and "userName" extras.
		intent.putExtra("userId", userId);
		intent.putExtra("userName", name);
		intent.setClass(this, UserPageActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Matches the exact label text and returns the explanation line shown above the list; any
	 * label not listed gets the last message.
	 */
	String getType(String needType){
		if(needType.equals("加入创业团队")){
			return "以下是 [寻求创业搭档] 的创业者，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}else if(needType.equals("创意想法交流")){
			return "以下是 [创意想法交流] 的创业者，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}else if(needType.equals("寻求创业搭档")){
			return "以下是 [加入创业团队] 的创业者，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}else if(needType.equals("寻求项目投资")){
			return "以下是 [投资靠谱项目] 或状态为投资人 的创业者，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}else if(needType.equals("寻求项目合作")){
			return "以下是 [寻求项目合作] 的创业者，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}else if(needType.equals("寻求项目顾问")){
			return "以下是 [有创意求交流] 的创业者，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}else if(needType.equals("投资靠谱项目")){
			return "以下是 [寻求项目投资] 的创业者，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}else{
			return "以下是 媒体人，要不要跟他们聊聊？也可以去创业者列表主动寻找哦";
		}
	}
}
