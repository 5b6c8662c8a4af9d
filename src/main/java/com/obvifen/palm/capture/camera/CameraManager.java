/*
 * Owns the single Camera instance behind synchronized methods. The expected order is openCamera
 * (optional, for example early on a worker thread), openDriver, startPreview, then
 * requestAutoFocus calls, and closeDriver to release; openDriver can run again afterwards and
 * reopens the camera. Frames pass through three reused buffers to PreviewCallback, while the focus
 * results and the measures worked out by the first openDriver go to StaKeeper.
 */
package com.obvifen.palm.capture.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.obvifen.palm.threads.ThreadsManager;
import com.obvifen.palm.utils.StaKeeper;

import java.io.IOException;
import java.util.List;

/**
 * 摄像头：打开、预览（带缓冲区的预览回调，帧经 PreviewCallback 进入帧池）、对焦区域、闪光灯。
 * 对焦状态、采集圈(viewFinder)和预览到屏幕的缩放比都由这里写入 StaKeeper。
 */
public final class CameraManager {

	private static final String TAG = CameraManager.class.getSimpleName();

	/** 一次对焦结束后，隔多久把消息发回请求方 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	/** 预览缓冲区个数 */
	private static final int PREVIEW_BUFFERS = 3;

	private final CameraConfigurationManager configManager;
	private final PreviewCallback previewCallback;
	private Camera camera;
	/**
	 * Set by the first openDriver only and kept through closeDriver, so preview size, rate,
	 * viewFinder and focusAreas are worked out once per CameraManager.
	 */
	private boolean initialized;
	/** openCamera 已做过(之后 openDriver 会自己重新打开已释放的摄像头) */
	private boolean opened;
	private boolean previewing;
	private FocusAreasNineGrid focusAreas;

	public CameraManager(Context context) {
		this.configManager = new CameraConfigurationManager();
		this.previewCallback = new PreviewCallback(configManager);
	}

	/**
	 * 打开后置摄像头，可在工作线程调用
	 */
	public synchronized void openCamera() {
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				Log.w(TAG, "open camera failed", e);
			}
		}
		// Set even when the open failed, so isOpenCamera tells whether an open was tried;
		// openDriver then throws because camera is still null.
		opened = true;
	}

	public synchronized boolean isOpenCamera() {
		return opened;
	}

	/**
	 * 把预览接到 holder 上；第一次时按屏幕选预览尺寸，并算出采集圈、缩放比和对焦区域
	 */
	public synchronized void openDriver(SurfaceHolder holder, Activity activity) throws IOException {
		openCamera();
		if (camera == null) {
			throw new IOException("no camera");
		}
		camera.setPreviewDisplay(holder);
		if (!initialized) {
			initialized = true;
			configManager.initFromCameraParameters(camera, activity);
			Point cam = configManager.getCameraResolution();
			// Example with a 1920x1080 preview on a 1080 px wide screen: the rate is 1080 / 1080 =
			// 1.0, r is 7560 / 16 = 472, and the finder is (488, 68, 1432, 1012).
			Point screen = configManager.getScreenResolution();
			// 竖屏时预览的短边铺满屏幕宽
			StaKeeper.getInstance().setRate((float) screen.x / cam.y);
			// 采集圈：预览中心、半径为短边的 7/16，与 ProgressRing 画的圈一致
			int r = cam.y * 7 / 16;
			Rect finder = new Rect(cam.x / 2 - r, cam.y / 2 - r, cam.x / 2 + r, cam.y / 2 + r);
			StaKeeper.getInstance().setViewFinder(finder);
			// Only a camera reporting focus-area support gets a grid, so elsewhere focusAreas
			// stays null and requestAutoFocus ignores any areas. In the example the third argument
			// is 2000 * 944 / 1920 = 983.
			if (camera.getParameters().getMaxNumFocusAreas() > 0) {
				// 对焦坐标为 -1000..1000
				focusAreas = new FocusAreasNineGrid(2000, 2000, 2000 * finder.width() / cam.x);
			}
		}
		// Runs on every openDriver, because closeDriver releases the camera and the reopened one
		// needs the chosen size again.
		configManager.setDesiredCameraParameters(camera);

		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 uses 12 bits per pixel, so a 1920x1080 preview needs 1920 * 1080 * 12 / 8 =
		// 3,110,400 bytes per buffer.
		int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		for (int i = 0; i < PREVIEW_BUFFERS; i++) {
			camera.addCallbackBuffer(new byte[bufferSize]);
		}
		// With buffered callbacks the camera skips frames while none of the three buffers is free,
		// so each buffer must be handed back after use.
		camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				previewCallback.onPreviewFrame(data, camera);
				// 帧已复制进帧池，缓冲区还给摄像头
				camera.addCallbackBuffer(data);
			}
		});
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			// The callback is removed before release, and previewing is reset because a released
			// camera no longer previews; initialized stays set.
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
		// Clears the focus flag whether or not a preview was running.
		StaKeeper.getInstance().setOnFocus(false);
	}

	public Point getCameraResolution() {
		return configManager.getCameraResolution();
	}

	public Point getScreenResolution() {
		return configManager.getScreenResolution();
	}

	public void setThreadMrg(ThreadsManager threadMgr) {
		previewCallback.setThreadMrg(threadMgr);
	}

	public FocusAreasNineGrid getFocusAreas() {
		return focusAreas;
	}

	/**
	 * {最低, 最高} 帧率 ×1000；没有摄像头时为 {0, 0}
	 */
	public synchronized int[] getFps() {
		int[] range = new int[2];
		if (camera != null) {
			camera.getParameters().getPreviewFpsRange(range);
		}
		return range;
	}

	/**
	 * 摄像头支持该模式时才设置
	 */
	public synchronized void turnFlash(String mode) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		// A null list means the camera offers no flash modes; an unsupported mode is ignored
		// without notice.
		if (modes != null && modes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	public void requestAutoFocus() {
		requestAutoFocus(null, null, 0);
	}

	public void requestAutoFocus(Handler handler, int message) {
		requestAutoFocus(null, handler, message);
	}

	/**
	 * 对焦(areas 为空时不改对焦区域)。结束后记下结果，并隔一会儿把 message 发回 handler
	 */
	public synchronized void requestAutoFocus(List<Camera.Area> areas, final Handler handler, final int message) {
		// Without a previewing camera nothing happens: no counters change and handler gets no
		// message.
		if (camera == null || !previewing) {
			return;
		}
		if (areas != null && focusAreas != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusAreas(areas);
			camera.setParameters(parameters);
		}
		final StaKeeper keeper = StaKeeper.getInstance();
		keeper.setOnFocus(true);
		// The request counter grows before the call, so it also counts requests that throw, while
		// the success counter grows only in the callback.
		keeper.setFocusCount(keeper.getFocusCount() + 1);
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					keeper.setOnFocus(false);
					keeper.setFocusSuccess(success);
					if (success) {
						keeper.setFocusSuccessCount(keeper.getFocusSuccessCount() + 1);
					}
					keeper.setCurrentResult(System.currentTimeMillis());
					if (handler != null) {
						// The message's obj is the Boolean success.
						handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTO_FOCUS_INTERVAL_MS);
					}
				}
			});
		} catch (RuntimeException e) {
			Log.w(TAG, "autoFocus failed", e);
			// A call that throws clears the flag here, since its callback is not run.
			keeper.setOnFocus(false);
		}
	}
}
