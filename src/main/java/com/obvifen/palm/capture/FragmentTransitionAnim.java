/*
 * Plays the capture screen's opening transition: two views slide by their top and bottom
 * animations, and as soon as the bottom one starts the observer is told to show the camera
 * fragment, so the camera appears while the animation runs. notifyCameraOK fades the whole
 * inflated layout out and depends on onCreateView having run, since it uses layoutView and the
 * host activity.
 */
package com.obvifen.palm.capture;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obvifen.palm.R;

/** 过渡动画的Fragment */
@SuppressLint("ValidFragment")
public class FragmentTransitionAnim extends Fragment {

	private View layoutView;
	AnimObserver mObserver;

	public FragmentTransitionAnim() {
		super();
	}

	/**
	 * Takes the observer directly, which is why the ValidFragment lint check is suppressed.
	 */
	FragmentTransitionAnim(AnimObserver observer) {
		super();
		mObserver = observer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutView = inflater.inflate(
				R.layout.yxpalm_capture_transition_anim_fragment, container,
				false);

		Animation animTop = AnimationUtils.loadAnimation(getActivity(),
				R.anim.capture_anim_move_top);
		View ivAnimTop = layoutView.findViewById(R.id.yxpalm_iv_transition_anim_top);		
		ivAnimTop.startAnimation(animTop);
		
		Animation animBottom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.capture_anim_move_bottom);
		View ivAnimBottom = layoutView.findViewById(R.id.yxpalm_iv_transition_anim_bottom);		
		ivAnimBottom.startAnimation(animBottom);
		animBottom.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The observer is only set by the package constructor; an instance recreated by
				// the system through the public no-argument constructor has none, so the callback
				// is skipped.
				if(null != mObserver){
					mObserver.onShowFragmentCamera();
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		return layoutView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	public void notifyCameraOK(){
		Animation alpha = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out);
		layoutView.startAnimation(alpha);
	}
	
	interface AnimObserver{
		void onShowFragmentCamera();
	}
}
