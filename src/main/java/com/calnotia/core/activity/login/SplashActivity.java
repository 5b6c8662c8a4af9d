/*
 * Launch screen that starts the log service and then, after a short delay, routes the user by
 * stored state. onCreate posts INIT to mHandler; INIT starts the service and runs init, which
 * posts a delayed GO_HOME. GO_HOME opens LoginActivity when not logged in, and for logged-in users
 * it runs a database upgrade, then opens HomeActivity if the profile is complete or
 * ActivityVertLogin if not; every path finishes this screen.
 */
package com.calnotia.core.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.log.IMLogService;
import com.calnotia.core.sina.AccessTokenKeeper;
import com.calnotia.core.utils.DBUtils;
import com.evvilio.common.utils.SharedPreferencesUtils;

public class SplashActivity extends BaseActivity {
	
	/**
	 * Pause in milliseconds between init and the routing message.
	 */
	private static final long SPLASH_DELAY_MILLIS = 500;

	private static final String KEY_FIRST_RUN = "first_run";

	private static final int GO_HOME = 0x000000;
	private static final int GO_GUIDE = 0x000001;
	private static final int INIT = 0x000002;

	private boolean mIsFirstRun;

	/**
	 * INIT starts the log service and schedules routing; GO_HOME routes and finishes; any other
	 * code, GO_GUIDE included, is ignored.
	 */
	private IMHandler<SplashActivity> mHandler = new IMHandler<SplashActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity = (SplashActivity) getObject();
			switch (msg.what) {
			case GO_HOME:
				activity.goHome();
				activity.finish();
				break;

			case INIT:
				startService();
				SplashActivity.this.init();				
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler.sendEmptyMessage(INIT);
	}
	
	private void init() {
		mIsFirstRun = SharedPreferencesUtils.getBooleanValue(this, KEY_FIRST_RUN, true);
		
		// The stored first_run value is replaced by false, so the delayed message sent below is
		// GO_HOME.
		mIsFirstRun = false;
		
		mHandler.sendEmptyMessageDelayed(mIsFirstRun ? GO_GUIDE : GO_HOME, SPLASH_DELAY_MILLIS);
	}

	protected void goHome() {
		boolean isLogined = IMApplication.isLogined();
		if (isLogined) {
			// The database upgrade runs only on the logged-in path, before deciding between the
			// home and profile screens.
			DBUtils.upgrade();
			
			boolean isCompleted = IMApplication.isCompleted();
			if (isCompleted) {
				enterHomeActivity();
			}else {
				enterUserInfoAddActivity();
			}
		} else {
			enterLoginActivity();
		}
	}

	private void enterHomeActivity(){
		Intent intent = new Intent();
		intent.setClass(this, HomeActivity.class);
		// When the register state flag is false, home opens with tabIndex 2 instead of its default
		// tab.
		if(!IMApplication.getUserInfoRegisterState())
			intent.putExtra("tabIndex",2);
		startActivity(intent);
		finish();
	}

	private void enterLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void enterUserInfoAddActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityVertLogin.class);
		int currentRegisterType = IMApplication.getRegisterType();
		// For register type 4 the uid from the stored Weibo access token is passed along as
		// weibo_uid.
		if (currentRegisterType == 4) {
			String uid = AccessTokenKeeper.readAccessToken(this).getUid();
			intent.putExtra("weibo_uid", uid);
		}
		startActivity(intent);
		finish();
	}

	private void startService() {
		// 启动log service
		Intent logIntent = new Intent(this, IMLogService.class);
		startService(logIntent);
	}

}
