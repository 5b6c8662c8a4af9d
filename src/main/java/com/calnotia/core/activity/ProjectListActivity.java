package com.calnotia.core.activity;

import android.os.Bundle;

import com.calnotia.core.R;
import com.calnotia.core.activity.ProjectModule.TabProjectListFragment;

public class ProjectListActivity extends BaseActivity {
	TabProjectListFragment mProjectListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_empty);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment is added on the first resume only, unless the fragment manager restored one.
		// Later resumes skip it, so it is never stacked twice.
		if (mProjectListFragment == null) {
			mProjectListFragment = (TabProjectListFragment) getSupportFragmentManager().findFragmentById(R.id.ll_root);
		}
		if (mProjectListFragment == null) {
			mProjectListFragment = new TabProjectListFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.ll_root, mProjectListFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		// Default back handling runs only when the fragment's onBackPress returns false.
		if (!mProjectListFragment.onBackPress()) {
			super.onBackPressed();
		}
	}

}
