/*
 * Drives the capture preview as a small state machine on a Handler: construction starts the camera
 * preview and, moving from SUCCESS to PREVIEW, starts auto-focus unless focus areas are set. Each
 * auto-focus message re-requests focus only while still in PREVIEW, so the loop ends once
 * quitSynchronously switches to DONE and stops the preview.
 */
package com.obvifen.palm.capture;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvifen.palm.capture.camera.CameraManager;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 * 
 */
public final class CaptureActivityHandler extends Handler {

	private static final String TAG = CaptureActivityHandler.class
			.getSimpleName();

	private static final int HANDLE_CODE_AUTO_FOCUS = 0;
	private static final int HANDLE_CODE_RESTART_PREVIEW = 1;

	private final CameraManager cameraManager;

	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	CaptureActivityHandler(CameraManager cameraManager) {
		this.cameraManager = cameraManager;

		// Starting in SUCCESS lets the guard in restartPreviewAndDecode pass for the first
		// preview.
		state = State.SUCCESS;

		// 启动预览
		cameraManager.startPreview();

		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case HANDLE_CODE_AUTO_FOCUS:
			if (state == State.PREVIEW) {
				cameraManager.requestAutoFocus(this, HANDLE_CODE_AUTO_FOCUS);
			}
			break;
		case HANDLE_CODE_RESTART_PREVIEW:
			Log.d(TAG, "Got restart preview message");
			restartPreviewAndDecode();
			break;
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			// With focus areas, FragmentCamera runs the focus loop itself.
			if (cameraManager.getFocusAreas() == null) {
				cameraManager.requestAutoFocus(this, HANDLE_CODE_AUTO_FOCUS);
			}
		}
	}

}
