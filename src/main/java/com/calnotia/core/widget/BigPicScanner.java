/*
 * Activity that pages through the image URIs from its intent in a ViewPager of zoomable PhotoViews
 * and titles each page "n/total". In delete mode, a right button removes the current image,
 * records its URI and rebuilds the pager. Back then returns the removed URIs as the result instead
 * of simply closing.
 */
package com.calnotia.core.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class BigPicScanner extends BaseActivity {
	/**
	 * uriS shrinks with each deletion; data collects the removed URIs in the order they were
	 * deleted.
	 */
	List<String> uriS = new ArrayList<String>();
	List<String> data = new ArrayList<String>();
	public static final String PARAM_INDEX = "index", PARAM_URIS = "uris", PARAM_DELETE = "delete", RESULT_DATA = "data";
	ViewPager mPager;
	BigPicAdapter mAdapter;
	boolean isdelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_viewflow);
		isdelete = getIntent().getBooleanExtra(PARAM_DELETE, false);
		// The URI array extra is required; the start index defaults to 0 when absent.
		uriS.addAll(Arrays.asList(getIntent().getStringArrayExtra(PARAM_URIS)));
		int index = getIntent().getIntExtra(PARAM_INDEX, 0);
		mPager = (ViewPager) findViewById(R.id.view_pager);
		mPager.setBackgroundColor(0xff000000);
		if (isdelete) {
			setRightButton(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int cur = mPager.getCurrentItem();
					// Moves the current URI into data, then rebuilds on the previous page. For
					// example, deleting page index 2 of 4 leaves 3 images and shows index 1, while
					// deleting index 0 stays at 0.
					data.add(uriS.remove(cur));
					buildPager(Math.max(0, --cur));
				}
			}, R.string.delete);
		}
		buildPager(index);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Page numbers shown are 1-based: page index 0 is titled "1/total".
				setPageTitle((0x1 + arg0) + "/" + mAdapter.getCount());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	void buildPager(int index) {
		// Once the last image is deleted, back handling delivers the result and finishes the
		// activity.
		if (uriS.isEmpty()) {
			onBackPressed();
		}
		// A new adapter is needed because the adapter only stores a count, taken when it is built.
		mAdapter = new BigPicAdapter(uriS.size());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(index);
		setPageTitle((1 + index) + "/" + uriS.size());
	}

	@Override
	public void onBackPressed() {
		// In delete mode the result is always RESULT_OK with the removed URIs, possibly an empty
		// array.
		if (isdelete) {
			Intent intent = new Intent().putExtra(RESULT_DATA, data.toArray(new String[data.size()]));
			setResult(RESULT_OK, intent);
			this.finish();
		} else
			super.onBackPressed();
	}

	/**
	 * Pages read uriS by position, so this adapter must be replaced whenever uriS changes.
	 */
	class BigPicAdapter extends PagerAdapter {
		int size;

		public BigPicAdapter(int size) {
			this.size = size;
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own view, which destroyItem removes.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView imageView = new PhotoView(container.getContext());
			if (!uriS.get(position).trim().startsWith("http://") && !uriS.get(position).trim().startsWith("https://")) {
				IMApplication.loadImage(Uri.decode(Uri.fromFile(new File(uriS.get(position))).toString()), imageView, null);
			} else {
				IMApplication.loadImage(uriS.get(position), imageView, null);
			}
			container.addView(imageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			return imageView;
		}
	}
}
