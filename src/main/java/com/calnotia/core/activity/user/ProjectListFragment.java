/*
 * Shows a user's projects in a list hosted by ProjectPageActivity, switching between projects the
 * user follows and projects the user created. The host calls addHeader to attach this object's own
 * inflated layout, a pull-to-refresh header and a "create project" row, and uses getAdapter for
 * its list. Each radio-group change builds a JsonNormalGet request that asks for 100 items for
 * userId, and loadData sends it. Both cached and network JSON end in ChangeListData, which updates
 * the tab label with the total count and replaces the adapter's items. setUserId must be called
 * before the views are built, because isOwner and the requests read userId.
 */
package com.calnotia.core.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.ProjectModule.ProjectCreateActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectListFragment extends BaseFragment implements ProjectPageActivity.IProFragment {
	PushHeader header;
	View layout;
	ProjectListAdapter mAdapter;
	Button mFouces;
	Button mCreate;
	RadioGroup mGroup;
	JsonNormalGet normalGet;
	JsonNormalGet normalMe;
	long userId;
	boolean isFirst = true;
	LinearLayout Head;
	public ArrayList<View> footers = new ArrayList<View>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.activity_project_user_list, null);
	}
	/**
	 * Runs on every attach. The layout is inflated only once, and onViewCreated is called by hand
	 * on it, so the views and listeners exist before they are used below. The previous PushHeader
	 * is closed before a new one replaces it. Head is shown only on the "created" tab and only for
	 * the owner.
	 */
	@Override
	public void addHeader(ViewGroup root, ListView list) {
		root.removeAllViews();
		if(layout == null){
			layout = View.inflate(root.getContext(), R.layout.activity_project_user_list, null);
			onViewCreated(layout, null);
		}
		root.addView(layout);
		if(header != null){
			header.onRefreshComplete();
		}
		header = new PushHeader(list, new PushHeader.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadData();
			}
		}, false);
		header.onRefreshComplete();
		root.addView(header.getHeader());
		root.addView(Head);
		if(mGroup.getCheckedRadioButtonId() == R.id.me && isOwner()){
			Head.setVisibility(View.VISIBLE);
		}else{
			Head.setVisibility(View.GONE);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with a negative id are ignored. The row id is used as the index into
				// mAdapter, so this relies on the adapter's ids matching item positions.
				if(id >= 0){
					new ProjectListener( ((ProjectSimpleInfo)mAdapter.getItem((int)id)).projectId).onClick(view);				
				}
			}
		});
	}
	
	/**
	 * Needs layout to be set, so addHeader(root, list) must run before getContext or getAdapter is
	 * called.
	 */
	@Override
	public Context getContext() {
		return layout.getContext();
	}
	
	@Override
	public ListAdapter getAdapter() {
		if(mAdapter == null){
			mAdapter = new ProjectListAdapter(getContext(), new ArrayList<ProjectListFragment.ProjectSimpleInfo>());
		}
		return mAdapter;
	}
	/**
	 * Loads only until the first successful response, because ChangeListData sets isFirst to false
	 * when the code is 200.
	 */
	@Override
	public void show() {
		if(isFirst){
			loadData();
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Head must exist before the checked-change listener below can show or hide it.
		addHeader();
		mFouces = (Button)view.findViewById(R.id.title_change).findViewById(R.id.activity);
		mCreate = (Button)view.findViewById(R.id.title_change).findViewById(R.id.me);
		mGroup = (RadioGroup)view.findViewById(R.id.title_change);
		if(isOwner()){
			mFouces.setText("我关注的项目");
			mCreate.setText("我创建的");		
		}else{
			mFouces.setText("他关注的项目");
			mCreate.setText("他创建的");
		}
		// Rebuilds the request for the tab that was picked, so normalGet or normalMe is non-null
		// before loadData reads it.
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Head.setVisibility(View.GONE);
				if(header != null){
					header.onRefreshComplete();
				}
				if(checkedId == R.id.activity){
					normalGet = new JsonNormalGet("project.user_follows", new Pair<String, String>("pagesize", "100"),new Pair<String, String>("user_id", userId + "")); 
				}else{
					if(isOwner()){
						Head.setVisibility(View.VISIBLE);
					}
					normalMe = new JsonNormalGet("project.user", new Pair<String, String>("pagesize", "100"),new Pair<String, String>("user_id", userId + ""));
				}
				loadData();
			}
		});
		// If this changes the selection, the listener fires and loads the followed-projects list
		// first.
		mGroup.check(R.id.activity);
	}
	/**
	 * Builds the "create project" row once and keeps it in Head, reusing the project row layout
	 * with the domain and need fields hidden.
	 */
	public void addHeader(){
		if(Head == null){
			View createProject = LayoutInflater.from(getContext()).inflate(R.layout.layout_create_project, null);
			TextView data_text = (TextView) createProject.findViewById(R.id.projectName);
			int padding = getContext().getResources().getDimensionPixelSize(R.dimen.space_10_dp);
			data_text.setText("创建项目");
			((TextView)createProject.findViewById(R.id.projectCity)).setText("有项目，找合伙人，找投资人更靠谱");
			createProject.findViewById(R.id.projectDomain).setVisibility(View.GONE);
			createProject.findViewById(R.id.projectNeed).setVisibility(View.GONE);
			createProject.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
						// Users whose registration is incomplete get a dialog instead of the
						// create screen.
						if(!IMApplication.getUserInfoRegisterState()){
							DialogUtils.showConfirmFillConfig(v.getContext());
							return ;
						}
						Intent intent = new Intent(v.getContext(), ProjectCreateActivity.class);
						intent.putExtra("isfull", true);
						v.getContext().startActivity(intent);
					}
			});
			Head = new LinearLayout(getContext());
			Head.setOrientation(LinearLayout.VERTICAL);
			// Vertical padding is 70% of space_10_dp, using integer math. For example, 20px gives
			// 140/10 = 14px and 15px gives 105/10 = 10px.
			Head.setPadding(0, padding * 7 / 10 , 0, padding * 7 / 10);
			Head.addView(createProject,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	public int getFooterCount(){
		return footers.size();
	}
	/**
	 * Clears the old rows first so the previous tab's items vanish while the request runs. Each
	 * request gets the local handler and the handler that matches the tab that is checked now.
	 */
	public void loadData(){
		if(mAdapter != null){
			mAdapter.clear();
		}
		JsonNormalGet json = normalGet;
		if(mGroup.getCheckedRadioButtonId() == R.id.me){
			json = normalMe;
			json.sendRequest(localHandler,MeJsonHttpHandler);
		}else{
			json.sendRequest(localHandler,ActivityJsonHttpHandler);
		}		 
	}
	/**
	 * Feeds any non-empty local JSON into ChangeListData, so the list can fill before the network
	 * replies.
	 */
	ILocalHandler localHandler = new ILocalHandler() {
		@Override
		public void onSuccessed(String json) {
			if(!TextUtils.isEmpty(json)){
				ChangeListData(json);
			}
		}
	};
	IMJsonHttpHandler ActivityJsonHttpHandler = new IMJsonHttpHandler() {
		@Override
		public void onSuccess(String result) {
			super.onSuccess(result);
			// Drops the reply if the user has switched to the "created" tab since the request was
			// sent.
			if(mGroup.getCheckedRadioButtonId() != R.id.me){
				compareJson(result);
				ChangeListData(result);
			}
		}
		@Override
		public void onFailure(int status, String respString) {
			super.onFailure(status, respString);
			if(header != null){
				header.onRefreshComplete();
			}
			ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
		}
	};
	IMJsonHttpHandler MeJsonHttpHandler = new IMJsonHttpHandler() {
		@Override
		public void onSuccess(String result) {
			super.onSuccess(result);
			compareJson(result);
			// compareJson runs for every reply, but the list changes only while the "created" tab
			// is still checked.
			if(mGroup.getCheckedRadioButtonId() == R.id.me){
				ChangeListData(result);
			}
		}
		@Override
		public void onFailure(int status, String respString) {
			super.onFailure(status, respString);
			if(header != null){
				header.onRefreshComplete();
			}
			ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
		}
	};
	/**
	 * Stops the refresh spinner whatever the outcome. A code other than 200 shows the server
	 * message and leaves the list empty. Otherwise the checked tab's label gets the count, so a
	 * totalsize of 3 adds " (3)", and the rows are replaced.
	 */
	void ChangeListData(String json){
		ProjectSimpleInfoResponse response = JsonUtils.string2Obj(json, ProjectSimpleInfoResponse.class);
		if(header != null){
			header.onRefreshComplete();
		}
		if(response.code != 200){
			ToastUtil.show(IMApplication.getContext(), response.msg);
		}else{
			isFirst = false;
			if(mGroup.getCheckedRadioButtonId() == R.id.me){
				if(isOwner()){
					mCreate.setText("我创建的 ("+response.totalsize+")");
				}else{	
	        		mCreate.setText("他创建的 ("+response.totalsize+")");
	        	}
			}else{
				if(isOwner()){
					mFouces.setText("我关注的项目 ("+response.totalsize+")");
				}else{	
	        		mFouces.setText("他关注的项目 ("+response.totalsize+")");
	        	}
			}
			mAdapter.change(response.projects);
		}
	}
	public void setUserId(long uid){
		userId = uid;
	}
	/**
	 * True when the logged-in user's id equals userId. This decides the wording of the labels and
	 * whether the create row is shown.
	 */
	public boolean isOwner(){
		return IMApplication.getUserId_2() == userId;
	}
	class ProjectListAdapter extends AbstractAdapter<ProjectSimpleInfo> {
		ProjectListAdapter(Context context, List<ProjectSimpleInfo> source) {
			super(context, source);
		}
		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			Holder holder = null;
			if (convertView != null)
				holder = (Holder) convertView.getTag();
			if (convertView == null || holder == null) {
				convertView = inflater.inflate(R.layout.layout_create_project,null);
				holder = new Holder();
				holder.head = (ImageView) convertView.findViewById(R.id.logo);
				holder.allow = convertView.findViewById(R.id.disProject);
				holder.name = (TextView) convertView.findViewById(R.id.projectName);
				holder.name.getPaint().setFakeBoldText(true);
				holder.city = (TextView) convertView.findViewById(R.id.projectCity);
				holder.domain = (TextView) convertView.findViewById(R.id.projectDomain);
				holder.needs = (TextView) convertView.findViewById(R.id.projectNeed);
				holder.head.setImageResource(R.drawable.ic_user_head_default);
				convertView.setTag(holder);
			}
			ProjectSimpleInfo member = (ProjectSimpleInfo) getItem(position);
			// An isallow value of exactly "0" shows the disProject marker.
			if("0".equals(member.isallow)){
				holder.allow.setVisibility(View.VISIBLE);
			}else{
				holder.allow.setVisibility(View.GONE);
			}
			IMApplication.loadImage(member.logo, holder.head);
			holder.name.setText(member.title);
			// Builds "province-city" and appends the scale only when the scale is non-empty and
			// differs from the placeholder text checked here.
			StringBuffer sb = new StringBuffer();
			sb.append(member.province);
			sb.append("-");
			sb.append(member.city);
			if(!TextUtils.isEmpty(member.scale) && !"未知".equals(member.scale)){
				sb.append(" ").append(member.scale);
			}
			holder.city.setText(sb.toString());
			sb = new StringBuffer();
			sb.append("领域: ");
			sb.append(member.domain);
			// The step is appended after the domain under the same rule as the scale above.
			if(!TextUtils.isEmpty(member.step) && !"未知".equals(member.step)){
				sb.append(" ").append("阶段: ").append(member.step);
			}
			holder.domain.setText(sb.toString());
			holder.needs.setVisibility(View.GONE);
			return convertView;
		}
	}
	class Holder{
		ImageView head;
		View allow;
		TextView name;
		TextView city;
		TextView domain;
		TextView needs;
	}
	class ProjectListener implements View.OnClickListener{
		public String projectId;
		ProjectListener(String projectId){
			this.projectId = projectId;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(),ProjectPageActivity.class);
			intent.putExtra("projectId", projectId);
			// Calls updateUserAction before the project page opens.
			updateUserAction("查看");
			getContext().startActivity(intent);
		}
	}
	public static class ProjectSimpleInfoResponse extends BaseJsonMode{
		@SerializedName("end_id")
		int endId;
		/**
		 * Shown in the tab label by ChangeListData.
		 */
		@SerializedName("totalsize")
		int totalsize;
		@SerializedName("projects")
		List<ProjectSimpleInfo> projects;
	}
	public static class ProjectSimpleInfo{
		@SerializedName("project_id")
		public String projectId;
		@SerializedName("logo")
		public String logo;
		@SerializedName("title")
		public String title;
		@SerializedName("_sheng")
		public String province;
		@SerializedName("_shi")
		public String city;
		@SerializedName("_scale")
		public String scale;
		@SerializedName("_domain")
		public String domain;
		/**
		 * The project stage is read from the "_status" key.
		 */
		@SerializedName("_status")
		public String step;
		@SerializedName("isallow")
		public String isallow;
	}
}
