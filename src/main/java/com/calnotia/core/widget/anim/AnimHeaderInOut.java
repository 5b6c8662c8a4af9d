/*
 * Shows or hides a header view in response to list scrolling. Scrolling back toward earlier items
 * fades the header in and slides it down into place; scrolling further on fades it out and slides
 * it up by its measured height. The constructor builds both 500 ms animator sets and a scroll
 * listener, which a caller must attach to the list through getOnScrollListener.
 */
package com.calnotia.core.widget.anim;

import android.view.View;
import android.widget.AbsListView;

import com.calnotia.core.utils.ViewUtils;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class AnimHeaderInOut {

	public AbsListView.OnScrollListener getOnScrollListener() {
		return listener;
	}

	AbsListView.OnScrollListener listener;

	public AnimHeaderInOut(View view) {
		animFilter = view;
		mAnimIn = new AnimatorSet();
		// The value returned by ViewUtils.measureView is the slide distance; the hidden header
		// sits that far above its position.
		float _height = ViewUtils.measureView(animFilter);
		ValueAnimator animPositionIn = ObjectAnimator.ofFloat(animFilter,
				"translationY", -_height, 0);
		animPositionIn.setInterpolator(new EaseCubicInterpolator());
		ValueAnimator animPositionOut = ObjectAnimator.ofFloat(animFilter,
				"translationY", 0, -_height);
		animPositionOut.setInterpolator(new EaseCubicInterpolator());
		ObjectAnimator animZIn = ObjectAnimator.ofFloat(animFilter, "alpha", 0,
				1);
		animZIn.setInterpolator(new EaseCubicInterpolator());
		ObjectAnimator animZOut = ObjectAnimator.ofFloat(animFilter, "alpha",
				1, 0);
		animZOut.setInterpolator(new EaseCubicInterpolator());
		mAnimIn.playTogether(animZIn, animPositionIn);

		mAnimIn.setDuration(500);
		mAnimOut = new AnimatorSet();
		mAnimOut.playTogether(animZOut, animPositionOut);
		mAnimOut.setDuration(500);

		listener = new AbsListView.OnScrollListener() {
			// -1 marks that no scroll has been seen yet; the first callback only seeds it, so it
			// starts no animation.
			int lastFirstVisibleItem = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (lastFirstVisibleItem == -1) {
					lastFirstVisibleItem = firstVisibleItem;
				}
				// Example: the first visible item going from 5 to 4 while the header is fully
				// transparent starts the in animation. The exact 0 and 1 alpha checks ignore
				// changes while either animation is part way through.
				if (firstVisibleItem < lastFirstVisibleItem
						&& ViewHelper.getAlpha(animFilter) == 0) {
					mAnimIn.start();
				} else if (firstVisibleItem > lastFirstVisibleItem
						&& ViewHelper.getAlpha(animFilter) == 1) {

					mAnimOut.start();

				}
				lastFirstVisibleItem = firstVisibleItem;
			}
		};
	}

	AnimatorSet mAnimIn;
	AnimatorSet mAnimOut;
	View animFilter;

}
