/*
 * Shows one guide page: an image with a caption and a sub-caption. The values come from setResID
 * and are saved to the instance state bundle, so they survive recreation. A fragment that never
 * received values keeps mResId at -1 and creates no view, which is how the adapter's trailing page
 * stays empty.
 */
package com.obvifen.palm.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.palm.R;

public class GuidePagerFragment extends Fragment {

	/**
	 * -1 marks a page with no content; any other value is used as a drawable resource id.
	 */
	int mResId = -1;
	String mResDesc = "";
	String mSubResDesc = "";

	private static final String KEY_RES_ID = "guide_res_id";
	private static final String KEY_RES_DESC = "guide_res_desc";
	private static final String KEY_SUB_RES_DESC = "guide_sub_res_desc";

	/**
	 * 构造方法
	 */
	public static GuidePagerFragment newInstance() {
		return new GuidePagerFragment();
	}

	/**
	 * 设置资源ID
	 */
	public void setResID(int resid, String resDesc, String subResDesc) {
		// These values live in fields (kept across recreation via saved state), not in fragment
		// arguments, so they must be set before onCreateView runs.
		mResId = resid;
		mResDesc = resDesc;
		mSubResDesc = subResDesc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Testing for the key skips bundles that hold no saved guide values, so the field defaults
		// stay in place.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_RES_ID)) {
			mResId = savedInstanceState.getInt(KEY_RES_ID);
			mResDesc = savedInstanceState.getString(KEY_RES_DESC);
			mSubResDesc = savedInstanceState.getString(KEY_SUB_RES_DESC);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when unset, so a blank page restores as blank with -1.
		outState.putInt(KEY_RES_ID, mResId);
		outState.putString(KEY_RES_DESC, mResDesc);
		outState.putString(KEY_SUB_RES_DESC, mSubResDesc);
	}

	/**
	 * 创建view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		// Returning null here leaves the page empty instead of inflating the layout.
		if (mResId != -1) {
			rootView = inflater.inflate(R.layout.yxpalm_fragment1_guide,
					container, false);
			TextView textView = (TextView) rootView.findViewById(R.id.yxpalm_textview_guide_pic_desc);
			textView.setText(mResDesc);
			TextView textViewSub = (TextView) rootView.findViewById(R.id.yxpalm_textview_guide_pic_sub_desc);
			textViewSub.setText(mSubResDesc);
			ImageView ivPic = (ImageView) rootView.findViewById(R.id.imgView_guide_pic);
			ivPic.setImageResource(mResId);
		}
		return rootView;
	}

}
