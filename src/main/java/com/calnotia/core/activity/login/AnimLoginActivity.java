/*
 * Splash-then-login screen. onCreate shows the login view at once when the intent has KEY_NO_ANIM,
 * and otherwise posts INIT after 2000 ms. On INIT, if isLogin() is false, a register statistic is
 * sent and the splash slides out while the login view slides in. isLogin and LoginAnimEnd are
 * hooks for subclasses, which here return false and do nothing.
 */
package com.calnotia.core.activity.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;

public class AnimLoginActivity extends BaseActivity {
	protected View mSplahView;
	protected View mLoginView;

	/**
	 * Code of the delayed message that triggers the splash-to-login transition.
	 */
	public static final int INIT = 0x10001;
	public static final String KEY_NO_ANIM = "no_anim";

	Handler mLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT:
				// When isLogin() returns true, the splash stays and no animation runs.
				if (!isLogin()) {
					IMTongjiUtils.sendRequestAppRegister(1);
					startLoginAnim();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mSplahView = findViewById(R.id.splash);
		mLoginView = findViewById(R.id.login);
		// Only the presence of the extra is checked, not its value.
		if (getIntent().hasExtra(KEY_NO_ANIM)) {
			mLoginView.setVisibility(View.VISIBLE);
			mSplahView.setVisibility(View.GONE);
			IMTongjiUtils.sendRequestAppRegister(1);
		} else {
			mLoginHandler.sendEmptyMessageDelayed(INIT, 2000);
		}
	}

	protected boolean isLogin() {
		return false;
	}

	void startLoginAnim() {
		Animation aninOut = AnimationUtils.loadAnimation(this, R.anim.up_out);
		// setFillAfter holds each view at its end position, and the splash is also set GONE after
		// LoginAnimEnd runs.
		aninOut.setFillAfter(true);
		aninOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				LoginAnimEnd();
				mSplahView.setVisibility(View.GONE);
			}
		});

		Animation aninIn = AnimationUtils.loadAnimation(this, R.anim.down_in);
		aninIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The login view becomes visible only once its entry animation starts.
				mLoginView.setVisibility(View.VISIBLE);
			}
		});
		aninIn.setFillAfter(true);

		mSplahView.startAnimation(aninOut);
		mLoginView.startAnimation(aninIn);

	}

	protected void LoginAnimEnd() {
	}

	/**
	 * No-op adapter, so callers override only the callbacks they need.
	 */
	public static class AnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
