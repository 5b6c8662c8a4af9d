/*
 * Runs a full-screen pager of palm-placement guide pages with a dot indicator and leaves the guide
 * once the user swipes onto the final page. If the caller passed "from" as "capture", reaching
 * that page returns RESULT_OK. Otherwise it launches CaptureActivity with the same intent, then
 * passes that activity's result back and finishes.
 */
package com.obvifen.palm.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Window;
import android.view.WindowManager;

import com.obvifen.palm.R;
import com.obvifen.palm.capture.CaptureActivity;

public class GuideActivity extends FragmentActivity implements
		OnPageChangeListener {

	ViewPager mViewPager;
	GuidePagerAdapter mPagerAdapter;
	GuidePointView mPointsView;
	String mFrom = null;

	/**
	 * 不显示状态栏
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title and fullscreen requests must come before setContentView, or
		// requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.yxpalm_activity_guide);

		mFrom = getIntent().getStringExtra("from");
		mPagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
		mPointsView = (GuidePointView) findViewById(R.id.yxpalm_view_guide_points);
		// There is one dot per adapter page, so the blank final page also gets a dot.
		mPointsView.setPointNums(mPagerAdapter.getCount());

		mViewPager = (ViewPager) findViewById(R.id.yxpalm_guide_pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Example: with six pages, selecting position 5 triggers the exit, while positions 0 to 4
		// only move the highlighted dot.
		if (position + 1 == mPagerAdapter.getCount()) {
			if (mFrom != null && mFrom.equalsIgnoreCase("capture")) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				Intent intent = getIntent();
				intent.setClass(this, CaptureActivity.class);
				startActivityForResult(intent, 120);
			}

		} else {
			mPointsView.setFocusPoint(position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

}
