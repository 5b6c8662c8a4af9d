/*
 * Supplies the guide pages: one fragment per entry in the three parallel arrays, plus a trailing
 * blank page. The activity treats selecting that blank page as the end of the guide.
 */
package com.obvifen.palm.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.obvifen.palm.R;

public class GuidePagerAdapter extends FragmentPagerAdapter {

	/**
	 * The image, caption and sub-caption arrays are indexed together and must keep the same
	 * length.
	 */
	int[] resId = { R.drawable.yxpalm_guide_pager_ok,
			R.drawable.yxpalm_guide_pager_near,
			R.drawable.yxpalm_guide_pager_far,
			R.drawable.yxpalm_guide_pager_offset,
			R.drawable.yxpalm_guide_pager_ok };

	String[] resDesc = { "掌心离摄像头距离正好", "掌心离摄像头距离太近", "掌心离摄像头距离太远",
			"掌心离摄像头位置太偏", "掌心离摄像头距离正好" };

	String[] subResDesc = { "采集圈由红变绿", "采集圈变红", "采集圈变红", "采集圈变红", "采集圈由红变绿" };

	/**
	 * 构造方法
	 * 
	 * @param fm
	 */
	public GuidePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Left empty so that pages swiped out of range are never detached and keep their views.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	/**
	 * 获取item
	 */
	@Override
	public Fragment getItem(int position) {
		GuidePagerFragment pager = GuidePagerFragment.newInstance();
		// Only the last position skips setResID, so its fragment keeps -1 and renders blank.
		if (position + 1 != getCount()) {
			pager.setResID(resId[position], resDesc[position], subResDesc[position]);
		}
		return pager;
	}
	
	/**
	 * 容器大小
	 */
	@Override
	public int getCount() {
		return resId.length + 1;
	}

}
