/*
 * Lists the milestones of one project, whose id comes in as an intent extra, fetched from
 * "project.mark_list" and shown as ProjectMarkItem rows. onRefresh runs on each resume and on
 * pull-to-refresh, and shows both the swipe spinner and a loading dialog; both are cleared on
 * success and on failure. When the project_owner extra is true, a right button opens
 * ProjectCreateMarkActivity for the same project id, and isOwner is passed to each row. Tapping a
 * row opens TrendPageActivity with that milestone's trendId.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectMarkListActivity extends BaseActivity {
	/**
	 * The marks field has no annotation, so Gson reads the JSON key "marks", matching the field
	 * name.
	 */
	class ProjectMarkResponse extends BaseJsonMode {
		public List<ProjectMarkItem.ProjectMarkInfo> marks;
	}

	class ProjectMarkListAdapter extends AbstractAdapter<ProjectMarkItem.ProjectMarkInfo> {

		ProjectMarkListAdapter(Context context, List<ProjectMarkItem.ProjectMarkInfo> trends) {
			super(context, trends);
		}

		/**
		 * Each row is itself a ProjectMarkItem, so a recycled convertView is cast and rebound with
		 * setTrend on every call.
		 */
		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			ProjectMarkItem item;
			if (convertView == null) {
				item = new ProjectMarkItem(inflater.getContext());
			} else {
				item = (ProjectMarkItem) convertView;
			}
			item.setTrend((ProjectMarkItem.ProjectMarkInfo) getItem(position), isOwner, null);
			return item;
		}
	}

	/**
	 * Intent extra keys; PARAM_PROJECT_ID is also sent as the request parameter name in onRefresh.
	 */
	public static final String PARAM_PROJECT_ID = "project_id";
	public static final String PARAM_PROJECT_OWNER = "project_owner";

	ListView mListView;
	ProjectMarkListAdapter mAdapter;
	SwipeRefreshLayout swipeRefreshLayout;
	boolean isOwner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		setPageTitle("项目里程碑");
		getWindow().getDecorView().setBackgroundColor(0xffe3e4e9);
		mListView = (ListView) findViewById(R.id.list_view);
		// Same swap as in the project list: the refreshable layout replaces the plain list, and
		// list_view is looked up again.
		ViewGroup mFather = (ViewGroup) mListView.getParent();
		mFather.removeView(mListView);
		View view = getLayoutInflater().inflate(R.layout.activity_refresh_list, null);
		mFather.addView(view);
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(0);
		mAdapter = new ProjectMarkListAdapter(this, new ArrayList<ProjectMarkItem.ProjectMarkInfo>());
		mListView.setAdapter(mAdapter);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				ProjectMarkListActivity.this.onRefresh();
			}
		});

		// Read in onCreate, before onResume loads any rows, so every row is bound with the final
		// owner flag.
		isOwner = getIntent().getBooleanExtra(PARAM_PROJECT_OWNER, false);
		if (isOwner) {
			setRightButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), ProjectCreateMarkActivity.class);
					// Passes on the same project id this screen was opened with.
					intent.putExtra(PARAM_PROJECT_ID, getIntent().getStringExtra(PARAM_PROJECT_ID));
					startActivity(intent);
				}
			}, "发布");
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// This list has no header, so position is used directly as the adapter index.
				intent.putExtra("trend_id", ((ProjectMarkItem.ProjectMarkInfo)mAdapter.getItem(position)).trendId);
				intent.setClass(view.getContext(), TrendPageActivity.class);
				startActivity(intent);
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		onRefresh();
	}
	
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);
		showLoadingDialog(R.string.data_loading);
		// Reads the project id from the intent on every refresh; the request has no paging
		// parameters.
		new JsonNormalGet("project.mark_list", new Pair<String, String>(PARAM_PROJECT_ID, getIntent().getStringExtra(PARAM_PROJECT_ID)))
				.sendRequest(new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						swipeRefreshLayout.setRefreshing(false);
						dismissLoadingDialog();
						ProjectMarkResponse response = JsonUtils.string2Obj(content, ProjectMarkResponse.class);
						// A 200 response replaces all rows through change; any other code shows
						// the server's msg and keeps the current rows.
						if (response.code == 200) {
							mAdapter.change(response.marks);
						} else {
							ToastUtil.show(IMApplication.getContext(), response.msg);
						}
					}

					@Override
					public void onFailure(int i, String s) {
						super.onFailure(i, s);
						swipeRefreshLayout.setRefreshing(false);
						dismissLoadingDialog();
						ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
					}
				});

	}
	
}
