/*
 * Runs the palm capture screen. onCreate reads the launching intent, then a background thread
 * creates the native instance, starts the capture threads and opens the camera; initCamera
 * attaches the preview once both the camera and the surface exist, whichever is ready last. A
 * main-thread Handler runs looping work such as the debug readout and focus requests. Scan
 * observer callbacks update the two rings and, on success, bind or authenticate through nativeCall
 * and finish the activity with a result. A timeout stops the threads and native state and offers
 * restart or a guide, while the destroyed flag, guarded by the fragment's monitor, keeps native
 * setup from running after teardown.
 */
package com.obvifen.palm.capture;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvifen.palm.R;
import com.obvifen.palm.activities.ActivityAuthorize;
import com.obvifen.palm.capture.camera.CameraManager;
import com.obvifen.palm.guide.GuideActivity;
import com.obvifen.palm.observers.ScannerObserver;
import com.obvifen.palm.threads.ScanStateObserver;
import com.obvifen.palm.threads.ThreadsManager;
import com.obvifen.palm.threads.nativeCall;
import com.obvifen.palm.utils.AppUtils;
import com.obvifen.palm.utils.StaKeeper;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the camera, runs the palm capture threads and shows their progress.
 */
public class FragmentCamera extends Fragment implements SurfaceHolder.Callback,
        ScanStateObserver.OnScanFinishedListener, ScannerObserver.OnScannerStateChangedListenner {
	private static final String TAG = CaptureActivity.class.getSimpleName();
	/**
	 * Message codes for mHandler; PROGRESS and SHOW_APP_INFO re-post themselves, and
	 * AUTO_FOCUS_WITH_FOCUS_AREAS is also handed to the camera manager along with the handler.
	 */
	private static final int HANDLE_CODE_PROGRESS = 0;
	private static final int HANDLE_CODE_AUTO_FOCUS_IN_LIGHT_SENSOR_MODE = 1;
	private static final int HANDLE_CODE_SHOW_APP_INFO = 2;
	private static final int HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS = 3;
	private static final int HANDLE_CODE_TURN_FLASH = 4;
	/**
	 * Request codes told apart in onActivityResult: the authorize page result is forwarded, and a
	 * return from the guide restarts capture.
	 */
	private static final int AUTH_REQUEST_CODE = 1100;
	private static final int START_GUIDE_ACTIVITY_REQUEST_CODE = 1101;

	private CameraManager cameraManager;
	/**
	 * Created lazily by initCamera and quit in onPause; onResume also nulls it so the next
	 * initCamera builds a fresh one.
	 */
	private CaptureActivityHandler handler;

	private ProgressRing progressRing;
	private RadialRing radialRing;
	private boolean showDebugInfo = false;

	private Button btnFlash;
	private SurfaceView cameraView;
	private View resultError;
	private TextView textviewNotice;

	private TextView tvAppInformation;

	private View btnRestart;

	/**
	 * True between surfaceCreated and surfaceDestroyed; the camera thread's UI callback and
	 * onResume read it to decide whether initCamera can run now or must wait for surfaceCreated.
	 */
	private boolean hasSurface;

	private DrawThread drawThread = new DrawThread();
	/**
	 * A Thread can be started only once, so this guards against a second start when onCreateView
	 * runs again, while the ring references are still refreshed each time.
	 */
	private boolean drawThreadStarted = false;
	/**
	 * Set under the fragment's monitor in onDestroy; the camera thread checks it under the same
	 * monitor before initNative, so a native instance is never created after teardown has run.
	 */
	private boolean destroyed = false;

	/**
	 * isLogin and mAction pick which of the three parameter holders parseIntentExtra fills and
	 * which native init initNative performs.
	 */
	private boolean isLogin = false;
	private String mAction = "";
	private LocalLoginParams mLocalLoginParams = null;
	private AgentLoginParams mAgentLoginParams = null;
	private LocalBindParams mLocalBindParams = null;
	private Thread openCameraThread;
	private ThreadsManager threadMgr = new ThreadsManager();
	/**
	 * Handle returned by nativeCall.CreateInstance and shared with threadMgr; reset to 0 after
	 * DestoryInstance.
	 */
	private long mNativeInstence = 0;

	/**
	 * Makes onPreProcess request area focus only on its first success code; cleared on resume and
	 * on login timeout so the next capture focuses again.
	 */
	private boolean bFocusOnce = false;

	private View mLinearLayoutRestart = null;
	private Button mBtnGuide = null;
	private View layoutDebugInfo;

	/**
	 * Filled from the intent for agentLogin; initNative registers agentUserId with the native
	 * instance.
	 */
	private class AgentLoginParams {
		String callerAppId;
		String callerAppName;
		String callerSessionKey;
		String agentAppId;
		String agentAppName;
		String agentUserId;
		String agentUserName;
		String agentSessionKey;
	}

	/**
	 * Used when registering (isLogin false) and for localVerify; its userId seeds the native
	 * instance and both fields go to BindPalm on success.
	 */
	private class LocalBindParams {
		String userId;
		String userName;
	}

	/**
	 * For localLogin; both fields go to PalmAuth, and userId must equal the user_id returned for
	 * the login to count as successful.
	 */
	private class LocalLoginParams {
		String userId;
		String sessionKey;
	}

	public FragmentCamera() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered for the scan callbacks below; both are removed again in onDestroy.
		ScannerObserver.addListener(this);
		ScanStateObserver.addListener(this);

		// Must run before the camera thread starts, because initNative reads mAction and the
		// parameter holders it fills.
		parseIntentExtra();

		cameraManager = new CameraManager(getActivity().getApplication());

		openCameraThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Holding the same monitor as onDestroy means native setup either finishes before
				// teardown or is skipped entirely.
				synchronized (FragmentCamera.this) {
					if (destroyed) return;
					initNative();
				}
				// Opens the camera off the main thread.
				cameraManager.openCamera();

				// Preview setup touches views, so it hops back to the UI thread; if the surface
				// does not exist yet, surfaceCreated calls initCamera instead.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (hasSurface) {
							initCamera(cameraView, cameraView.getHolder());
						}
					}
				});
			}
		});

		openCameraThread.start();

		Log.d("cperf", "FragmentCamera onCreate end");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.yxpalm_capture_camera_fragment, container, false);

		tvAppInformation = (TextView) layoutView.findViewById(R.id.yxpalm_tv_app_information);
		tvAppInformation.setFilters(new InputFilter[]{new InputFilter.LengthFilter(263000)});

		layoutDebugInfo = layoutView.findViewById(R.id.yxpalm_layout_debug_info);

		btnFlash = (Button) layoutView.findViewById(R.id.yxpalm_btn_flash);

		progressRing = (ProgressRing) layoutView.findViewById(R.id.yxpalm_progress);
		progressRing.setLogin(isLogin);
		radialRing = (RadialRing) layoutView.findViewById(R.id.yxpalm_radial_ring);

		drawThread.setRadialRing(radialRing);
		drawThread.setProgressRing(progressRing);
		if (!drawThreadStarted) {
			drawThread.start();
			drawThreadStarted = true;
		}

		resultError = layoutView.findViewById(R.id.yxpalm_result_view);
		textviewNotice = (TextView) layoutView.findViewById(R.id.yxpalm_textview_notice);
		btnRestart = layoutView.findViewById(R.id.yxpalm_btn_restart);

		layoutView.findViewById(R.id.yxpalm_textview_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		cameraView = (SurfaceView) layoutView.findViewById(R.id.yxpalm_preview_view);
		cameraView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the preview asks for area focus 10 ms later; the handler drops pending
				// duplicates, so rapid taps end in one request.
				mHandler.sendEmptyMessageDelayed(HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS, 10);
			}
		});

		tvAppInformation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessageDelayed(HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS, 10);
			}
		});

		mLinearLayoutRestart = layoutView.findViewById(R.id.yxpalm_linearlayout_restart);
		mBtnGuide = (Button) layoutView.findViewById(R.id.yxpalm_btn_guide);

		SharedPreferences sp = getActivity().getSharedPreferences("flash", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("flash_mode", Camera.Parameters.FLASH_MODE_TORCH);
		editor.commit();

		String flashMode = sp.getString("flash_mode", Camera.Parameters.FLASH_MODE_OFF);
		if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
			btnFlash.setText("开启");
		} else {
			btnFlash.setText("关闭");
		}
		// Toggles between torch and off based on the stored mode, applies it to the camera and
		// stores the new mode, so the preference is read again when HANDLE_CODE_TURN_FLASH is
		// handled.
		btnFlash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = getActivity().getSharedPreferences("flash", 0);
				String flashMode = sp.getString("flash_mode", Camera.Parameters.FLASH_MODE_OFF);
				if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
					btnFlash.setText("关闭");
					flashMode = Camera.Parameters.FLASH_MODE_TORCH;
				} else {
					btnFlash.setText("开启");
					flashMode = Camera.Parameters.FLASH_MODE_OFF;
				}

				if (cameraManager != null) {
					cameraManager.turnFlash(flashMode);
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("flash_mode", flashMode);
				editor.commit();

			}
		});
		// Tapping the debug area flips showDebugInfo, which the 200 ms SHOW_APP_INFO loop picks up
		// to show or hide the readout.
		layoutDebugInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDebugInfo = !showDebugInfo;
			}
		});
		btnFlash.setVisibility(View.GONE);

		// A freshly inflated view has no surface yet; surfaceCreated sets this once the holder is
		// ready.
		hasSurface = false;

		return layoutView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		Log.d("cperf", "onResume start");

		super.onResume();

		if (cameraView != null) {
			// Hands the same thread manager to the camera manager on every resume.
			cameraManager.setThreadMrg(threadMgr);
			handler = null;
			SurfaceHolder surfaceHolder = cameraView.getHolder();
			// If the surface survived the pause, the preview is reattached at once; otherwise this
			// fragment waits as the holder callback for surfaceCreated.
			if (hasSurface) {
				initCamera(cameraView, surfaceHolder);
			} else {
				surfaceHolder.addCallback(this);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}

			// Starts the debug readout loop, which keeps re-posting itself every 200 ms until
			// onDestroy removes it.
			mHandler.sendEmptyMessage(HANDLE_CODE_SHOW_APP_INFO);

			bFocusOnce = false;

			Log.d("cperf", "onResume end");
		}
	}

	@Override
	public void onPause() {
		Log.d("stillRunning", "removeMessages");
		// Stops the progress loop and releases the camera, but leaves the native instance and
		// capture threads running until onDestroy or a timeout.
		mHandler.removeMessages(HANDLE_CODE_PROGRESS);

		Log.d("stillRunning", "unregisterListener");

		if (handler != null) {
			Log.d("stillRunning", "quitSynchronously");
			// Quit before closeDriver so the capture handler stops before the camera is released.
			handler.quitSynchronously();
			handler = null;
		}

		Log.d("stillRunning", "closeDriver");
		if (cameraManager != null) cameraManager.closeDriver();
		Log.d("stillRunning", "after closeDriver");

		// The holder callback is removed only when the surface is gone; a surface still present
		// keeps its callback so surfaceDestroyed can clear hasSurface.
		if (!hasSurface && cameraView != null) {
			SurfaceHolder surfaceHolder = cameraView.getHolder();
			surfaceHolder.removeCallback(this);
		}

		super.onPause();

		Log.d("stillRunning", "onPause finished");
	}

	@Override
	public void onDestroy() {
		Log.d("stillRunning", "onDestroy called");
		super.onDestroy();
		ScannerObserver.removeListener(this);
		ScanStateObserver.removeListener(this);
		// Clears every looping and delayed message so none runs against a destroyed fragment.
		mHandler.removeMessages(HANDLE_CODE_SHOW_APP_INFO);
		mHandler.removeMessages(HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS);
		mHandler.removeMessages(HANDLE_CODE_PROGRESS);

		// Sets destroyed and tears down native state under one lock, racing safely with the camera
		// thread's check before initNative.
		synchronized (this) {
			destroyed = true;
			stopThreadAndJni();
		}

		drawThread.quit();

		// The camera thread checks destroyed before initNative; this interrupt is the only further
		// signal sent to it.
		openCameraThread.interrupt();
	}

	private void stopThreadAndJni() {
		com.obvifen.palm.log.Log.clear();

		// Threads are stopped first because they were given mNativeInstence in initNative, so none
		// is still running when the instance is destroyed below.
		threadMgr.stopThreads();

		// finalize JNI
		nativeCall.UnInitRegister(mNativeInstence, null);
		nativeCall.UnInitLogin(mNativeInstence, null);

		Log.d("stillRunning", "onDestroy finished");

		// Destroys the instance and zeroes the handle; restart creates a new one through
		// initNative.
		nativeCall.DestoryInstance(mNativeInstence);
		mNativeInstence = 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("login", "call CaptureActivity.onActivityResult.");
		switch (requestCode) {
		case AUTH_REQUEST_CODE:
			Log.i("login", "CaptureActivity.onActivityResult.收到授权页面回调");
			// Forwards the authorize page's outcome and data as this activity's own result, then
			// finishes in either case.
			if (resultCode == Activity.RESULT_OK) {
				getActivity().setResult(Activity.RESULT_OK, data);
			} else {
				getActivity().setResult(Activity.RESULT_CANCELED, data);
			}

			getActivity().finish();
			break;
		case START_GUIDE_ACTIVITY_REQUEST_CODE:
			// Coming back from the guide starts a new capture, since the timeout that offered the
			// guide already stopped the threads and native instance.
			restart();
			break;
		default:
			break;
		}
	}

	/**
	 * Re-reads the intent and builds a new native instance with fresh capture threads; callers
	 * must have run stopThreadAndJni first, as the timeout path does.
	 */
	public void restart() {
		parseIntentExtra();
		initNative();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("cperf", "surfaceCreated start");

		// A null holder is only logged; the code goes on and marks the surface present.
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Guards against a repeat callback; hasSurface is cleared again only by surfaceDestroyed.
		if (!hasSurface) {
			hasSurface = true;

			// if openCameraThread hasn't opened the camera yet, it calls
			// initCamera itself once done, so only init here when it is open.
			if (cameraManager.isOpenCamera()) {
				initCamera(cameraView, holder);
			}
		}

		Log.d("cperf", "surfaceCreated end");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	private void initCamera(SurfaceView view, SurfaceHolder surfaceHolder) {
		try {
			cameraManager.openDriver(surfaceHolder, getActivity());
			Point pointCamera = cameraManager.getCameraResolution();

			Point pointScreen = cameraManager.getScreenResolution();

			// Resizes the preview only when both resolutions are known; otherwise just the handler
			// is created.
			if (pointCamera != null && pointScreen != null) {
				FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
				if (lp != null) {
					// fit the preview height to the camera's aspect ratio
					float num = (float) pointCamera.x / pointCamera.y - (float) pointScreen.x / pointScreen.y;

					Log.d("CAMERA", "pointCamera.x" + pointScreen.x);
					Log.d("CAMERA", "pointCamera.y" + pointScreen.y);

					if (num > 0) {
						lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
						lp.height = pointCamera.x * pointScreen.y / pointCamera.y;
					} else {
						lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
						lp.height = pointCamera.y * pointScreen.x / pointCamera.x;
					}
				}
				view.setLayoutParams(lp);
			}

			// Reuses an existing handler; onResume and onPause null it so each resume gets a new
			// one.
			if (handler == null) {
				handler = new CaptureActivityHandler(cameraManager);
			}
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
		}
	}

	/**
	 * Runs on the thread that created the fragment; each looping case removes its pending copy
	 * before re-posting so only one chain exists per code.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_CODE_PROGRESS:
				removeMessages(HANDLE_CODE_PROGRESS);
				// Steps by 33 each second and clamps at 99, e.g. 0, 33, 66, 99 and then stays at
				// 99, so the ring never shows 100 from this loop.
				int progress = progressRing.getProgress() + 33;
				if (progress >= 99) {
					progressRing.setProgress(99);
				} else {
					progressRing.setProgress(progress);
				}
				sendEmptyMessageDelayed(HANDLE_CODE_PROGRESS, 1000);
				break;
			case HANDLE_CODE_AUTO_FOCUS_IN_LIGHT_SENSOR_MODE:
				if (cameraManager != null) cameraManager.requestAutoFocus();
				break;
			case HANDLE_CODE_SHOW_APP_INFO:
				removeMessages(HANDLE_CODE_SHOW_APP_INFO);
				// The readout is rebuilt only while debug mode is on; otherwise the text view is
				// just hidden on each 200 ms tick.
				if (showDebugInfo) {
					showAppInfo();
					tvAppInformation.setVisibility(View.VISIBLE);
				} else {
					tvAppInformation.setVisibility(View.INVISIBLE);
				}
				sendEmptyMessageDelayed(HANDLE_CODE_SHOW_APP_INFO, 200);
				break;

			case HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS:

				Log.d("FOUCUS_AREAS", "-------------------");
				removeMessages(HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS);

				// Skips the request while a focus is still in progress or no focus-area helper
				// exists; the areas chosen depend on whether the last focus succeeded.
				if (!StaKeeper.getInstance().isOnFocus() && cameraManager.getFocusAreas() != null) {
					List<Camera.Area> areas = cameraManager.getFocusAreas().getFocusAreas(
							StaKeeper.getInstance().isFocusSuccess());
					// Passes this handler and this message code to the camera manager together
					// with the chosen areas.
					cameraManager.requestAutoFocus(areas, this, HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS);
					Log.d("FOUCUS_AREAS", "++++++++++");
				}

				break;
			case HANDLE_CODE_TURN_FLASH:
				// Applies the stored flash mode, defaulting to off when none is saved.
				if (cameraManager != null) {
					SharedPreferences sp = getActivity().getSharedPreferences("flash", 0);
					String flashMode = sp.getString("flash_mode", Camera.Parameters.FLASH_MODE_OFF);
					cameraManager.turnFlash(flashMode);
				}
				break;
			default:
				break;

			}
		}
	};

	@Override
	public void onRegisterSuccess() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				resultError.setVisibility(View.GONE);

				String bindResultJson = nativeCall.BindPalm(mNativeInstence, mLocalBindParams.userId,
						mLocalBindParams.userName, "");
				Log.d("register", "onRegisterSuccess.bind : " + bindResultJson);

				int resultCode = Activity.RESULT_CANCELED;
				// RESULT_OK only for a non-empty reply whose "code" is 200; a missing body, other
				// code or parse error leaves RESULT_CANCELED.
				if (bindResultJson != null && !bindResultJson.isEmpty()) {
					try {
						JSONObject bindResultObjec = new JSONObject(bindResultJson);
						int code = bindResultObjec.getInt("code");
						if (200 == code) {
							resultCode = Activity.RESULT_OK;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Intent intent = getActivity().getIntent().putExtra("result", bindResultJson);
				getActivity().setResult(resultCode, intent);
				getActivity().finish();
			}
		});
	};

	@Override
	public void onLoginSuccess() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAction.compareToIgnoreCase("agentLogin") == 0) {
					Intent intent = new Intent(getActivity(), ActivityAuthorize.class);
					// Copies all extras of the launching intent to the authorize page; its answer
					// comes back through AUTH_REQUEST_CODE.
					intent.putExtras(getActivity().getIntent());
					startActivityForResult(intent, AUTH_REQUEST_CODE);
				} else if (mAction.compareToIgnoreCase("localLogin") == 0) {
					boolean bSuccess = false;
					String errorMsg = "nativeCall.PalmAuth:";
					String accessToken = null;
					String authResultJson = nativeCall.PalmAuth(mLocalLoginParams.userId, mLocalLoginParams.sessionKey,
							"");
					try {
						JSONObject authResultObjec = new JSONObject(authResultJson);
						int code = authResultObjec.getInt("code");

						if (code == 200) {
							JSONObject dataObj = authResultObjec.getJSONObject("data");
							dataObj.getString("palm_token");
							JSONObject appObj = dataObj.getJSONObject("app");
							String user_id = appObj.getString("user_id");
							String app_token = appObj.getString("access_token");

							accessToken = app_token;
							// Success needs code 200, a non-empty access_token and a user_id equal
							// to the requested userId; any JSONException leaves bSuccess false.
							if (!accessToken.isEmpty() && user_id.compareTo(mLocalLoginParams.userId) == 0) {
								bSuccess = true;
							}
						} else {
							// For a non-200 code the server's "msg" is appended to the prefix; a
							// parse error leaves only the prefix.
							errorMsg += authResultObjec.getString("msg");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (bSuccess) {
						resultError.setVisibility(View.GONE);

						Intent auth = new Intent();
						auth.putExtra("userId", mLocalLoginParams.userId);
						auth.putExtra("accessToken", accessToken);
						getActivity().setResult(Activity.RESULT_OK, auth);
					} else {
						Intent intent = getActivity().getIntent().putExtra("msg", errorMsg);
						getActivity().setResult(Activity.RESULT_CANCELED, intent);
					}

					getActivity().finish();
				} else if (mAction.compareToIgnoreCase("localVerify") == 0) {
					// Already on the UI thread here, so runOnUiThread inside onRegisterSuccess
					// runs its block right away.
					onRegisterSuccess();
				}
			}
		});
	};

	/**
	 * 登录超时，停止采集并显示重试和引导入口
	 */
	@Override
	public void onLoginLoginTimeout() {
		// Shows the restart and guide choices, then stops threads and native state; the buttons
		// only update views before restart or the guide activity starts capture again.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Lets the next capture's first successful preprocess request focus again.
				bFocusOnce = false;

				mLinearLayoutRestart.setVisibility(View.VISIBLE);
				textviewNotice.setVisibility(View.GONE);
				resultError.setVisibility(View.VISIBLE);

				btnRestart.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						textviewNotice.setVisibility(View.VISIBLE);
						mLinearLayoutRestart.setVisibility(View.GONE);
						resultError.setVisibility(View.GONE);
						restart();
					}
				});
				mBtnGuide.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						textviewNotice.setVisibility(View.VISIBLE);
						mLinearLayoutRestart.setVisibility(View.GONE);
						resultError.setVisibility(View.GONE);
						Intent intent = new Intent(getActivity(), GuideActivity.class);
						intent.putExtra("from", "capture");
						startActivityForResult(intent, START_GUIDE_ACTIVITY_REQUEST_CODE);
					}
				});

				// Runs without the monitor used in onDestroy.
				stopThreadAndJni();
			}
		});
	}

	@Override
	public void onPreProcess(int errCode, String errDesc, int r) {
		if (200 == errCode) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					textviewNotice.setVisibility(View.VISIBLE);
					textviewNotice.setText("正在采集掌纹，请不要移动手掌");
				}
			});

			// Only the first success since resume or timeout asks for focus, sending one request
			// instead of one per frame.
			if (!bFocusOnce) {
				mHandler.sendEmptyMessageDelayed(HANDLE_CODE_AUTO_FOCUS_WITH_FOCUS_AREAS, 10);
				bFocusOnce = true;
			}
		} else if (errDesc != null && !errDesc.isEmpty()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					textviewNotice.setVisibility(View.VISIBLE);
					textviewNotice.setText(errDesc);
				}
			});
		}

		// Called directly rather than through runOnUiThread, on whatever thread delivers the
		// callback.
		progressRing.notifyCaptureAreaChanged(errCode, r);
		radialRing.setPreProcess(errCode, r);
	}

	/**
	 * Returns a one-line memory figure for the first running process whose name contains the app's
	 * package name, or an empty string when none matches.
	 */
	private String getRunningAppProcessInfo() {
		ActivityManager mActivityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = mActivityManager.getRunningAppProcesses();

		StringBuilder sb = new StringBuilder();
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) {
			// 进程ID号
			int pid = runningAppProcessInfo.pid;
			// 进程名
			String processName = runningAppProcessInfo.processName;
			if (TextUtils.isEmpty(processName) || !processName.contains(getActivity().getPackageName())) {
				continue;
			}
			// 占用该进程的内存
			int[] myMempid = new int[] { pid };
			Debug.MemoryInfo[] myMemInfo = mActivityManager.getProcessMemoryInfo(myMempid);
			// Total private dirty memory of that process, which Debug.MemoryInfo reports in
			// kilobytes.
			int memSize = myMemInfo[0].getTotalPrivateDirty();
			// 获得该进程占用的内存
			sb.append("内存总占用=" + memSize + "kb\n");

			break;
		}

		return sb.toString();// 内存单位为KB
	}

	@Override
	public void onScanning(final int percent) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressRing.getVisibility() != View.VISIBLE) {
					progressRing.setVisibility(View.VISIBLE);
				}
				progressRing.setProgress(percent);
			}
		});
	}

	/**
	 * Fills the parameter holder for the current mode from intent extras; the boolean it returns
	 * is always true.
	 */
	private boolean parseIntentExtra() {
		Log.d("cperf", "parseIntentExtra start");
		boolean bSuccess = true;

		Intent intent = getActivity().getIntent();
		this.isLogin = intent.getBooleanExtra("isLogin", false);
		mAction = intent.getStringExtra("action");
		// When login, mAction picks among three holders, and an unmatched action fills none; when
		// not login the bind holder is always filled for registration.
		if (isLogin) {
			if (mAction.compareToIgnoreCase("localLogin") == 0) {
				mLocalLoginParams = new LocalLoginParams();
				mLocalLoginParams.userId = intent.getStringExtra("userId");
				mLocalLoginParams.sessionKey = intent.getStringExtra("sessionKey");
			} else if (mAction.compareToIgnoreCase("agentLogin") == 0) {
				mAgentLoginParams = new AgentLoginParams();
				mAgentLoginParams.callerAppId = intent.getStringExtra("callerAppId");
				mAgentLoginParams.callerAppName = intent.getStringExtra("callerAppName");
				mAgentLoginParams.callerSessionKey = intent.getStringExtra("callerSessionKey");
				mAgentLoginParams.agentAppId = intent.getStringExtra("agentAppId");
				mAgentLoginParams.agentAppName = intent.getStringExtra("agentAppName");
				mAgentLoginParams.agentUserId = intent.getStringExtra("agentUserId");
				mAgentLoginParams.agentUserName = intent.getStringExtra("agentUserName");
				mAgentLoginParams.agentSessionKey = intent.getStringExtra("agentSessionKey");
			} else if (mAction.compareToIgnoreCase("localVerify") == 0) {
				mLocalBindParams = new LocalBindParams();
				mLocalBindParams.userId = intent.getStringExtra("userId");
				mLocalBindParams.userName = intent.getStringExtra("userName");
			}
		} else {
			mLocalBindParams = new LocalBindParams();
			mLocalBindParams.userId = intent.getStringExtra("userId");
			mLocalBindParams.userName = intent.getStringExtra("userName");
		}
		Log.d("cperf", "parseIntentExtra end");

		return bSuccess;
	}

	/**
	 * Creates a native instance and sets it up for login with self-training or for registration,
	 * then gives it to the thread manager and starts the capture threads.
	 */
	private void initNative() {
		Log.d("cperf", "initNative start");

		long inst = nativeCall.CreateInstance();
		if (isLogin) {
			if (mAction.compareToIgnoreCase("localLogin") == 0) {
				nativeCall.InitLogin(inst, mLocalLoginParams.userId);
				nativeCall.InitSelfTrain(inst, mLocalLoginParams.userId);
			} else if (mAction.compareToIgnoreCase("agentLogin") == 0) {
				nativeCall.InitLogin(inst, mAgentLoginParams.agentUserId);
				nativeCall.InitSelfTrain(inst, mAgentLoginParams.agentUserId);
			} else if (mAction.compareToIgnoreCase("localVerify") == 0) {
				nativeCall.InitLogin(inst, mLocalBindParams.userId);
				nativeCall.InitSelfTrain(inst, mLocalBindParams.userId);
			}
		} else {
			nativeCall.InitRegister(inst, mLocalBindParams.userId);
		}

		threadMgr.setLogon(isLogin);
		// The handle is published only after native init, so threadMgr receives a ready instance.
		mNativeInstence = inst;
		threadMgr.nativeInst = mNativeInstence;
		threadMgr.init();
		threadMgr.startThreads();

		Log.d("cperf", "initNative end");
	}

	/**
	 * Builds the debug text from memory, CPU, frame rate, queue sizes, native debug info and focus
	 * state, and sets it on the info view.
	 */
	private void showAppInfo() {
		StringBuilder sb = new StringBuilder();
		int[] fpsMinAndMax = cameraManager.getFps();

		sb.append(AppUtils.getMaxMemory() + " ").append(AppUtils.getFreeMemoryInfo() + " ")
				.append(AppUtils.getTotalMemoryInfo() + " \n").append(getRunningAppProcessInfo() + " \n");
		sb.append(" CPU核数：").append(AppUtils.getNumCores() + " " + AppUtils.getCpuUsage() + " " + AppUtils.getAppCpuPercent())
				.append(" \n");

		// The camera's frame-rate bounds are divided by 1000, so values 15000 and 30000 print as
		// 15-30fps.
		sb.append("帧率： ").append(fpsMinAndMax[0] / 1000 + "-" + fpsMinAndMax[1] / 1000 + "fps")
				.append(" 平均帧率：" + (StaKeeper.getInstance().getFps() + "fps") + " \n");

		// Each queue line shows the current queue size followed by the stage's running count.
		sb.append("摄像线程队列：").append(threadMgr.dataKeeper.getsDatasRaw().size()).append(" ")
				.append(com.obvifen.palm.log.Log.r("raw_image_count") + " \n");
		sb.append("预处理线程队列：").append(threadMgr.dataKeeper.getsDatasPreprocess().size()).append(" ")
				.append(threadMgr.getPreCountString() + " \n");
		sb.append("sift特征提取队列：").append(threadMgr.dataKeeper.getsDatasRoiAndSift().size()).append(" ")
				.append(threadMgr.getSIFTCountString() + " \n");
		sb.append("合并匹配线程队列：").append("队列去除").append(" ").append(threadMgr.getCombineCountString() + " \n");
		sb.append("状态：").append(threadMgr.isLogon() ? "登录" : "注册 ").append(" \n");
		// The native debug dump follows the thread manager's login or register mode.
		sb.append(threadMgr.isLogon() ? nativeCall.LoginDbgInfo(mNativeInstence) : nativeCall.RegistDbgInfo(mNativeInstence))
				.append(" \n");

		sb.append("调焦状态：").append(StaKeeper.getInstance().isOnFocus() ? "正在调焦..." : "调焦结束").append(" \n");
		sb.append("调焦结果：").append(StaKeeper.getInstance().isFocusSuccess() ? "成功" : "失败").append(" \n");
		sb.append("当前帧时：").append(StaKeeper.getInstance().getCurrentFrame()).append(" \n");
		sb.append("调焦结束：").append(StaKeeper.getInstance().getCurrentResult()).append(" \n");
		sb.append("聚焦成功百分比：").append(StaKeeper.getInstance().getFocusPercent()).append(" \n");
		sb.append("预处理:err_code=" + StaKeeper.getInstance().getPreErrCode() + ",desc=" + StaKeeper.getInstance().getPreErrDesc())
				.append(" \n");
		sb.append("imgMemPool:count=" + threadMgr.dataKeeper.imgMemPool.count() + ",kb="
				+ threadMgr.dataKeeper.imgMemPool.memSize() / 1024).append(" \n");

		tvAppInformation.setText(sb.toString());
	}

}
