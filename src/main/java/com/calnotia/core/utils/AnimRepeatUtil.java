/*
 * Plays a view animation repeatedly by restarting it from its own end callback, counting down a
 * shared counter and calling the caller's listener after the last play.
 */
package com.calnotia.core.utils;

import android.view.View;
import android.view.animation.Animation;

public class AnimRepeatUtil {

    public interface AnimationEndListener {
        void animationEnd();
    }


    /**
     * Plays anim count + 1 times: with count 2 the counter reads 2, 1, 0 at the first three ends,
     * and the third end finishes; zero or a negative count gives one play. This replaces any
     * listener anim already had.
     */
    public static void startAnim(View view, Animation anim, int count, boolean endHide, final AnimationEndListener listener) {
        Repeat repeat = new Repeat(count);
        final View view1 = view;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (repeat.repeatCount < 1) {
                    if (endHide)
                        view1.setVisibility(View.INVISIBLE);
                    if (listener != null) {
                        listener.animationEnd();
                    }
                } else {
                    repeat.repeatCount--;
                    if (endHide)
                        view1.setVisibility(View.INVISIBLE);
                    // The restart is posted 10 ms later on the view's queue, outside this
                    // callback; onAnimationStart shows the view again if endHide hid it.
                    view1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view1.startAnimation(anim);
                        }
                    }, 10);
                }

            }
        });
        view.startAnimation(anim);
    }

    /**
     * Mutable box, so the anonymous listener can change the count it captured.
     */
    static class Repeat {
        int repeatCount;

        public Repeat(int repeatCount) {
            this.repeatCount = repeatCount;
        }
    }

}
