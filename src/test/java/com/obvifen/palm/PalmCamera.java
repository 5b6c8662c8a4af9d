/*
 * Shadows android.hardware.Camera so that tests can push preview frames. addCallbackBuffer queues
 * the buffers the app supplies and records that camera in a static. feed takes one free buffer,
 * fills it with a synthetic NV21 frame for a palm number and delivers it to the preview callback.
 */
package com.obvifen.palm;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.LinkedList;
import java.util.Random;

/**
 * The device's camera: Robolectric's ShadowCamera, which here also keeps the preview buffers the
 * app hands it and fills one with each frame it delivers, as a camera does.
 */
@Implements(Camera.class)
public class PalmCamera extends ShadowCamera {
	/**
	 * This is static, so only the camera that most recently received a buffer gets frames.
	 */
	private static PalmCamera sCurrent;
	private final LinkedList<byte[]> mFree = new LinkedList<byte[]>();
	@RealObject
	private Camera mCamera;

	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		// The lock is needed because the app may add buffers on a different thread from the one
		// calling feed.
		synchronized (mFree) {
			mFree.add(buffer);
		}
		sCurrent = this;
	}

	/**
	 * One preview frame of the palm {@code palm}: NV21, its brightness in 40-pixel blocks drawn from
	 * the palm number, a little different in each frame {@code n}. A pending focus ends first.
	 * False while no camera previews or no buffer is free.
	 */
	public static boolean feed(int palm, int n) {
		PalmCamera c = sCurrent;
		if (c == null || c.isReleased() || !c.isPreviewing()) {
			return false;
		}
		byte[] buf;
		synchronized (c.mFree) {
			buf = c.mFree.poll();
		}
		if (buf == null) {
			return false;
		}
		Camera.Size size = c.mCamera.getParameters().getPreviewSize();
		// bw counts 40-pixel block columns, and the +1 covers a partial last block: 640x480 gives
		// bw=17, 13 rows and 221 blocks.
		int w = size.width, h = size.height, bw = w / 40 + 1;
		int[] blocks = new int[bw * (h / 40 + 1)];
		// Seeding with the palm number gives the same blocks in every frame of one palm and
		// different blocks for another palm.
		Random r = new Random(palm);
		for (int i = 0; i < blocks.length; i++) {
			// Block values lie in 40..215, so adding -2..2 never leaves the byte range 0..255.
			blocks[i] = 40 + r.nextInt(176);
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// n % 5 - 2 shifts the whole frame by -2..2; for example n=7 gives 0.
				buf[y * w + x] = (byte) (blocks[y / 40 * bw + x / 40] + n % 5 - 2);
			}
		}
		// The chroma bytes after the w*h luma bytes are set to 128, the neutral value.
		java.util.Arrays.fill(buf, w * h, buf.length, (byte) 128);
		// A pending autofocus is answered before the frame is delivered, so the app sees focus
		// done first.
		if (c.hasRequestedAutoFocus()) {
			c.invokeAutoFocusCallback(true, c.mCamera);
		}
		c.invokePreviewCallback(buf);
		return true;
	}
}
