/*
 * Discovery tab that links to the project market and the need market, with three shortcut labels
 * for top need types. The labels come from cached JSON of the top three needs. When the cache is
 * empty, the first three needTypes resource strings are shown and the top needs are requested from
 * the server. A response with at least three entries is cached and the labels are reloaded, and
 * the labels refresh on resume and on every hidden change. The title's right button opens need
 * publishing only for users whose info is registered, and tapping a label opens the need list
 * filtered by that label's text.
 */
package com.calnotia.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.NeedModule.EditPublishNeedActivity;
import com.calnotia.core.activity.NeedModule.NeedListActivity;
import com.calnotia.core.activity.ProjectListActivity;
import com.calnotia.core.activity.login.LoginServer;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.NeedUtils;
import com.calnotia.core.widget.title.TitleView;

/**
 * 导航-发现的fragment <br>
 * 项目市场<br>
 * 需求市场<br>
 */
public class TabFinderFragment extends BaseFragment implements View.OnClickListener {
	TitleView mTitleView;
	TextView mNeed0, mNeed1, mNeed2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflating with a null root returns the layout's root unattached; the container is not
		// used.
		return inflater.inflate(R.layout.fragment_find, null);
	}
 
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.project).setOnClickListener(this);
		mNeed0 = (TextView) view.findViewById(R.id.Need0);
		mNeed1 = (TextView) view.findViewById(R.id.Need1);
		mNeed2 = (TextView) view.findViewById(R.id.Need2);
		//需求自定义控件
		view.findViewById(R.id.Need).setOnClickListener(this);

		//先配置标题栏
		mTitleView = (TitleView) view.findViewById(R.id.TitleView);
		mTitleView.setTitle(R.string.find, null);
		mNeed0.setOnClickListener(this);
		mNeed1.setOnClickListener(this);
		mNeed2.setOnClickListener(this);
		//通过标题栏的右侧按钮发布需求
		mTitleView.setRightImg(R.drawable.ic_publish_need, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//判断用户是否配置信息
				if (!IMApplication.getUserInfoRegisterState()) {
					// A confirmation dialog is shown instead of the editor while the registration
					// state is false.
					DialogUtils.showConfirmFillConfig(v.getContext());
				} else {
					
					updateUserAction("发布需求");
					Intent intent = new Intent();
					intent.setClass(getActivity(), EditPublishNeedActivity.class);
					startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onResume() {
		// 恢复读取缓存中的最新的三个需求 
		super.onResume();
		loadNeedTopThree();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// 恢复读取缓存中的最新的三个需求 
		super.onHiddenChanged(hidden);
		// This reloads on both hide and show, because hidden is not checked.
		loadNeedTopThree();
	}

	void loadNeedTopThree() {
		// On the empty-cache path, placeholder names are shown first and then the server is asked.
		// A successful fetch calls back into this method, which then takes the cached branch, so
		// there is no repeated fetch.
		if (TextUtils.isEmpty(IMApplication.getFindNeedTopThree())) {
			String[] Needtypes = getContext().getResources().getStringArray(R.array.needTypes);
			mNeed0.setText(Needtypes[0]);
			mNeed1.setText(Needtypes[1]);
			mNeed2.setText(Needtypes[2]);
			loadNetTopNeedTree();
		} else {
			String ss = IMApplication.getFindNeedTopThree();
			Gson gson = new Gson();
			LoginServer.NeedTop nTop = gson.fromJson(ss, LoginServer.NeedTop.class);
			// Each top-need entry's convert() gives two strings, which are joined with a comma and
			// mapped to a label by NeedUtils.convertNeedType2. Indexes 0 to 2 rely on the cached
			// list having at least three entries.
			String[] strs = nTop.topNeed.get(0).convert();
			mNeed0.setText(NeedUtils.convertNeedType2(strs[0] + "," + strs[1]));
			strs = nTop.topNeed.get(1).convert();
			mNeed1.setText(NeedUtils.convertNeedType2(strs[0] + "," + strs[1]));
			strs = nTop.topNeed.get(2).convert();
			mNeed2.setText(NeedUtils.convertNeedType2(strs[0] + "," + strs[1]));
		}
	}

	void loadNetTopNeedTree() {
		JsonNormalGet getTopNeed = new JsonNormalGet("need.needListTop");
		getTopNeed.sendRequest(new IMJsonHttpHandler() {

			@Override
			public void onSuccess(String str) {
				super.onSuccess(str);
				Gson gson = new Gson();
				LoginServer.NeedTop nTop = gson.fromJson(str, LoginServer.NeedTop.class);
				// A null or short response is neither cached nor shown, so the placeholder labels
				// stay.
				if (nTop == null || nTop.topNeed == null || nTop.topNeed.size() < 3) {
					return;
				}
				// The parsed object is serialized again and stored, so later reads take the cached
				// branch.
				IMApplication.saveFindNeedTopThree(gson.toJson(nTop));
				loadNeedTopThree();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.project:
			//项目市场
			startActivity(new Intent(v.getContext(), ProjectListActivity.class));
			break;
		case R.id.Need0:
		case R.id.Need1:
		case R.id.Need2:
			//需求市场
			TextView tv = (TextView) v;
			Intent intent = new Intent(v.getContext(), NeedListActivity.class);
			// The trimmed label text is passed as the need type; for example, a label of " X " is
			// sent as "X".
			intent.putExtra("PARAM_NEED_TYPE", tv.getText().toString().trim());
			startActivity(intent);
			break;
		case R.id.Need:
			//需求市场
			startActivity(new Intent(v.getContext(), NeedListActivity.class));
			break;

		}
	}

}
