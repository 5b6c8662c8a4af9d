/*
 * Creator-browsing tab. It embeds a UserListFragment's view, and a double tap on the title scrolls
 * that list to the top. A search button lazily builds a CreaterFinder, and a ChoiseView filter
 * reloads the list. During setup it takes a default province from the stored login-user JSON,
 * falls back to the stored profile JSON, and otherwise refreshes the list unfiltered. A one-time
 * guide popup then appears below the top bar. It closes after about five seconds or when the tab
 * is hidden, and either way the guide is marked as seen.
 */
package com.calnotia.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.SearchUserActivity;
import com.calnotia.core.activity.common.ChoiseView;
import com.calnotia.core.activity.login.LoginActivity;
import com.calnotia.core.model.UserProfileInfo;
import com.calnotia.core.widget.anim.AnimHeaderInOut;
import com.calnotia.core.widget.impl.CreaterFinder;
import com.nineoldandroids.animation.AnimatorSet;

import java.util.HashMap;

public class TabFindFragment extends BaseFragment {

	private UserListFragment mListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		startTime = System.currentTimeMillis();
		View layoutRoot = inflater.inflate(R.layout.fragment_tab_user, null);
		// topBar is kept as the anchor for the guide popup in showTipPop.
		topBar = layoutRoot.findViewById(R.id.topBar);
		return layoutRoot;
	}

	private void addFragment() {

		// This needs getView() to be non-null, so it only works after onCreateView; it is called
		// from onActivityCreated.
		ViewGroup viewGroup = (ViewGroup) getView().findViewById(R.id.viewTabContent);
		mListFragment = new UserListFragment();
		View view = mListFragment.onCreateView(LayoutInflater.from(getContext()), null, null);
		viewGroup.addView(view);
		mListFragment.onActivityCreated(null);
	}

	/**
	 * Returns true only when a search was open and has now been stopped. It returns false if there
	 * is no active search or the finder was never created.
	 */
	public boolean onBackPress() {
		boolean ret = false;
		if (mCreaterFinder != null && mCreaterFinder.isSearch()) {
			mCreaterFinder.stopSearch();
			ret = true;
		}
		return ret;
	}

	/**
	 * Stays null until the search button is first tapped.
	 */
	CreaterFinder mCreaterFinder;

	private void enterSearchUserActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SearchUserActivity.class);

	}

	AnimatorSet mAnimIn;
	AnimatorSet mAnimOut;
	View animFilter;
	ChoiseView choiseView;
	HashMap<String, String> filters;
	long creatTime;
	long startTime;
	long resumeTime;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		creatTime = System.currentTimeMillis();
		super.onActivityCreated(savedInstanceState);
		setPageTitle(R.string.project_creator, new View.OnClickListener() {
			private long lastTime;

			@Override
			public void onClick(View v) {
				// Two taps within 1000 ms scroll the list to the top. For example, a tap at 5000
				// ms stores 5000, and a second tap at 5600 ms (600 ms apart) scrolls. A value of 0
				// means no pending first tap, and the reset after scrolling makes a third tap
				// start a new pair.
				if (lastTime == 0 || System.currentTimeMillis() - lastTime > 1000) {
					lastTime = System.currentTimeMillis();
				} else {
					mListFragment.mListView.setSelectionFromTop(0, 0);
					lastTime = 0;
				}

			}
		});
		setRightImage(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The finder is built once from views in the top bar, the sort layout and the
				// title. HideGreyView(true) runs only at that creation.
				if (mCreaterFinder == null) {
					mCreaterFinder = new CreaterFinder(getView().findViewById(R.id.topBar).findViewById(
							R.id.search_bar), getView().findViewById(R.id.layoutSort), getTitleView(),
							getView().findViewById(R.id.topBar).findViewById(R.id.ChoiseView),getView().findViewById(R.id.topBar).findViewById(R.id.ChoiseView2));
					mCreaterFinder.HideGreyView(true);
				}

				mCreaterFinder.startSearch();

			}

		}, R.drawable.ic_search);

		animFilter = getView().findViewById(R.id.animFilter);
		choiseView = (ChoiseView) getView().findViewById(R.id.ChoiseView);
		choiseView.hideDomain();
		choiseView.setFilter(new ChoiseView.IFilter() {

			@Override
			public void filter(HashMap<String, String> filer) {
				// Stores the new filter, completes any pull-to-refresh in progress on the header,
				// then reloads the list.
				mListFragment.setFilter(filer);
				mListFragment.mHeader.onRefreshComplete();
				mListFragment.onRefresh();
			}
		});

		// This must come before the next line, which reads mListFragment.mPageFooter, and before
		// the refresh calls below.
		addFragment();
		// Scrolling the list animates the animFilter view in and out.
		mListFragment.mPageFooter.setOnScrollListener(new AnimHeaderInOut(animFilter).getOnScrollListener());

		//先用登录用户
		if (!TextUtils.isEmpty(IMApplication.getLoginUser())) {
			String ss = IMApplication.getLoginUser();
			Gson gson = new Gson();
			LoginActivity.LoginUser user = gson.fromJson(ss, LoginActivity.LoginUser.class);
			// A user with a non-empty province sets the default province and shows the tip. The
			// return then skips both the profile fallback and the unfiltered refresh at the end.
			if (user != null && !TextUtils.isEmpty(user.province) && !TextUtils.isEmpty(user.provinceId + "")) {
				choiseView.setDefaultProvince(user.provinceId + "", user.province + "");
				showTipPop(user.province+"");
				return;
			}
		}

		//再用个人信息
		if (!TextUtils.isEmpty(IMApplication.getUserInfo())) {
			// This is reached only when the stored login user is empty or has no province.
			String ss = IMApplication.getUserInfo();
			Gson gson = new Gson();
			UserProfileInfo user = gson.fromJson(ss, UserProfileInfo.class);
			if (user != null && !TextUtils.isEmpty(user.province) && !TextUtils.isEmpty(user.provinceId + "")) {
				choiseView.setDefaultProvince(user.provinceId + "", user.province + "");
				showTipPop(user.province+"");
				return;
			}
		} 
		
		// No province came from either source, so the list loads unfiltered and the tip's heading
		// falls back to the word for "all".
		mListFragment.onRefresh();
		showTipPop(null);
	}

	View topBar;
	PopupWindow popupWindow;

	public void showTipPop(String province) {
		// The tip is built only while the guide flag has not been saved. A new popupWindow
		// replaces the field on each such call.
		if (!IMApplication.getSearchUserGuide()) {
			TextView tipTxt = new TextView(getContext());
			String head = TextUtils.isEmpty(province) ? "所有" : province;
			String content = head + "的合伙人。点击顶部↑选项卡进行筛选";
			tipTxt.setText("你正在浏览：" + content);
			tipTxt.setTextSize(14);
			tipTxt.setTextColor(0xffffffff);
			tipTxt.setGravity(Gravity.CENTER);
			tipTxt.setBackgroundColor(0xcc000000);
			tipTxt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			int padding = getResources().getDimensionPixelSize(R.dimen.space_10_dp);
			tipTxt.setPadding(padding, padding, padding, padding);

			popupWindow = new PopupWindow(tipTxt, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The popup shows below topBar 300 ms after this call, and the second post closes it
			// at 5300 ms, so it is visible for about 5 seconds.
			IMApplication.AppHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					popupWindow.showAsDropDown(topBar);

				}
			}, 300);
			IMApplication.AppHandler.postDelayed((new Runnable() {

				@Override
				public void run() {
					// The flag is saved only if the popup is still showing at that moment. If the
					// popup was never shown, the guide appears again on a later call.
					if (popupWindow != null && popupWindow.isShowing()) {
						IMApplication.saveSearchUserGuide(true);
						popupWindow.dismiss();
					}
				}
			}), 5300);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the tab closes a visible tip and counts it as seen.
		if (hidden) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				IMApplication.saveSearchUserGuide(true);

			}
		}
	}
}
