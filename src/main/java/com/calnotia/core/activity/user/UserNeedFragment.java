/*
 * Shows a user's needs in two tabs. One tab is backed by the need.need_list request and the other
 * by need.WhoNeedRespond, and the radio group switches which request is active. It works in two
 * layouts. Standalone, a DataSetObserver on the adapter rebuilds a vertical LinearLayout from
 * header views, item views and footer views. Hosted by ProjectPageActivity through addHeader(root,
 * listView), a PushHeader drives pull-to-refresh and a PageFooter requests further pages. loadData
 * fetches the first page for whichever request mNormalGet holds, and initMoreData appends later
 * pages. setUserId and setProjectId must run before addHeader, because the user_id parameter,
 * owner labels and create-need card are fixed the first time headers are built.
 */
package com.calnotia.core.activity.user;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.NeedModule.EditPublishNeedActivity;
import com.calnotia.core.activity.NeedModule.NeedListActivity;
import com.calnotia.core.activity.ProjectModule.ProjectNeedItem;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IProFragment so a project page can host it inside its own list, and OnRefreshListener
 * so a reload can be requested from outside.
 */
public class UserNeedFragment extends BaseFragment implements PushHeader.OnRefreshListener,
		ProjectPageActivity.IProFragment {

	LinearLayout linearLayout;

	PushHeader header;
	
	/**
	 * Views shown above the items: the tab bar and, for the owner when publishing is allowed, the
	 * create-need card; built once by addHeader().
	 */
	ArrayList<View> headers = new ArrayList<View>();

	/**
	 * Views shown below the items in the standalone layout; only a bottom-bar spacer, added when a
	 * user id is set.
	 */
	ArrayList<View> footers = new ArrayList<View>();

	PageFooter pageFooter;

	ProjectNeedListAdapter mAdapter;

	RadioGroup mGroup;

	View creatNeed;

	/**
	 * Only checked for emptiness in loadData: with no project id and userId 0 nothing is
	 * requested.
	 */
	String projectId;
	
	/**
	 * 0 means no specific user; addHeader treats 0 like the signed-in user when choosing owner
	 * labels.
	 */
	long userId;
	
	boolean isOwner;

	Context ctx;

	/**
	 * The request of the current tab; loadData, loadMore and the response handlers compare it by
	 * reference with mNormalOtherNeeds to tell the tabs apart.
	 */
	JsonNormalGet mNormalGet;

	ProjectPageActivity.ProjectInfo info;

	/**
	 * Swaps the active request on a tab change, shows the create-need card only on the R.id.me
	 * tab, and clears the list before reloading so the previous tab's items are not mixed with the
	 * new ones.
	 */
	RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if (checkedId == R.id.me) {
				if (creatNeed != null) {
					creatNeed.setVisibility(View.VISIBLE);
				}
				mNormalGet = mNormalMyNeed;
			} else {
				if (creatNeed != null) {
					creatNeed.setVisibility(View.GONE);
				}
				mNormalGet = mNormalOtherNeeds;
			}

			mAdapter.clear();
			loadData();

		}
	};

	JsonNormalGet mNormalOtherNeeds = new JsonNormalGet("need.WhoNeedRespond");

	JsonNormalGet mNormalMyNeed = new JsonNormalGet("need.need_list");

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows that are not adapter items, such as header views added to the ListView, report
			// id -1 and are skipped; id rather than position indexes the adapter, since position
			// also counts header rows.
			if (id >= 0) {
				ProjectNeedItem.ProjectNeedInfo info = mAdapter.getItem((int) id);
				Intent intent = new Intent();
				intent.putExtra("trend_id", info.trendId);
				intent.putExtra("PROJECT_MODE", true);
				intent.setClass(getContext(), TrendPageActivity.class);
				getContext().startActivity(intent);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The standalone layout is a plain vertical LinearLayout, not a ListView; the observer
		// registered in onViewCreated fills it.
		linearLayout = new LinearLayout(inflater.getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return linearLayout;
	}

	@Override
	public void addHeader(ViewGroup root, ListView listView) {
		// root is emptied and refilled with this fragment's header views, and the ListView's
		// adapter is detached before the new PushHeader and PageFooter are built on it.
		root.removeAllViews();
		// The host's context is stored so getContext() works before this fragment has a view of
		// its own.
		setContext(root.getContext());

		addHeader();

		for (View view : headers) {
			root.addView(view);
		}

		listView.setAdapter(null);
		// Pulling reloads page one through loadData.
		header = new PushHeader(listView, new PushHeader.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadData();
			}
		}, false);

		root.addView(header.getHeader());
		header.onRefreshComplete();

		pageFooter = new PageFooter(listView, getAdapter());
		// Paging starts as 0 of 0 pages until a response arrives.
		pageFooter.updateStatus(0, 0);

		listView.setOnItemClickListener(itemClickListener);

		pageFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
			@Override
			public void loadMore(int nextPage) {
				// The page number is replaced rather than added again, so each request carries
				// only the latest page; loadData removes it to return to page one.
				mNormalGet.getParams().remove("pagenum");
				mNormalGet.getParams().put("pagenum", Integer.toString(nextPage));


				mNormalGet.sendRequest(new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String json) {
						super.onSuccess(json);
						initMoreData(json);
					}

					@Override
					public void onFailure(int statusCode, String json) {
						super.onFailure(statusCode, json);
						pageFooter.updateFooterFail();
					}
				});
			}
		});
	}

	@Override
	public void show() {
		// Loads only when the list is empty, so returning to a filled tab keeps its items; any
		// refresh in progress is completed before a new one starts.
		if (mAdapter == null || mAdapter.getCount() <= 0) {

			if (header != null) {
				header.onRefreshComplete();
				header.onRefresh();
			}

		}
	}

	public void setContext(Context context) {
		this.ctx = context;
	}

	@Override
	public Context getContext() {
		// Sources in order: the context from setContext, then the standalone layout, then the
		// fragment view; the last throws if no view exists yet.
		return ctx != null ? ctx : (linearLayout != null ? linearLayout.getContext() : getView().getContext());
	}

	@Override
	public ListAdapter getAdapter() {

		// Created lazily for the hosted layout; onViewCreated assigns its own adapter in the
		// standalone layout.
		if (mAdapter == null) {
			mAdapter = new ProjectNeedListAdapter(getContext(), new ArrayList<NeedListActivity.NeedInfo>());
		}

		return mAdapter;
	}

	public int getHeaderCount() {
		return headers.size();
	}

	public int getFooterCount() {
		return footers.size();
	}

	public void addFooters() {
		if (footers.isEmpty()) {
			footers.add(ViewUtils.getBottomBarHeightView(getView().getContext()));
		}
	}
	
	/**
	 * setUserId also sets isOwner, so whichever of the two runs last decides it.
	 */
	public void setProjectId(String projectId, boolean isOwner, ProjectPageActivity.ProjectInfo info) {
		this.projectId = projectId;
		this.isOwner = isOwner;
		this.info = info;
	}
	
	public void addHeader() {
		// Runs once: later calls find headers filled and keep the existing tabs, parameters and
		// card.
		if (headers.isEmpty()) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_project_user_list, null);
			headers.add(view);
			mGroup = (RadioGroup) view.findViewById(R.id.title_change);
			// Checked before the listener is attached, so this first selection does not trigger a
			// load; mNormalGet is set to match by hand.
			mGroup.check(R.id.me);

			// user_id is fixed into both requests here; changing userId afterwards does not update
			// them.
			mNormalMyNeed.getParams().add("user_id", Long.toString(userId));
			mNormalOtherNeeds.getParams().add("user_id", Long.toString(userId));

			mNormalGet = mNormalMyNeed;

			mGroup.setOnCheckedChangeListener(listener);
			((RadioButton) mGroup.getChildAt(0)).setText("他响应过的需求(0)");
			((RadioButton) mGroup.getChildAt(1)).setText("他发布的需求(0)");
			// Owner labels and the create-need card need both a zero or own user id and isOwner;
			// otherwise the labels set just above remain.
			if (userId == 0 || userId == IMApplication.getUserId_2()) {
				if (isOwner) {
					((RadioButton) mGroup.getChildAt(0)).setText("我响应过的需求(0)");
					((RadioButton) mGroup.getChildAt(1)).setText("我发布的需求(0)");

					// When the project does not allow publishing, no create-need card is built and
					// headers holds only the tabs.
					if (info != null && info.isAllow == 0) {
						return;
					}

					// The create-need card reuses a list item layout with its comment, card,
					// divider, content, control and verify parts hidden and 10dp extra top
					// padding.
					creatNeed = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_micro_item, null);
					creatNeed.findViewById(R.id.layout_comment).setVisibility(View.GONE);
					creatNeed.findViewById(R.id.card).setVisibility(View.GONE);
					creatNeed.findViewById(R.id.divider0).setVisibility(View.GONE);
					creatNeed.findViewById(R.id.content).setVisibility(View.GONE);
					creatNeed.findViewById(R.id.control).setVisibility(View.GONE);
					creatNeed.findViewById(R.id.img_verify).setVisibility(View.GONE);
					creatNeed.setPadding(creatNeed.getPaddingLeft(),
							creatNeed.getPaddingTop() + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()),
							creatNeed.getPaddingRight(),
							creatNeed.getPaddingBottom());

					TextView userName = (TextView) creatNeed.findViewById(R.id.text_name);
					// The name is made invisible at 1sp instead of gone, so it keeps only a tiny
					// slot in the layout.
					userName.setVisibility(View.INVISIBLE);
					userName.setTextSize(1);
					userName.setText("");

					TextView time = (TextView) creatNeed.findViewById(R.id.time);
					time.setTextColor(getContext().getResources().getColor(R.color.text_grey));
					time.setVisibility(View.VISIBLE);
					time.setText("找搭档?找投资？发布你的创业需求，让创业者们来响应你！");
					time.setSingleLine(false);
					ImageView topView = (ImageView) creatNeed.findViewById(R.id.imgHead);
					topView.setImageResource(R.drawable.ic_pub_mark);
					creatNeed.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Users whose registration info is incomplete get a prompt instead of
							// the publish screen.
							if(!IMApplication.getUserInfoRegisterState())
							{
								DialogUtils.showConfirmFillConfig(v.getContext());
								return;
							}

							Intent intent = new Intent(getContext(), EditPublishNeedActivity.class);
							// With project info, the publish screen is told which project the new
							// need belongs to.
							if (info != null) {
								intent.putExtra("has_project", true);
								intent.putExtra("PROJECT_NAME", info.title);
								intent.putExtra("PROJECT_ID", info.projectId);
							}
							getContext().startActivity(intent);
						}
					});

					int padding = (int) getContext().getResources().getDimension(R.dimen.space_10_dp);
					ViewGroup layout = (ViewGroup) time.getParent();
					layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom() + padding);
					// Added after the tabs, so the card sits below them.
					headers.add(creatNeed);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result reloads, whatever requestCode or resultCode.
		onRefresh();
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
		// isOwner is derived from the signed-in user here, while setProjectId takes it from its
		// caller.
		this.isOwner = userId == IMApplication.getUserId_2();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		addHeader();

		// The bottom-bar spacer is only added when a specific user is shown.
		if (userId != 0) {
			addFooters();
		}

		// A fresh adapter replaces any built by getAdapter(), and the observer below is attached
		// to this one only.
		mAdapter = new ProjectNeedListAdapter(view.getContext(), new ArrayList<NeedListActivity.NeedInfo>());

		// Rebuild the inline layout (headers, items, footers) whenever the data changes
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Each change rebuilds the whole layout from scratch: headers, then one view per
				// item, then footers.
				linearLayout.removeAllViews();

				for (View view : headers) {
					linearLayout.addView(view);
				}

				for (int i = 0; i < mAdapter.getCount(); i++) {
					View convert = linearLayout.getChildCount() - getHeaderCount() - getFooterCount() > i ? linearLayout.getChildAt(getHeaderCount() + i) : null;

					final ProjectNeedItem.ProjectNeedInfo info = mAdapter.getItem(i);
					View v = mAdapter.getView(i, convert, null);

					ViewUtils.measureView(v);

					linearLayout.addView(v);
					// Standalone rows have no AdapterView, so each gets its own click handler
					// opening the trend page as itemClickListener does.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("trend_id", info.trendId);
							intent.putExtra("PROJECT_MODE", true);
							intent.setClass(v.getContext(), TrendPageActivity.class);
							UserNeedFragment.this.startActivity(intent);
						}
					});
				}

				for (View view : footers) {
					linearLayout.addView(view);
				}
			}
		});
		loadData();
	}

	@Override
	public void onRefresh() {
		if (header != null) {
			header.onRefresh();
		} else {
			loadData();
		}
	}

	public void loadData() {
		// No project and no user means nothing to fetch; a running pull refresh is still closed.
		if (TextUtils.isEmpty(projectId) && userId == 0) {
			if (header != null) {
				header.onRefreshComplete();
			}
			return;
		}

		// The blocking dialog appears only on an empty layout; reloading shown items relies on the
		// pull header.
		if (linearLayout != null && linearLayout.getChildCount() <= 0) {
			showLoadingDialog(R.string.data_loading);
		}
		if (pageFooter != null) {
			pageFooter.updateStatus(0, 0);
		}
		// Parses a response the same way as onSuccess below, but leaves the page footer, loading
		// dialog and tab labels untouched.
		ILocalHandler handler = new ILocalHandler() {
			@Override
			public void onSuccessed(String stringText) {
				// Every "[]" in the text becomes null, so an empty needs array parses as a null
				// list; e.g. "needs":[] turns into "needs":null.
				if (stringText.contains("[]")) {
					stringText = stringText.replace("[]", "null");
				}

				ProjectNeedResponse needRseponse = JsonUtils.string2Obj(stringText, ProjectNeedResponse.class);

				// Text that fails to parse empties the list and reports zero needs.
				if (needRseponse == null) {
					mAdapter.change(new ArrayList<NeedListActivity.NeedInfo>());
					if (NeedChange != null) {
						NeedChange.doNeedNum(0);
					}
					return;
				}

				// The pinned needtop item goes first, but only for the own-needs request; with
				// needs null it becomes a one-item list.
				if (needRseponse.needtop != null && mNormalGet != mNormalOtherNeeds) {
					if (needRseponse.needs == null) {
						needRseponse.needs = new ArrayList<NeedListActivity.NeedInfo>();
					}
					needRseponse.needs.add(0, needRseponse.needtop);
				}

				if (needRseponse.code == 200) {

					if (needRseponse.needs == null) {
						mAdapter.change(new ArrayList<NeedListActivity.NeedInfo>());
					} else {
						mAdapter.setUser(needRseponse.user);
						if (NeedChange != null) {
							NeedChange.doNeedNum(needRseponse.needs.size());
						}
						mAdapter.change(needRseponse.needs);
					}
				} else {
					ToastUtil.show(IMApplication.getContext(), needRseponse.msg);
				}
			}

		};

		// Dropping pagenum and pagesize makes this a first-page request even after loadMore has
		// run.
		mNormalGet.getParams().remove("pagenum");
		mNormalGet.getParams().remove("pagesize");
		mNormalGet.sendRequest(handler, new IMJsonHttpHandler() {

			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				if (header != null) {
					header.onRefreshComplete();
				}
				dismissLoadingDialog();
				if (json.contains("[]")) {
					json = json.replace("[]", "null");
				}

				ProjectNeedResponse needRseponse = JsonUtils.string2Obj(json, ProjectNeedResponse.class);

				if (needRseponse == null) {
					mAdapter.change(new ArrayList<NeedListActivity.NeedInfo>());
					if (NeedChange != null) {
						NeedChange.doNeedNum(0);
					}
					return;
				}

				// From here needs is never null, so an empty page still updates the count, footer
				// and tab label.
				if (needRseponse.needs == null) {
					needRseponse.needs = new ArrayList<NeedListActivity.NeedInfo>();
				}

				// E.g. 3 needs plus a needtop give 4 rows, and the published-needs label below
				// then counts 4.
				if (needRseponse.needtop != null && mNormalGet != mNormalOtherNeeds) {
					needRseponse.needs.add(0, needRseponse.needtop);
				}

				if (needRseponse.code == 200) {

					compareJson(json);


					if (needRseponse.needs == null) {
						mAdapter.change(new ArrayList<NeedListActivity.NeedInfo>());
					} else {
						mAdapter.setUser(needRseponse.user);
						if (NeedChange != null) {
							NeedChange.doNeedNum(needRseponse.needs.size());
						}
						mAdapter.change(needRseponse.needs);
						if (pageFooter != null) {
							pageFooter.updateStatus(needRseponse.pagenum, needRseponse.totalpage);
						}
						// The responded tab shows the server's totalsize, while the other tab
						// counts the rows on this page, needtop included.
						if (mNormalGet == mNormalOtherNeeds) {
							if (isOwner == false) {
								((RadioButton) mGroup.getChildAt(0)).setText("他响应过的需求(" + needRseponse.totalsize + ")");
							} else {
								((RadioButton) mGroup.getChildAt(0)).setText("我响应过的需求(" + needRseponse.totalsize + ")");
							}
						} else {
							if (isOwner == false) {
								((RadioButton) mGroup.getChildAt(1)).setText("他发布的需求(" + needRseponse.needs.size() + ")");
							} else {
								((RadioButton) mGroup.getChildAt(1)).setText("我发布的需求(" + needRseponse.needs.size() + ")");
							}
						}
					}
				} else {
					ToastUtil.show(IMApplication.getContext(), needRseponse.msg);
				}
			}

			@Override
			public void onFailure(int statusCode, String json) {
				super.onFailure(statusCode, json);

				// On failure the pull header and dialog are closed too, and the items already
				// shown stay in place.
				if (header != null) {
					header.onRefreshComplete();
				}

				dismissLoadingDialog();
				ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
			}
		});
	}

	/**
	 * Appends a page from loadMore. Only pages for mNormalOtherNeeds are handled; a page for the
	 * own-needs request is dropped.
	 */
	void initMoreData(String stringText) {
		if (mNormalGet == mNormalOtherNeeds) {
			if (stringText.contains("[]")) {
				stringText = stringText.replace("[]", "null");
			}

			ProjectNeedResponse needRseponse = JsonUtils.string2Obj(stringText, ProjectNeedResponse.class);

			// A page that fails to parse empties the whole list rather than keeping earlier pages.
			if (needRseponse == null) {
				mAdapter.change(new ArrayList<NeedListActivity.NeedInfo>());
				if (NeedChange != null) {
					NeedChange.doNeedNum(0);
				}
				return;
			}

			if (needRseponse.needtop != null) {
				if (needRseponse.needs == null) {
					needRseponse.needs = new ArrayList<NeedListActivity.NeedInfo>();
				}
				needRseponse.needs.add(0, needRseponse.needtop);
			}

			if (needRseponse.code == 200) {

				if (needRseponse.needs == null) {
					mAdapter.addMore(new ArrayList<NeedListActivity.NeedInfo>());
				} else {
					mAdapter.setUser(needRseponse.user);
					if (NeedChange != null) {
						// The count reported is this page's size, not the running total.
						NeedChange.doNeedNum(needRseponse.needs.size());
					}
					mAdapter.addMore(needRseponse.needs);
					pageFooter.updateStatus(needRseponse.pagenum, needRseponse.totalpage);
				}
			} else {
				ToastUtil.show(IMApplication.getContext(), needRseponse.msg);
			}
		}
	}

	/**
	 * Shape of a needs response as parsed by JsonUtils; code and msg come from BaseJsonMode.
	 */
	class ProjectNeedResponse extends BaseJsonMode {
		public int pagesize;

		public int totalsize;

		public int pagenum;

		public int totalpage;

		public List<NeedListActivity.NeedInfo> needs;

		/**
		 * A pinned need that loadData puts at the top of the own-needs list.
		 */
		public NeedListActivity.NeedInfo needtop;

		public ProjectPageActivity.UserInfo user;

	}

	class ProjectNeedListAdapter extends AbstractAdapter<NeedListActivity.NeedInfo> {
		/**
		 * When set by setUser, used as the author for every row instead of each need's own
		 * userInfo.
		 */
		ProjectPageActivity.UserInfo info;

		ProjectNeedListAdapter(Context context, List<NeedListActivity.NeedInfo> data) {
			super(context, data);
		}

		public void setUser(ProjectPageActivity.UserInfo info) {
			this.info = info;
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {

			ProjectNeedItem item;
			// Reuses convertView as a ProjectNeedItem; a view of any other type would fail the
			// cast.
			if (convertView == null) {
				item = new ProjectNeedItem(inflater.getContext());
			} else {
				item = (ProjectNeedItem) convertView;
			}

			// Without a list-wide user, each row shows its own need's userInfo; setUser may pass
			// null, which lands here.
			if (info == null) {
				item.setTrend(((ProjectNeedItem.ProjectNeedInfo) getItem(position)), ((NeedListActivity.NeedInfo) getItem(position)).userInfo, UserNeedFragment.this);
			} else {
				item.setTrend(((ProjectNeedItem.ProjectNeedInfo) getItem(position)), info, UserNeedFragment.this);
			}
			return item;
		}
	}

	public void setNeedChange(INeedChange NeedChange) {
		this.NeedChange = NeedChange;
	}

	/**
	 * Optional; told the row count after a successful parse, or zero when parsing fails.
	 */
	INeedChange NeedChange;

	public interface INeedChange {
		public void doNeedNum(int num);
	}
}
