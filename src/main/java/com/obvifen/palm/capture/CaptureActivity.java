/*
 * Hosts the portrait, title-less capture screen: on creation it points StaKeeper at this context
 * and applies its defaults, keeps the screen awake, inflates the capture layout and attaches the
 * camera fragment into its container. As the transition animation's observer, it later reveals
 * that same camera fragment when asked.
 */
package com.obvifen.palm.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.obvifen.palm.R;
import com.obvifen.palm.utils.StaKeeper;

public final class CaptureActivity extends FragmentActivity implements FragmentTransitionAnim.AnimObserver {

	FragmentCamera mFragmentCamera = new FragmentCamera();
	Fragment mFragmentAnim = new FragmentTransitionAnim(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d("cperf", "onCreate start");
		StaKeeper.getInstance().setContext(this);
		StaKeeper.getInstance().setDefaultSettings();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 避免锁屏
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.yxpalm_capture);
		
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// Only on a fresh start; after recreation the fragment manager restores the tagged camera
		// fragment itself, so adding it again would duplicate it.
		if(savedInstanceState == null){
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.yxpalm_layout_capture_camera_container, mFragmentCamera, "camera");
			ft.commit();
		}
	}
	
	/*
	 * 启动CameraFragment
	 * @see com.obvifen.palm.capture.FragmentTransitionAnim.AnimObserver#onShowFragmentCamera()
	 */
	@Override
	public void onShowFragmentCamera() {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.show(mFragmentCamera);
		ft.commit();
	}
}
