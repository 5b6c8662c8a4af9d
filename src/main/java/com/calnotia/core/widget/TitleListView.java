/*
 * Extends ListView so that scrolling drives two views a caller attaches. One is a fast-top view
 * that fades in once the list leaves its top. The other is a title bar whose background fades to a
 * red colour and whose text fades in once the content moves up. The list registers itself as its
 * own scroll listener in both constructors and forwards events to any listener a caller sets.
 * configHead does all the work: it runs on layout, on touches and on scroll-state changes, and
 * compares the first child's top with the value saved on the previous call.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.widget.title.TitleView;

public class TitleListView extends ListView implements AbsListView.OnScrollListener {
    TitleView mTitleView;
    View mFastTop;
    int lastFirstPostion;
    /**
     * Top of the first child at the end of the last configHead call; a smaller top on the next
     * call means the content moved up.
     */
    int lastTop;
    /**
     * Records which title state is showing, so each title transition starts only once per change
     * of direction.
     */
    boolean isOut=false;
    /**
     * Caller's scroll listener; it is kept here rather than registered, because registering it
     * would replace this view as the list's own listener.
     */
    OnScrollListener listener;

    public TitleListView(Context context) {
        super(context);
        // Registers through the superclass because the overridden setOnScrollListener only stores
        // a listener.
        super.setOnScrollListener(this);
    }

    public TitleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public static final String FILL_DOWN = "FILL_DOWN";
    public static final String FILL_UP = "FILL_UP";

    public void setTitle(TitleView title) {
        mTitleView = title;
    }

    public void setFastTop(View view) {
        mFastTop = view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stores the listener; both scroll callbacks forward to it.
        listener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs before the list decides on interception, so header state also updates for touches a
        // child view may consume.
        configHead();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        configHead();
        if (listener != null) {
            listener.onScrollStateChanged(view, scrollState);
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A change of scroll position alone does not run configHead; only touch, layout and
        // scroll-state changes do.
        if (listener != null) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        configHead();
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configHead();
    }

    public void configHead() {
        int firsetPostion = getFirstVisiblePosition();
        View v = getChildAt(0);
        // An empty list has no first child, so nothing changes and lastTop keeps its old value.
        if (v == null)
            return;
        // Example: if TITLE_HEIGH were 50, the fast-top view stays hidden only while row 0 is
        // first and its bottom is at 100 px or lower; any further scroll shows it.
        if (firsetPostion <= 0 && v.getBottom() >= IMApplication.TITLE_HEIGH * 2) {
            // The visibility checks keep the fade from restarting on every call while the state is
            // unchanged.
            if (mFastTop != null && mFastTop.getVisibility() != View.GONE) {
                mFastTop.setVisibility(View.GONE);
                mFastTop.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out));
            }
        } else {
            if (mFastTop != null && mFastTop.getVisibility() != View.VISIBLE) {
                mFastTop.setVisibility(View.VISIBLE);
                mFastTop.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in));
            }
        }
        // The title turns solid when the list is past row 0, when the first child moved up since
        // the last call, or when that child sits partly above the top. At row 0, with the top at 0
        // or more and not moved up, it reverts.
        if (firsetPostion > 0 || v.getTop() < lastTop || v.getTop() < 0) {
            if (!isOut && mTitleView != null) {
                // Builds the transparent-to-red background and starts its 400 ms transition
                // together with the text fade-in.
                HTransitionDrawable d = getFillOutTranslation(true);
                d.setTransY(0, IMApplication.TITLE_HEIGH);
                mTitleView.setBackgroundDrawable(d);
                mTitleView.getTitleTextView().startAnimation(getAlphaIn());
                d.startTransition(400);
                isOut = true;
            }
        } else {
            if (mTitleView != null && isOut) {
                HTransitionDrawable d = getFillOutTranslation(false);
                d.setTransY(IMApplication.TITLE_HEIGH, 0);
                mTitleView.setBackgroundDrawable(d);
                d.startTransition(400);
                mTitleView.getTitleTextView().startAnimation(getAlphaOut());
                isOut = false;
            }
        }
        lastFirstPostion = getFirstVisiblePosition();
        // Saved for the next call's direction test.
        lastTop = v.getTop();
    }

    /**
     * Fade-out for the title text. Fill-after is off, so the view would return to full opacity
     * when the fade ends; the end callback hides it to keep it gone.
     */
    public Animation getAlphaOut() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out);
        animation.setDuration(400);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mTitleView.getTitleTextView().setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
                mTitleView.getTitleTextView().setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Fade-in for the title text; it makes the text visible as it starts, so text left invisible
     * by getAlphaOut reappears.
     */
    public Animation getAlphaIn() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mTitleView.getTitleTextView().setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Two ColorDrawable layers, where colour 0 is fully transparent: fillout true runs from
     * transparent to bg_red_75, and false runs from bg_red_75 to transparent.
     */
    public HTransitionDrawable getFillOutTranslation(boolean fillout) {
        HTransitionDrawable drawable;
        if (fillout) {
            drawable = new HTransitionDrawable(new Drawable[]{new ColorDrawable(0),
                    new ColorDrawable(getResources().getColor(R.color.bg_red_75))});
        } else {
            drawable = new HTransitionDrawable(new Drawable[]{new ColorDrawable(getResources().getColor(R.color.bg_red_75)),
                    new ColorDrawable(0)});
        }
        return drawable;
    }
}
