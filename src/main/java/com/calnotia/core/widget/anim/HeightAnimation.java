/*
 * Slides a view vertically by its own measured height. With isOut it moves from its place up by
 * one height; otherwise it moves from one height above back into place.
 */
package com.calnotia.core.widget.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.calnotia.core.utils.ViewUtils;

public class HeightAnimation extends Animation {
    boolean IsOut;
    int height;
    public HeightAnimation(boolean isOut,View view) {
        IsOut = isOut;
        ViewUtils.measureView(view);
        height = view.getMeasuredHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        float dy = interpolatedTime * height;
        // Example: height 200 at time 0.25 gives -50 when out and -150 when in.
        t.getMatrix().postTranslate(0f,IsOut?-dy:dy- height);
    }
}
