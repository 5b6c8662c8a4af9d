/*
 * Inflates a single logo image and attaches the updating_logo_anim animation to it each time the
 * view is created, so the logo animates while this fragment is shown.
 */
package com.obvifen.palm.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obvifen.palm.R;

public class FragmentUpdatingAnimLogo extends Fragment{
	ImageView mIvUpdateLogo;
	Animation mAnimUpdateLogo;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{

		View view = inflater.inflate(R.layout.yxpalm_updating_anim_logo_fragment, container, false);	
		mIvUpdateLogo = (ImageView)view.findViewById(R.id.yxpalm_iv_updating_logo);
		mAnimUpdateLogo = AnimationUtils.loadAnimation(getActivity(), R.anim.updating_logo_anim);
		// The image and the animation are kept in fields, but nothing here starts, stops or
		// replaces the animation after attaching it.
		mIvUpdateLogo.setAnimation(mAnimUpdateLogo);
		
		return view;
	}//end of onCreateView
}
