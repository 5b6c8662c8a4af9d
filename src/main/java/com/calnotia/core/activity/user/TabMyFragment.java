/*
 * The home-screen tab for the signed-in user's own profile. It reuses BaseUserFragment, sets the
 * current user's id in onCreate, and loads once the view exists.
 */
package com.calnotia.core.activity.user;

import android.os.Bundle;
import android.view.View;

import com.calnotia.core.IMApplication;

/**
 * 首页"我"的标签: 登录用户自己的个人主页。HomeActivity在回到前台时调用loadData,
 * 再次切到本标签时调用onResume。
 */
public class TabMyFragment extends BaseUserFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 自己的id, loadTitle据此显示设置、编辑和二维码按钮
		setUserId(IMApplication.getUserId_2());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 第一次显示时加载资料, 之后由HomeActivity.onResume刷新
		loadData();
	}
}
