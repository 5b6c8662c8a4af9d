/*
 * Replaces a view's touch handling so that either a quick tap or a mostly horizontal swipe calls
 * the given click listener. ViewAddHorizontalGesture builds one touch listener per view. Its
 * fields hold the start time and raw start point of the current gesture, and a negative time means
 * a new start should be recorded. Every event is reported as handled.
 */
package com.calnotia.core.widget;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calnotia.core.R;

public class ViewHorizontalGesture {

    public static final void ViewAddHorizontalGesture(View mView, final View.OnClickListener listener) {
        // 100 dp in pixels, the minimum horizontal travel for a swipe; at density 3 this is 300
        // px.
        float HorizontalDp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100, mView.getContext().getResources().getDisplayMetrics());
        mView.setOnTouchListener(new View.OnTouchListener() {
            // 手指按下时间
            long time;
            // 手指按下时的XY座标
            float _x;
            float _y;
            int HeightDP;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 短按视为点击；横向滑动超过阈值也视为点击
                switch (event.getAction()) {
                    // DOWN has no break: it resets time and falls into the MOVE case, which
                    // records the start point on that same event.
                    case MotionEvent.ACTION_DOWN:
                        // 用户手指按下搭配 进行点击判断
                        time = -1;
                    case MotionEvent.ACTION_MOVE:

                        // Later MOVE events find time already set and leave the start point alone.
                        if (time < 0) {
                            _x = event.getRawX();
                            _y = event.getRawY();
                            time = System.currentTimeMillis();
                            HeightDP = v.getContext().getResources().getDimensionPixelSize(R.dimen.space_5_dp);


                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        // A release within the system tap timeout counts as a tap, however far the
                        // finger moved.
                        if (time > 0 && ViewConfiguration.getTapTimeout() > System.currentTimeMillis() - time) {
                            // 在点击时间
                            listener.onClick(v);
                            time = -1;
                        } else if (time > 0 && Math.abs(_x - event.getRawX()) > HorizontalDp
                                && Math.abs(_x - event.getRawX()) / Math.abs(_y - event.getRawY()) > 1.5f) {
                            // Swipe case. Example at density 3: moving 320 px across and 100 px
                            // down gives a ratio of 3.2 and passes. With no vertical travel the
                            // float division gives infinity, which also passes.
                            listener.onClick(v);
                            time = -1;
                        } else {
                            time = -1;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture can still count, but only by the swipe test; time is
                        // not reset when that test fails.
                        if (time > 0 && Math.abs(_x - event.getRawX()) > HorizontalDp
                                && Math.abs(_x - event.getRawX()) / Math.abs(_y - event.getRawY()) > 1.5f) {
                            listener.onClick(v);
                            time = -1;
                        }

                        break;
                    default:
                        // Any other action, such as an extra-pointer event, discards the gesture
                        // in progress.
                        time = -1;
                        break;
                }
                //  此处返回false 手势冒泡 会凉凉的
                return true;
            }
        });
    }


}
