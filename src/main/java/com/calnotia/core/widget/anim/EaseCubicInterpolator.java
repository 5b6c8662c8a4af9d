/*
 * Maps animation progress through a cubic ease-in, ease-out or ease-in-out curve chosen by state:
 * 0, 1 or 2, with any other value using ease-in-out. The no-argument constructor gives ease-in-out
 * from 0 to 1. The static helpers take time t, start b, change c and duration d. getInterpolation
 * always passes d as 1 and end as c, so the output runs from start to start plus end.
 */
package com.calnotia.core.widget.anim;

import android.view.animation.Interpolator;

public class EaseCubicInterpolator implements Interpolator {

    public EaseCubicInterpolator() {
        end = 1f;
        start = 0;
        state = 2;
    }

    public EaseCubicInterpolator(float start, float end) {
        this.end = end;
        this.start = start;
        state = 2;
    }
    
    public EaseCubicInterpolator(float start, float end, int state) {
        this.end = end;
        this.start = start;
        this.state = state;
    }
    
    public static final int IN = 0;
    public static final int OUT = 1;
    public static final int IN_OUT = 2;
    
    int state = 2;
    
    float start = 0;
    float end = 1f;

    @Override
    public float getInterpolation(float input) {
    	float value;
    	switch (state) {
		case 0:
			value = easeIn(input, start, end, 1f);
			break;
		case 1:
			value = easeOut(input, start, end, 1f);
			break;
		case 2:
			value = easeInOut(input, start, end, 1f);
			break;
		default:
			value = easeInOut(input, start, end, 1f);
			break;
		}
    	return value;
    }
    
    /**
     * Example: t 0.5 with b 0 and c 1 gives 0.125.
     */
    public static float easeIn(float t, float b, float c, float d) {
        float v;
        t /= d;
        v = c * t * t * t + b;
        return v;
    }

    public static float easeOut(float t, float b, float c, float d) {
        t /= d;
        // Shifting t to run from -1 to 0 mirrors the cubic; t 0.5 gives -0.125 + 1 = 0.875.
        t--;
        return c * (t * t * t + 1) + b;
    }

    public static float easeInOut(float t, float b, float c, float d) {
        float v;
        // t is doubled. The first half is a scaled ease-in, and the second half shifts t by 2 to
        // mirror it. Example: input 0.25 gives 0.0625, and input 0.75 gives 0.9375.
        if ((t /= d / 2) < 1)
        v = c / 2 * t * t * t + b;
        else {
        v = c / 2 * ((t -= 2 )* t * t + 2) + b;
            }
        return v;
    }

}
