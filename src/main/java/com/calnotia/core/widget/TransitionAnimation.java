/*
 * Cross-fades an ImageView from one drawable to another as an Animation. On each frame the old
 * drawable's alpha falls and the new one's rises by the same amount, and both are set on the view
 * as a fresh two-layer LayerDrawable.
 */
package com.calnotia.core.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class TransitionAnimation  extends Animation{
	
	Drawable oldDrawable;
	Drawable newDrawable;
	
	ImageView mView;
	
	public TransitionAnimation(Drawable oldDrawable,Drawable newDrawable,ImageView view){
		this.oldDrawable = oldDrawable;
		this.newDrawable = newDrawable;
		mView = view;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Example: interpolatedTime 0.5 gives alpa 127, so the old layer gets 128 and the new one
		// 127; the two always sum to 255.
		int alpa = (int) (interpolatedTime*255);
		
		oldDrawable.setAlpha(255-alpa);
		newDrawable.setAlpha(alpa);
		
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{oldDrawable,newDrawable});
		mView.setImageDrawable(layerDrawable);
	}
}
