/*
 * Chooses and applies the preview size: initFromCameraParameters must run first to fill both
 * resolutions, which setDesiredCameraParameters and the getters then read.
 */
package com.obvifen.palm.capture.camera;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * 读取屏幕和摄像头参数，选出预览尺寸并设置到摄像头
 */
final class CameraConfigurationManager {

	private static final String TAG = CameraConfigurationManager.class.getSimpleName();

	private Point screenResolution;
	private Point cameraResolution;

	/**
	 * 屏幕尺寸取自 Activity 的显示；预览尺寸取摄像头支持的、与屏幕像素数最接近的一个
	 */
	void initFromCameraParameters(Camera camera, Activity activity) {
		screenResolution = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screenResolution);

		Camera.Parameters parameters = camera.getParameters();
		// Starting from the current size and replacing it only on a strictly closer pixel count
		// keeps the earlier size on ties; with no supported list the current size stays.
		Camera.Size best = parameters.getPreviewSize();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			// Pixel counts ignore orientation: a 1080x1920 screen has 2,073,600 pixels, which a
			// 1920x1080 preview matches exactly.
			int screenPixels = screenResolution.x * screenResolution.y;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.width * size.height - screenPixels) < Math.abs(best.width * best.height - screenPixels)) {
					best = size;
				}
			}
		}
		cameraResolution = new Point(best.width, best.height);
		Log.d(TAG, "screen " + screenResolution + ", preview " + cameraResolution);
	}

	/**
	 * 竖屏显示：预览旋转 90 度
	 */
	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		camera.setParameters(parameters);
		// Rotates only what the display shows; the preview frames keep the camera's own
		// orientation.
		camera.setDisplayOrientation(90);
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	Point getScreenResolution() {
		return screenResolution;
	}
}
