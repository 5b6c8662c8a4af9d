/*
 * Shows a paged, filterable list of projects fetched from the "project.plist" endpoint, with a
 * header row that opens project creation and item taps that open a project page. onRefresh runs on
 * every resume, on pull-to-refresh and whenever the choice view reports new filters, and replaces
 * the whole list; loadNext is driven by PageFooter and appends further pages. Both requests pass
 * through addFilter, which adds a page size of 20 and the filter entries held in the shared
 * filters field. Responses are parsed into ProjectSimpleInfoResponse, and its pagenum and
 * totalpage update the footer.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.common.ChoiseProjectView;
import com.calnotia.core.activity.common.ChoiseView;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.widget.PageFooter;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectListActivity extends BaseActivity {

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById; city is bound to
	 * R.id.explainName and domain to R.id.textCity.
	 */
	class Holder {
		ImageView head;
		TextView name;
		TextView domain;
		TextView city;
		TextView needs;
	}

	public static class ProjectSimpleInfo {
		@SerializedName("title")
		public String title;
		@SerializedName("_domain")
		public String domain;
		@SerializedName("_status")
		public String step;
		@SerializedName("_sheng")
		public String province;
		@SerializedName("_shi")
		public String city;
		@SerializedName("project_id")
		public String projectId;
		@SerializedName("_scale")
		public String scale;
		@SerializedName("logo")
		public String logo;
		@SerializedName("needs")
		public List<ProjectNeedItem.ProjectNeedInfo> needs;
		
	}
	
	/**
	 * One page of results; projects may be absent from the JSON, so each handler replaces a null
	 * list with an empty one before use.
	 */
	public static class ProjectSimpleInfoResponse extends BaseJsonMode {
		@SerializedName("projects")
		List<ProjectSimpleInfo> projects;
		@SerializedName("totalpage")
		int totalpage;
		@SerializedName("pagenum")
		int pagenum;
	}
	
	ListView mListView;
	ProjectListAdapter mAdapter;
	PageFooter mPageFooter;
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Null until the choice view first reports; replaced as a whole on each filter change and read
	 * by addFilter on every request.
	 */
	HashMap<String, String> filters;
	ChoiseProjectView mChoiseView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		setPageTitle(R.string.project);
		getWindow().getDecorView().setBackgroundColor(0xffe3e4e9);
		mListView = (ListView) findViewById(R.id.list_view);
		// Swaps the plain list from activity_list for the refreshable layout, then looks list_view
		// up again because the first reference was removed and the inflated layout carries its own
		// list_view.
		ViewGroup mFather = (ViewGroup) mListView.getParent();
		mFather.removeView(mListView);
		View view = getLayoutInflater().inflate(R.layout.activity_refresh_list, null);
		mFather.addView(view);
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(0);			
		mChoiseView = (ChoiseProjectView) findViewById(R.id.ChoiseProjectView);
		mChoiseView.setVisibility(View.VISIBLE);
		// A filter change stores the new map and reloads, so later pages requested by loadNext use
		// the same filters.
		mChoiseView.setFilter(new ChoiseView.IFilter() {
			
			@Override
			public void filter(HashMap<String, String> filer) {
				filters = filer;
				onRefresh();
			}
		});
		View createLayout = getLayoutInflater().inflate(R.layout.header_prject_create, null);
		// The header takes position 0 in the list, which shifts every project by one in
		// onItemClick.
		mListView.addHeaderView(createLayout);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		// 创建
		createLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), ProjectCreateActivity.class));
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				ProjectListActivity.this.onRefresh();
			}
		});
		// 列表
		mAdapter = new ProjectListAdapter(this, new ArrayList<ProjectSimpleInfo>());
		mListView.setAdapter(mAdapter);

		// 翻页
		mPageFooter = new PageFooter(mListView, mAdapter, false);
		mPageFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
			@Override
			public void loadMore(int nextPage) {
				loadNext(nextPage);
			}
		});

		// 查看项目详情
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the create header, which has its own click listener.
				if (position == 0) {
					return;
				}
				// Positions beyond the adapter's count are skipped; position - 1 converts to an
				// adapter index, so tapping the first project (position 1) opens item 0.
				if (position <= mAdapter.getCount()) {
					Context context = view.getContext();
					Intent intent = new Intent(context, ProjectPageActivity.class);
					ProjectSimpleInfo info = (ProjectSimpleInfo) mAdapter.getItem(position - 1);
					intent.putExtra("projectId", info.projectId);
					updateUserAction("查看");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * A negative nextPage returns without sending a request.
	 */
	void loadNext(int nextPage) {
		if (nextPage < 0) {
			return;
		}
		addFilter(new JsonNormalGet("project.plist", new Pair<String, String>("pagenum", String.valueOf(nextPage))))
				.sendRequest(new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						swipeRefreshLayout.setRefreshing(false);
						ProjectSimpleInfoResponse response = JsonUtils.string2Obj(content, ProjectSimpleInfoResponse.class);
						// Replaces a missing list with an empty one so addMore is never handed
						// null.
						if (response.projects == null) {
							response.projects = new ArrayList<ProjectSimpleInfo>();
						}
						// Only code 200 appends rows and advances the footer; any other code shows
						// the server's msg and leaves list and footer unchanged.
						if (response.code == 200) {
							compareJson(content);
							mPageFooter.updateStatus(response.pagenum, response.totalpage);
							mAdapter.addMore(response.projects);
						} else {
							ToastUtil.show(IMApplication.getContext(), response.msg);
						}
					}

					@Override
					public void onFailure(int i, String s) {
						super.onFailure(i, s);
						// Marks the footer as failed; the spinner is cleared here too so it cannot
						// stay on after an error.
						mPageFooter.updateFooterFail();
						swipeRefreshLayout.setRefreshing(false);
						ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
					}
				});
	}
	
	/**
	 * Turns the spinner on; each network callback below turns it off again.
	 */
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);
		//优先从本地拿数据
		ILocalHandler ilh = new ILocalHandler() {
			@Override
			public void onSuccessed(String json) {
				if(!TextUtils.isEmpty(json)){
					ProjectSimpleInfoResponse response = JsonUtils.string2Obj(json, ProjectSimpleInfoResponse.class);
					if (response.projects == null) {
						response.projects = new ArrayList<ProjectListActivity.ProjectSimpleInfo>();
					}
					mAdapter.change(response.projects);
				}
			}
		};
		// Sends no pagenum, unlike loadNext, and a successful response replaces the rows through
		// change instead of appending them.
		addFilter(new JsonNormalGet("project.plist"))
				.sendRequest(ilh, new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						swipeRefreshLayout.setRefreshing(false);
						ProjectSimpleInfoResponse response = JsonUtils.string2Obj(content, ProjectSimpleInfoResponse.class);
						if (response.projects == null) {
							response.projects = new ArrayList<ProjectSimpleInfo>();
						}
						if (response.code == 200) {
							compareJson(content);
							mPageFooter.updateStatus(response.pagenum, response.totalpage);
							mAdapter.change(response.projects);
						} else {
							ToastUtil.show(IMApplication.getContext(), response.msg);
						}
					}

					@Override
					public void onFailure(int i, String s) {
						super.onFailure(i, s);
						swipeRefreshLayout.setRefreshing(false);
						ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
					}
				});

	}

	/**
	 * Mutates and returns the same request so it can be chained into sendRequest; pagesize 20 is
	 * always added. Only the keys sheng, orderby, domain, need and need_need are copied, and any
	 * other key in filters is ignored. When filters is null only the page size is added.
	 */
	JsonNormalGet addFilter(JsonNormalGet quy) {
		quy.getParams().put("pagesize", 20);
		if (null != quy && null != filters) {
			filters.keySet().iterator();
			if (filters.containsKey("sheng")) {
				quy.getParams().put("sheng", filters.get("sheng"));
			}
			if (filters.containsKey("orderby")) {
				quy.getParams().put("orderby", filters.get("orderby"));
			}
			if (filters.containsKey("domain")) {
				quy.getParams().put("domain", filters.get("domain"));
			}if (filters.containsKey("need")) {
				quy.getParams().put("need", filters.get("need"));
			}if (filters.containsKey("need_need")) {
				quy.getParams().put("need_need", filters.get("need_need"));
			}
		}
		return quy;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the activity returns to the foreground, for example after
		// ProjectCreateActivity or ProjectPageActivity closes.
		onRefresh();
	}

	/**
	 * Reuses the item_user row layout, hiding its four views that project rows do not use.
	 */
	class ProjectListAdapter extends AbstractAdapter<ProjectSimpleInfo> {

		ProjectListAdapter(Context context, List<ProjectSimpleInfo> projects) {
			super(context, projects);
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			Holder holder = null;
			// The views are hidden and the default head image is set only when a row is inflated;
			// recycled rows keep those settings.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_user, null);

				convertView.findViewById(R.id.tv_credits).setVisibility(View.GONE);
				convertView.findViewById(R.id.textOrientation).setVisibility(View.GONE);
				convertView.findViewById(R.id.textPhase).setVisibility(View.GONE);
				convertView.findViewById(R.id.textPhaseValue).setVisibility(View.GONE);
				holder = new Holder();
				holder.head = (ImageView)convertView.findViewById(R.id.imgHead);
				holder.name = (TextView)convertView.findViewById(R.id.textName);
				holder.city = (TextView)convertView.findViewById(R.id.explainName);
				holder.domain = (TextView)convertView.findViewById(R.id.textCity);
				holder.needs = (TextView)convertView.findViewById(R.id.textOrientationValue);
				holder.head.setImageResource(R.drawable.ic_user_head_default);
				convertView.setTag(holder);
			}
			// A recycled row gets its holder back from the tag that was set when the row was first
			// inflated.
			if(holder == null){
				holder = (Holder) convertView.getTag();
			}
			
			ProjectSimpleInfo info = (ProjectSimpleInfo)getItem(position);
			IMApplication.loadImage(info.logo, holder.head);
			holder.name.setText(info.title);
			StringBuffer sb = new StringBuffer();
			// Builds "province-city", adding " scale" when scale is non-empty; province "A", city
			// "B" and scale "10" give "A-B 10".
			sb.append(info.province);
			sb.append("-");
			sb.append(info.city);
			if(!TextUtils.isEmpty(info.scale)){
				sb.append(" ");
				sb.append(info.scale);

			}
			holder.city.setText(sb.toString());
			sb = new StringBuffer();
			// The stage part is added only when step is non-empty.
			sb.append("领域: ");
			sb.append(info.domain);
			if(!TextUtils.isEmpty(info.step)){
				sb.append(" ");
				sb.append("阶段: ");
				sb.append(info.step);
			}
			holder.domain.setText(sb.toString());
			// Only the first need is shown. With typeHave "X", typeNeed "Y" and content "Z" the
			// text is " 需求  [X,Y]Z", and the spans colour its first four characters white on grey.
			if(info.needs != null && !info.needs.isEmpty()){
				ProjectNeedItem.ProjectNeedInfo _info = info.needs.get(0);
				String str = "[" + _info.typeHave + ","+ _info.typeNeed + "]" + _info.content;
				SpannableString span = new SpannableString(" 需求  " + str);
				span.setSpan(new BackgroundColorSpan(Color.GRAY), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.needs.setText(span);
				// Set back to visible because a recycled row may have been hidden by the else
				// branch.
				holder.needs.setVisibility(View.VISIBLE);
			}else{
				holder.needs.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
