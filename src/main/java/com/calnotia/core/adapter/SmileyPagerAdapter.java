/*
 * Splits numbered smiley names into fixed-size pages and hands each page to a new SmileyFragment
 * with the stored click listener, so the listener must be set before pages are created for them to
 * receive it.
 */
package com.calnotia.core.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calnotia.core.fragment.SmileyFragment;

import java.util.ArrayList;
import java.util.List;

public class SmileyPagerAdapter extends FragmentPagerAdapter {
	private static final String TAG = SmileyPagerAdapter.class.getSimpleName();
	private static final int SMILEY_MAX_INDEX = 89; // 表情最大下标
	private static final int SMILEY_PAGE_SIZE = 20; // 每页20个表情
	/**
	 * Integer division gives 85 / 20 = 4, plus 1, so there are 5 pages.
	 */
	private static final int SMILEY_PAGE_COUNT = (85 / SMILEY_PAGE_SIZE) + 1; // 表情页数
	private SmileyFragment.SmileyOnItemClickLisenter mSmileyOnItemClickLisenter;

	public SmileyPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return SmileyFragment.newInstance(getPageList(position), mSmileyOnItemClickLisenter);
	}

	@Override
	public int getCount() {
		return SMILEY_PAGE_COUNT;
	}

	private List<String> getPageList(int position) {
		List<String> list = new ArrayList<String>();
		int start = position * SMILEY_PAGE_SIZE;
		int end = start + SMILEY_PAGE_SIZE;
		// Page 4 runs from 80 to 99 but stops adding after smiley_89, giving 10 names plus the
		// delete entry.
		for (int i = start; i < end; i++) {
			if (i < (SMILEY_MAX_INDEX + 1)) {
				list.add("smiley_" + (i));
			}
		}
		list.size();
		// 最后一项为删除键
		list.add("");
		return list;
	}

	public void setSmileyOnItemClickLisenter(SmileyFragment.SmileyOnItemClickLisenter smileyOnItemClickLisenter) {
		this.mSmileyOnItemClickLisenter = smileyOnItemClickLisenter;
	}
}
