/*
 * Fetches pages of projects from the "project.plist" request and shows them in a ListView with a
 * pull-to-refresh header, a paging footer and a filter bar. A filter choice stores its map in
 * filters and refreshes through the PushHeader, whose listener calls onRefresh; onRefresh clears
 * the list and resets the footer before asking for the first page, while the footer calls loadNext
 * for later pages, whose rows are appended. Both requests pass through addFilter, which adds the
 * page size and the chosen filter values. onActivityCreated must run first, because it builds the
 * header, adapter and footer that these methods use. A tip popup under the filter bar is shown
 * until a saved flag records that it was seen.
 */
package com.calnotia.core.activity.ProjectModule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.common.ChoiseProjectView;
import com.calnotia.core.activity.common.ChoiseView;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.NeedUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.ViewHorizontalGesture;
import com.calnotia.core.widget.anim.AnimHeaderInOut;
import com.calnotia.core.widget.push.PushHeader;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Builds its whole view in onActivityCreated rather than onCreateView, so every field except
 * filters is null until that method has run.
 */
public class TabProjectListFragment extends BaseFragment {

	PushHeader header;
	PageFooter mPageFooter;
	ProjectListAdapter mAdapter;
	ListView mListView;
	/**
	 * Last map handed over by the filter bar; it stays null until the first filter choice, and
	 * addFilter only reads it.
	 */
	HashMap<String, String> filters;
	ProjectSearch mProjectSearch;
	ChoiseProjectView mChoiseView;
	View DropView;
	PopupWindow popupWindow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_list, null);
		return v;
	}

	/**
	 * Returns whatever ProjectSearch reports, so the caller learns whether the back press was
	 * handled there.
	 */
	public boolean onBackPress() {
		return mProjectSearch.onBackPress();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mProjectSearch = new ProjectSearch(this);
		TitleView titleBar = (TitleView) getView().findViewById(
				R.id.TitleView);
		titleBar.setTitle(R.string.project, null);
		mListView = (ListView) getView().findViewById(R.id.list_view);
		DropView = getView().findViewById(R.id.layout_header_project_list);
		setRightImage(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!IMApplication.getUserInfoRegisterState()) {
					DialogUtils.showConfirmFillConfig(v.getContext());
					return;
				}
				startActivity(new Intent(v.getContext(),
						ProjectCreateActivity.class));
			}
		}, R.drawable.ic_btn_create_proj);
		
		getView().findViewById(R.id.ChoiseView).setVisibility(View.GONE);
		mChoiseView = (ChoiseProjectView) getView().findViewById(
				R.id.ChoiseProjectView);
		mChoiseView.setVisibility(View.VISIBLE);
		mChoiseView.setFilter(new ChoiseView.IFilter() {

			@Override
			public void filter(HashMap<String, String> filer) {
				filters = filer;
				header.onRefresh();
			}
		});

		// Adds an invisible copy of the filter header layout as the first list header, so the list
		// reserves room for the filter bar while the real one (DropView) is shown above it.
		View v1 = LayoutInflater.from(getView().getContext()).inflate(
				R.layout.layout_header_project_list, null);
		v1.setVisibility(View.INVISIBLE);
		// Passing false for isSelectable means taps on this row never reach the item click
		// listener below.
		mListView.addHeaderView(v1, null, false);

		header = new PushHeader(mListView,
				new PushHeader.OnRefreshListener() {

					@Override
					public void onRefresh() {
						TabProjectListFragment.this.onRefresh();
					}
				});

		// Reuses the project row layout as a fixed "create project" row with hard-coded texts; its
		// domain and need lines are hidden, and its own click listener applies the same
		// registration check as the title bar button.
		View v = LayoutInflater.from(getView().getContext()).inflate(
				R.layout.layout_create_project, null);
		TextView tv = (TextView) v.findViewById(R.id.projectName);
		Resources res = getResources();
		int padding = res.getDimensionPixelSize(R.dimen.space_10_dp);
		tv.setText("创建项目");
		tv = (TextView) v.findViewById(R.id.projectCity);
		tv.setText("有项目，找合伙人，找投资人更靠谱");
		v.findViewById(R.id.projectDomain).setVisibility(View.GONE);
		v.findViewById(R.id.projectNeed).setVisibility(View.GONE);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!IMApplication.getUserInfoRegisterState()) {
					DialogUtils.showConfirmFillConfig(v.getContext());
					return;
				}
				startActivity(new Intent(v.getContext(),
						ProjectCreateActivity.class));
			}
		});
		mListView.addHeaderView(v, null, false);

		header.setOnRefreshListener(new PushHeader.OnRefreshListener() {
			@Override
			public void onRefresh() {
				TabProjectListFragment.this.onRefresh();
			}
		});

		mAdapter = new ProjectListAdapter(getView().getContext(),
				new ArrayList<ProjectSimpleInfo>());
		mListView.setAdapter(mAdapter);
		mPageFooter = new PageFooter(mListView, mAdapter, false);
		mPageFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {

			@Override
			public void loadMore(int position) {
				TabProjectListFragment.this.loadNext(position);
			}
		});

		// The footer forwards scroll events to AnimHeaderInOut, which is given the parent of the
		// filter view, so scrolling the list moves the whole filter bar.
		mPageFooter
				.setOnScrollListener((new AnimHeaderInOut((View) mChoiseView
						.getParent()).getOnScrollListener()));

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The ListView wraps the adapter to add header and footer rows, and those rows
				// report an id of -1, so this check skips them; the id is then used as the index
				// into mAdapter.
				if (id >= 0) {
					Intent tmp = new Intent(view.getContext(),
							ProjectPageActivity.class);
					tmp.putExtra("projectId",
							((ProjectSimpleInfo) mAdapter.getItem((int) id)).projectId);
					updateUserAction("查看");
					startActivity(tmp);
					((Activity) view.getContext()).overridePendingTransition(
							R.anim.right_in, R.anim.alpha_out);
				}
			}

		});

		// Adds a non-selectable footer row from ViewUtils after the paging footer is set up.
		View v2 = ViewUtils.getBottomBarHeightView(mListView.getContext());
		mListView.addFooterView(v2, null, false);
		// The filter tip is shown once. The flag is saved right after the first showing, and the
		// 500 ms delay lets the layout settle before anchoring the popup. A tab left within the
		// delay shows the tip next time.
		if (!IMApplication.getProjectGuide()) {
			IMApplication.AppHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!TabProjectListFragment.this.isAdded()) {
						return;
					}
					TabProjectListFragment.this.showTipPop();
					IMApplication.saveProjectGuide(true);
				}
			}, 500);
		}
		// Runs last, after the header, adapter and footer exist, so any filter callback it
		// triggers can already refresh the list.
		mChoiseView.setDefaultOrder(1);
	}

	/**
	 * Called by PageFooter with the page number to load; a negative number sends no request.
	 */
	void loadNext(int page) {
		if (page >= 0) {
			addFilter(
					new JsonNormalGet("project.plist", new Pair<String, String>(
							"pagenum", String.valueOf(page))))
					.sendRequest(new IMJsonHttpHandler() {
						@Override
						public void onSuccess(final String json) {
							super.onSuccess(json);
							// The pull header is finished before the body is parsed, so it also
							// stops spinning when the response code is an error.
							header.onRefreshComplete();
							ProjectSimpleInfoResponse response = JsonUtils
									.string2Obj(json,
											ProjectSimpleInfoResponse.class);
							// A missing "projects" array is replaced by an empty list, so the
							// append below never gets null.
							if (response.projects == null) {
								response.projects = new ArrayList<ProjectSimpleInfo>();
							}
							if (response.code == 200) {
								compareJson(json);
								// The footer gets the page number and page count from the
								// response, which it uses to decide whether more pages can be
								// loaded.
								mPageFooter.updateStatus(response.pagenum,
										response.totalpage);
								mAdapter.addMore(response.projects);
							} else {
								ToastUtil.show(IMApplication.getContext(),
										response.msg);
							}
						}

						@Override
						public void onFailure(int statusCode, String json) {
							header.onRefreshComplete();
							super.onFailure(statusCode, json);
							// Marks the footer as failed so the user can see that this page did
							// not load.
							mPageFooter.updateFooterFail();
							ToastUtil.show(IMApplication.getContext(),
									R.string.pull_load_failed);
						}
					});
		}
	}

	/**
	 * Clears the rows, scrolls to the top and resets the footer to page 0 of 0 before any response
	 * arrives, so a failed refresh leaves an empty list rather than old rows.
	 */
	public void onRefresh() {
		if (mAdapter != null) {
			mAdapter.clear();
		}
		mListView.setSelectionFromTop(0, 0);
		mPageFooter.updateStatus(0, 0);
		// Given non-empty JSON, this handler swaps in its projects with change; it skips the
		// response code checks that the network handler below applies.
		ILocalHandler Handler = new ILocalHandler() {
			@Override
			public void onSuccessed(final String json) {
				if (!TextUtils.isEmpty(json)) {
					ProjectSimpleInfoResponse response = JsonUtils
							.string2Obj(json,
									ProjectSimpleInfoResponse.class);
					if (response.projects == null) {
						response.projects = new ArrayList<ProjectSimpleInfo>();
					}
					mAdapter.change(response.projects);
				}
			}
		};
		// No "pagenum" is sent here, unlike loadNext, so this request relies on the server's
		// default page.
		addFilter(new JsonNormalGet("project.plist")).sendRequest(Handler,
				new IMJsonHttpHandler() {
					@Override
					public void onSuccess(final String json) {
						super.onSuccess(json);
						header.onRefreshComplete();
						compareJson(json);
						ProjectSimpleInfoResponse response = JsonUtils
								.string2Obj(json,
										ProjectSimpleInfoResponse.class);
						if (response.projects == null) {
							response.projects = new ArrayList<ProjectSimpleInfo>();
						}
						// Code 102 opens the re-login dialog and leaves the list empty; only code
						// 200 updates the footer and rows.
						if (response.code == 102) {
							showReLoginDialog();
						} else if (response.code == 200) {
							compareJson(json);
							mPageFooter.updateStatus(response.pagenum,
									response.totalpage);
							mAdapter.change(response.projects);
						} else {
							ToastUtil.show(IMApplication.getContext(),
									response.msg);
						}
					}

					@Override
					public void onFailure(int statusCode, String json) {
						super.onFailure(statusCode, json);
						header.onRefreshComplete();
						ToastUtil.show(IMApplication.getContext(),
								R.string.pull_load_failed);
					}

				});
	}

	/**
	 * Every request gets "pagesize" set to 20, and only five known filter keys are copied. For
	 * example, filters {sheng: A, foo: B} gives the params pagesize=20 and sheng=A, and foo is
	 * dropped.
	 */
	JsonNormalGet addFilter(JsonNormalGet get) {
		get.getParams().put("pagesize", 20);
		if (get == null) {
			return get;
		}
		if (filters != null) {
			Iterator<String> iter = filters.keySet().iterator();
			if (filters.containsKey("sheng")) {
				get.getParams().put("sheng", filters.get("sheng"));
			}
			if (filters.containsKey("orderby")) {
				get.getParams().put("orderby", filters.get("orderby"));
			}
			if (filters.containsKey("domain")) {
				get.getParams().put("domain", filters.get("domain"));
			}
			if (filters.containsKey("need")) {
				get.getParams().put("need", filters.get("need"));
			}
			if (filters.containsKey("need_need")) {
				get.getParams().put("need_need", filters.get("need_need"));
			}
		}
		return get;
	}

	/**
	 * Binds each ProjectSimpleInfo into the same row layout that is used for the "create project"
	 * header.
	 */
	public class ProjectListAdapter extends AbstractAdapter<ProjectSimpleInfo> {
		ProjectListAdapter(Context context, List<ProjectSimpleInfo> data) {
			super(context, data);
		}

		@Override
		public View createView(final int position, View convertView,
				LayoutInflater inflater) {
			// Holder stays null when a recycled row is passed in, and is then read back from the
			// row's tag.
			Holder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_create_project,
						null);
				holder = new Holder();
				holder.head = (ImageView) convertView.findViewById(R.id.logo);
				holder.name = (TextView) convertView
						.findViewById(R.id.projectName);
				holder.name.getPaint().setFakeBoldText(true);
				holder.name.setSingleLine();
				holder.prjStep=(TextView) convertView.findViewById(R.id.prj_step);
				holder.city = (TextView) convertView
						.findViewById(R.id.projectCity);
				holder.domain = (TextView) convertView
						.findViewById(R.id.projectDomain);
				holder.needs = (TextView) convertView
						.findViewById(R.id.projectNeed);
				// The default logo is set only when a row is first inflated; loadImage then sets
				// the project logo on every bind.
				holder.head.setImageResource(R.drawable.ic_project_default);
				convertView.setTag(holder);
			}
			if (holder == null) {
				holder = (Holder) convertView.getTag();				
			}
			final ProjectSimpleInfo info = (ProjectSimpleInfo) getItem(position);
			IMApplication.loadImage(info.logo, holder.head);
			holder.name.setText(info.title);
			// The funding-stage label is shown only when it is non-empty and not one of the two
			// listed placeholder values; trimming first means padded placeholders are hidden too.
			if (!TextUtils.isEmpty(info.investment)
					&& !"未知".equals(info.investment.trim())
					&& !"未融资".equals(info.investment.trim())) {
				holder.prjStep.setVisibility(View.VISIBLE);
				holder.prjStep.setText(info.investment);
			}else {
				holder.prjStep.setVisibility(View.GONE);
			}
			// Builds "province-city", adding the scale after a space when it is present and not
			// the placeholder value.
			StringBuffer addrText=new StringBuffer();
			addrText.append(info.province);
			addrText.append("-");
			addrText.append(info.city);
			if (!TextUtils.isEmpty(info.scale)&&!"未知".equals(info.scale)) {
				addrText.append(" ");
				addrText.append(info.scale);
			}
			holder.city.setText(addrText.toString());
			StringBuffer busType=new StringBuffer();
			busType.append("领域: ");
			busType.append(info.domain);	
			if (!TextUtils.isEmpty(info.step)&&!"未知".equals(info.step)) {
				busType.append(" ");
				busType.append("阶段: ");
				busType.append(info.step);
			}
			holder.domain.setText(busType.toString());		
			// Only the first need is shown, as a bracketed type label from NeedUtils followed by
			// its content.
			if (info.needs != null && !info.needs.isEmpty()) {
				ProjectNeedItem.ProjectNeedInfo mneedInfo = info.needs.get(0);
				String openNeed = "[" + NeedUtils.convertNeedType(mneedInfo.typeHave+","+mneedInfo.typeNeed) + "]"+ mneedInfo.content;
				Resources resources = convertView.getResources();
				Drawable ItemSource = resources.getDrawable(R.drawable.ic_text_need);
				// The icon is drawn 5 px wider and taller than its natural size.
				ItemSource.setBounds(
						0,
						0,
						ItemSource.getIntrinsicWidth() + 5,
						ItemSource.getIntrinsicHeight() + 5);
				ImageSpan Spansource = new ImageSpan(ItemSource,
						ImageSpan.ALIGN_BOTTOM);
				SpannableString sp = new SpannableString(" 需求  " + openNeed);
				// Characters 0 to 4 cover " 需求 " (space, two characters, space), so the icon
				// replaces that text and one space is left before the need text.
				sp.setSpan(Spansource, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.needs.setText(sp);
				holder.needs.setVisibility(View.VISIBLE);
			} else {
				holder.needs.setVisibility(View.GONE);
			}
			
			// The click handler is attached on every bind and holds that bind's position, so a
			// recycled row opens the project it is currently showing.
			ViewHorizontalGesture.ViewAddHorizontalGesture(convertView, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tmp = new Intent(v.getContext(),
							ProjectPageActivity.class);
					tmp
							.putExtra("projectId",
									((ProjectSimpleInfo) mAdapter.getItem(position)).projectId);
					updateUserAction("查看");
					startActivity(tmp);
					((Activity) v.getContext()).overridePendingTransition(
							R.anim.right_in, R.anim.alpha_out);
				}
			});
			
			return convertView;
		}
	}

	/**
	 * Parsed with Gson; code and msg, read in the request handlers, come from BaseJsonMode.
	 */
	public static class ProjectSimpleInfoResponse extends BaseJsonMode{
		@SerializedName("projects")
		List<ProjectSimpleInfo> projects;
		@SerializedName("pagenum")
		int pagenum;
		@SerializedName("totalpage")
		int totalpage;
	}

	/**
	 * Gson fills these fields from the JSON keys in the annotations; step, for example, is read
	 * from "_status".
	 */
	public static class ProjectSimpleInfo {
		@SerializedName("project_id")
		public String projectId;
		@SerializedName("title")
		public String title;
		@SerializedName("logo")
		public String logo;
		@SerializedName("_investment")
		public String investment;
		@SerializedName("_status")
		public String step;
		@SerializedName("_sheng")
		public String province;
		@SerializedName("_shi")
		public String city;
		@SerializedName("_domain")
		public String domain;
		@SerializedName("_scale")
		public String scale;
		@SerializedName("needs")
		public List<ProjectNeedItem.ProjectNeedInfo> needs;
	}

	/**
	 * Caches the child views of one row so that binding does not look them up again.
	 */
	public class Holder {
		ImageView head;
		TextView name;
		TextView city;
		TextView prjStep;
		TextView domain;
		TextView needs;
	}

	public void showTipPop(){
		// Checks the guide flag again, so a tip that was already seen is not shown when this is
		// called directly.
		if (!IMApplication.getProjectGuide( )) {
		TextView tv =new TextView(getContext());
		tv.setText("你正在浏览：所有项目。点击顶部↑选项卡进行筛选");
		tv.setTextSize(14);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(0xcc000000);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		Resources res = getResources();
		int padding = res.getDimensionPixelSize(R.dimen.space_10_dp);
		tv.setPadding(padding, padding, padding, padding);
	    popupWindow =new  PopupWindow(tv,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Anchored to the real filter header, so the popup appears just below it.
	    popupWindow.showAsDropDown(DropView);
		IMApplication.AppHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Dismisses only if the popup is still showing and the activity is alive, because
				// the tab may have been hidden or the activity closed during the five seconds.
				if (popupWindow != null&&popupWindow.isShowing()
						 && getActivity()!=null&&!getActivity().isFinishing()
						) {
						popupWindow.dismiss();
					}
			}
		}, 5000);
		
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Hiding the tab while the tip is showing closes it and also saves the guide flag, so
			// the tip does not come back.
			if (popupWindow != null&&popupWindow.isShowing()) {
				popupWindow.dismiss();
				IMApplication.saveProjectGuide(true);
			}
		}
	}
}
