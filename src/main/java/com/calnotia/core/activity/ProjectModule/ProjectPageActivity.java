/*
 * Shows a project's home screen. loadData fetches project.detail for the projectId extra, and
 * initData fills the header and the title bar from the reply. Five tabs share one TitleListView
 * underneath. showTab lets the chosen IProFragment put its header views into headRoot and swaps
 * the list adapter, so changing tabs rebuilds everything below the project head. mProjectInfo is
 * the shared state: it stays null until the first good reply. Until then only the detail tab
 * opens, and isOwner reads mProjectInfo to decide on the edit button and the business-canvas
 * entry. onResume reloads the project every time and refreshes the need or milestone tab when one
 * of them is showing.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.widget.TitleListView;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

import java.io.ByteArrayOutputStream;

/**
 * 项目主页：按 projectId 取 project.detail，头部显示项目，下面五个标签页（详情、需求、里程碑、讨论、关注）。
 * Tabs are hosted the way BaseUserFragment hosts its own: every tab puts its header into headRoot
 * and its adapter into the one TitleListView; the tab fragments are never attached.
 */
public class ProjectPageActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * A tab of this page (or of the user page): addHeader fills root with its header views,
	 * getAdapter gives the list adapter, show starts its first load.
	 */
	public interface IProFragment {
		void addHeader(ViewGroup root, ListView listView);

		ListAdapter getAdapter();

		void show();
	}

	TitleListView mTitleListView;
	TitleView titleBar;
	View projectHead;
	LinearLayout headRoot;
	View mScollTop;
	TextView mTabNeed;
	TextView mTabMark;
	TextView mTabComment;
	TextView mTabFocus;
	DetailFragment detailFragment;
	NeedFragment needFragment;
	ProjectMarkListFragment markFragment;
	CommentFragment commentFragment;
	FocusFragment focusFragment;
	/**
	 * The tab last passed to showTab. onResume, initData and setBusinessEntry compare against it
	 * so they act only on the visible tab.
	 */
	IProFragment mCurFragment;
	String projectId;
	/**
	 * Null until the first reply that has code 200 and a project, whether that reply is cached or
	 * from the network. Every later good reply replaces it.
	 */
	ProjectInfo mProjectInfo;
	/**
	 * The project's publisher from the same reply. It is passed to DetailFragment together with
	 * mProjectInfo.
	 */
	UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_page_listview);
		// Every caller puts the id as a String.
		projectId = getIntent().getStringExtra("projectId");
		mScollTop = findViewById(R.id.scrollTop);
		mTitleListView = (TitleListView) findViewById(R.id.TitleList);
		// Header order matters: the project head first, then headRoot, where the tabs add theirs.
		projectHead = View.inflate(this, R.layout.layout_project_page_head, null);
		mTitleListView.addHeaderView(projectHead);
		headRoot = new LinearLayout(this);
		headRoot.setOrientation(LinearLayout.VERTICAL);
		mTitleListView.addHeaderView(headRoot);
		titleBar = (TitleView) findViewById(R.id.TitleBar);
		// A transparent background, so the project head shows behind the bar.
		titleBar.setTitleBackgroud(new ColorDrawable(0x00000000));
		mTitleListView.setTitle(titleBar);
		mTitleListView.setFastTop(mScollTop);
		mTabNeed = (TextView) projectHead.findViewById(R.id.prj_page_tab_need);
		mTabMark = (TextView) projectHead.findViewById(R.id.prj_page_tab_mark);
		mTabComment = (TextView) projectHead.findViewById(R.id.prj_page_tab_comment);
		mTabFocus = (TextView) projectHead.findViewById(R.id.prj_page_tab_focus);
		projectHead.findViewById(R.id.prj_page_tab_detail).setOnClickListener(this);
		mTabNeed.setOnClickListener(this);
		mTabMark.setOnClickListener(this);
		mTabComment.setOnClickListener(this);
		mTabFocus.setOnClickListener(this);
		// The detail tab is selected at start; it fills once the project arrives.
		onClick(projectHead.findViewById(R.id.prj_page_tab_detail));
		mScollTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to position 0, the project head, with no offset and no animation.
				mTitleListView.setSelectionFromTop(0, 0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return, so edits made in EditProjectActivity or
		// ProjectBusinessModelActivity show up. A need or milestone may have been published too.
		loadData();
		// Only the visible tab is refreshed. The detail tab is updated by initData when loadData's
		// reply arrives, and the discussion and focus tabs are left as they are.
		if (mCurFragment == needFragment && needFragment != null) {
			needFragment.onRefresh();
		} else if (mCurFragment == markFragment && markFragment != null) {
			markFragment.onRefresh();
		}
	}

	/**
	 * Compares as text: the logged-in id goes through String.valueOf and is matched against the
	 * reply's user_id. Before the project is loaded this is always false.
	 */
	boolean isOwner() {
		return mProjectInfo != null
				&& String.valueOf(IMApplication.getUserId_2()).equals(mProjectInfo.userId);
	}

	@Override
	public void onClick(View v) {
		// The other tabs need the loaded project (owner, approval, trend id).
		if (mProjectInfo == null && v.getId() != R.id.prj_page_tab_detail) {
			return;
		}
		// All five tabs are cleared and then the tapped one is selected, so exactly one tab is
		// highlighted at a time.
		projectHead.findViewById(R.id.prj_page_tab_detail).setSelected(false);
		mTabNeed.setSelected(false);
		mTabMark.setSelected(false);
		mTabComment.setSelected(false);
		mTabFocus.setSelected(false);
		v.setSelected(true);
		switch (v.getId()) {
		case R.id.prj_page_tab_need:
			// Each tab fragment is created once and reused. Its count callback rewrites the tab
			// label, so doNeedNum(3) shows "需求(3)".
			if (needFragment == null) {
				needFragment = new NeedFragment();
				needFragment.setNeedChange(new NeedFragment.INeedChange() {
					@Override
					public void doNeedNum(int num) {
						mTabNeed.setText("需求(" + num + ")");
					}
				});
			}
			// The arguments are passed again on every switch, so a reload that changed the owner
			// or the project reaches the tab the next time it is opened.
			needFragment.setProjectId(projectId, isOwner(), mProjectInfo);
			showTab(needFragment);
			break;
		case R.id.prj_page_tab_mark:
			if (markFragment == null) {
				markFragment = new ProjectMarkListFragment();
				markFragment.setMarkChange(new ProjectMarkListFragment.IMarkChange() {
					@Override
					public void doMarkNum(int number) {
						mTabMark.setText("里程碑(" + number + ")");
					}
				});
			}
			// Only an isAllow of exactly 0 becomes false here. Any other number, for example 1 or
			// 2, counts as allowed.
			markFragment.setProjectId(projectId, isOwner(), mProjectInfo.isAllow != 0);
			showTab(markFragment);
			break;
		case R.id.prj_page_tab_comment:
			if (commentFragment == null) {
				commentFragment = new CommentFragment();
				commentFragment.setCommentChange(new CommentFragment.ICommentChange() {
					@Override
					public void doCommentNum(int comments) {
						mTabComment.setText("讨论(" + comments + ")");
					}
				});
			}
			// The discussion tab is keyed by the project's trend id, not by its project id.
			commentFragment.setTrendId(mProjectInfo.trendId, mProjectInfo.isAllow != 0);
			showTab(commentFragment);
			break;
		case R.id.prj_page_tab_focus:
			if (focusFragment == null) {
				focusFragment = new FocusFragment();
				focusFragment.setFocusChange(new FocusFragment.IFocusChange() {
					@Override
					public void doFocusNum(int size) {
						mTabFocus.setText("关注(" + size + ")");
					}
				});
			}
			focusFragment.setProjectId(projectId);
			showTab(focusFragment);
			break;
		default:
			// The default branch is the detail tab, including the first call from onCreate before
			// any project exists. In that case setProject is skipped and initData supplies the
			// data later.
			if (detailFragment == null) {
				detailFragment = new DetailFragment();
			}
			// addHeader inflates the detail views; setProject may only run after it.
			showTab(detailFragment);
			if (mProjectInfo != null) {
				detailFragment.setProject(mProjectInfo, mUserInfo);
			}
			// Before the project loads, or for a non-owner, this attaches nothing.
			setBusinessEntry();
			break;
		}
	}

	/**
	 * mCurFragment is assigned last, and setBusinessEntry runs after showTab returns, so that
	 * check already sees the new tab.
	 */
	void showTab(IProFragment fragment) {
		// All tabs share headRoot and the one list: each puts in its own header and adapter.
		fragment.addHeader(headRoot, mTitleListView);
		mTitleListView.setAdapter(fragment.getAdapter());
		fragment.show();
		mCurFragment = fragment;
	}

	/**
	 * The owner edits the business canvas by tapping it in the detail tab.
	 */
	void setBusinessEntry() {
		// The view is searched only inside headRoot, so it is found only while the detail tab's
		// header is there.
		View business = headRoot.findViewById(R.id.Business);
		if (business != null && mCurFragment == detailFragment && isOwner()) {
			business.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), ProjectBusinessModelActivity.class);
					// The editor gets both the id and the whole ProjectInfo as a JSON string.
					intent.putExtra("projectId", mProjectInfo.projectId);
					intent.putExtra(ProjectBusinessModelActivity.PARAM_PROJECT,
							JsonUtils.obj2String(mProjectInfo));
					startActivity(intent);
				}
			});
		}
	}

	void loadData() {
		// The loading dialog appears only on the first load. Later reloads from onResume refresh
		// without it.
		if (mProjectInfo == null) {
			showLoadingDialog(R.string.data_loading);
		}
		new JsonNormalGet("project.detail", new Pair<String, String>("project_id", projectId))
				.sendRequest(new ILocalHandler() {
					@Override
					public void onSuccessed(String json) {
						// Offline no request is sent, so the cached copy is all there is.
						if (!NetUtils.isNetworkWell(ProjectPageActivity.this)) {
							dismissLoadingDialog();
							if (TextUtils.isEmpty(json)) {
								ToastUtil.show(ProjectPageActivity.this, R.string.net_error);
								return;
							}
						}
						ProjectPageResponse data = JsonUtils.string2Obj(json, ProjectPageResponse.class);
						// A stored reply that fails to parse or carries an error is dropped
						// silently. Only the network path shows messages.
						if (data != null && data.code == 200 && data.project != null) {
							initData(data);
						}
					}
				}, new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String json) {
						super.onSuccess(json);
						dismissLoadingDialog();
						ProjectPageResponse data = JsonUtils.string2Obj(json, ProjectPageResponse.class);
						if (data == null) {
							ToastUtil.show(ProjectPageActivity.this, R.string.pull_load_failed);
						} else if (data.isNeedLogin() || data.isReLogin()) {
							showReLoginDialog();
						} else if (data.code != 200 || data.project == null) {
							ToastUtil.show(ProjectPageActivity.this, data.msg);
						} else {
							compareJson(json);
							initData(data);
						}
					}

					@Override
					public void onFailure(int statusCode, String errorMsg) {
						super.onFailure(statusCode, errorMsg);
						dismissLoadingDialog();
						ToastUtil.show(ProjectPageActivity.this, R.string.pull_load_failed);
					}
				});
	}

	void initData(ProjectPageResponse data) {
		// first is true only on the first successful reply, which is what hides the bar title just
		// once.
		boolean first = mProjectInfo == null;
		mProjectInfo = data.project;
		mUserInfo = data.user;
		titleBar.setTitle(mProjectInfo.title, null);
		// As on the user page, the title shows only once the list scrolls the head away.
		if (first) {
			titleBar.getTitleTextView().setVisibility(View.INVISIBLE);
		}
		IMApplication.loadImage(mProjectInfo.logo, (ImageView) projectHead.findViewById(R.id.prj_page_logo));
		((TextView) projectHead.findViewById(R.id.prj_page_title)).setText(mProjectInfo.title);
		// "省-市 规模" and "领域: x 阶段: y", as the project list rows show them.
		StringBuffer addrText = new StringBuffer();
		// For example, province 浙江, city 杭州 and scale 50人 give "浙江-杭州 50人". An empty or 未知 scale
		// leaves just "浙江-杭州".
		addrText.append(mProjectInfo.province);
		addrText.append("-");
		addrText.append(mProjectInfo.city);
		if (!TextUtils.isEmpty(mProjectInfo.scale) && !"未知".equals(mProjectInfo.scale)) {
			addrText.append(" ");
			addrText.append(mProjectInfo.scale);
		}
		((TextView) projectHead.findViewById(R.id.prj_page_city)).setText(addrText.toString());
		StringBuffer busType = new StringBuffer();
		busType.append("领域: ");
		busType.append(mProjectInfo.domain);
		// The stage follows the same rule: domain 电商 with step 未知 shows only "领域: 电商".
		if (!TextUtils.isEmpty(mProjectInfo.step) && !"未知".equals(mProjectInfo.step)) {
			busType.append(" 阶段: ");
			busType.append(mProjectInfo.step);
		}
		((TextView) projectHead.findViewById(R.id.prj_page_domain)).setText(busType.toString());
		// The edit button is attached on every reply for the owner and never removed for anyone
		// else.
		if (isOwner()) {
			titleBar.setRightBtn("编辑", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), EditProjectActivity.class);
					intent.putExtra(EditProjectActivity.PARAM_PROJECT_INFO,
							JsonUtils.obj2String(mProjectInfo));
					startActivity(intent);
				}
			});
		}
		// When another tab is showing, the detail tab gets the new data the next time it is
		// picked, through the default branch of onClick.
		if (detailFragment != null && mCurFragment == detailFragment) {
			detailFragment.setProject(mProjectInfo, mUserInfo);
			setBusinessEntry();
		}
	}

	/**
	 * Shrinks a bitmap until its PNG fits WeChat's 32K thumbnail limit (WeixinShare sends it as
	 * PNG).
	 */
	public static Bitmap compressImage(Bitmap image) {
		// Each pass encodes the current bitmap as PNG and halves both sides while the result is
		// over 32 KB. For example, a 400x400 image whose PNG is 120 KB goes to 200x200, then
		// 100x100, until it fits. A null input returns null, and an input that already fits is
		// returned as it is.
		Bitmap thumb = image;
		while (thumb != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
			// The one-pixel floor ends the loop even if the PNG never drops under the limit, so it
			// cannot run forever.
			if (out.size() <= 32 * 1024 || thumb.getWidth() <= 1 || thumb.getHeight() <= 1) {
				break;
			}
			thumb = Bitmap.createScaledBitmap(thumb, Math.max(1, thumb.getWidth() / 2),
					Math.max(1, thumb.getHeight() / 2), true);
		}
		return thumb;
	}

	/**
	 * The project.detail reply.
	 */
	public static class ProjectPageResponse extends BaseJsonMode {
		/**
		 * code, msg and the login checks used in loadData come from BaseJsonMode. Gson fills only
		 * project and user here.
		 */
		@SerializedName("project")
		public ProjectInfo project;
		// 发布者
		@SerializedName("user")
		public UserInfo user;
	}

	/**
	 * A project as project.detail gives it. The keys are those project.psave takes; a key with a
	 * leading underscore holds the display text of the id under the same key without it.
	 */
	public static class ProjectInfo {
		@SerializedName("project_id")
		public String projectId;
		@SerializedName("title")
		public String title;
		@SerializedName("logo")
		public String logo;
		@SerializedName("summary")
		public String summary;
		// 关键字，空格分隔
		@SerializedName("tags")
		public String keyWords;
		/**
		 * Kept as a String. isOwner compares it with the logged-in id as text, so "007" would not
		 * match 7.
		 */
		@SerializedName("user_id")
		public String userId;
		@SerializedName("_domain")
		public String domain;
		@SerializedName("domain")
		public String domainId;
		@SerializedName("_status")
		public String step;
		@SerializedName("status")
		public String stepId;
		@SerializedName("_scale")
		public String scale;
		@SerializedName("scale")
		public String scaleId;
		@SerializedName("investment")
		public String investmentId;
		// 秒
		@SerializedName("start_time")
		public String startTime;
		@SerializedName("_sheng")
		public String province;
		@SerializedName("sheng")
		public String provinceId;
		@SerializedName("_shi")
		public String city;
		@SerializedName("shi")
		public String cityId;
		@SerializedName("web_link")
		public String webSite;
		// 0 未通过审核
		@SerializedName("isallow")
		public int isAllow;
		// 项目讨论的动态
		@SerializedName("trend_id")
		public String trendId;
		// 商业画布
		public String xqtd;
		/**
		 * These fields and xqtd have no SerializedName, so Gson uses the field names themselves as
		 * the JSON keys.
		 */
		public String yfxf;
		public String jzdw;
		public String jjfa;
		public String gjzb;
		public String qd;
		public String cbfx;
		public String srly;
		public String mkys;
	}

	/**
	 * A user as the project replies give it (publisher, need authors).
	 */
	public static class UserInfo {
		@SerializedName("id")
		public String userId;
		@SerializedName("img_url")
		public String imgUrl;
		@SerializedName("nickname")
		public String nickName;
		@SerializedName("name_verify")
		public String nameVerify;
		@SerializedName("credit")
		public String credit;
		@SerializedName("name_explain")
		public String nameExplain;
		@SerializedName("_sheng")
		public String province;
		@SerializedName("_shi")
		public String city;
		@SerializedName("_startup_orientation")
		public String orient;
		@SerializedName("tags")
		public String tag;
	}
}
