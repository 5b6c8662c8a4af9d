/*
 * Handles each camera preview frame by updating frame-rate counters in the StaKeeper singleton.
 * While the thread manager runs and its raw queue has room, it packs the frame behind a
 * little-endian header into a buffer from the image memory pool and offers it to that queue for
 * worker threads. setThreadMrg must be called before the first frame, because onPreviewFrame reads
 * threadMgr unconditionally. Two helpers convert the interleaved YUV preview layout to packed ARGB
 * ints or to BGR byte triples.
 */
package com.obvifen.palm.capture.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import com.obvifen.palm.threads.DataKeeper;
import com.obvifen.palm.threads.ThreadsManager;
import com.obvifen.palm.utils.StaKeeper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 在此回调中对Camera的预览帧进行录取并初步处理
 *
 */
public class PreviewCallback implements Camera.PreviewCallback {

	private static final String TAG = PreviewCallback.class.getSimpleName();

	private final CameraConfigurationManager configManager;

	private ThreadsManager threadMgr = null;

	PreviewCallback(CameraConfigurationManager configManager) {
		this.configManager = configManager;

	}

	public void setThreadMrg(ThreadsManager tm) {
		threadMgr = tm;
	}

	/**
	 * The luma plane of width * height bytes is followed by one row of interleaved V,U pairs per
	 * two luma rows, so each pair serves a 2x2 pixel block. yuv420sp needs width * height * 3 / 2
	 * bytes and rgba needs width * height entries.
	 */
	void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				// Fixed-point conversion: each channel is clamped to 0..262143 (18 bits), and its
				// top 8 bits become the output byte. Example: Y 16 with U and V 128 gives 0 in
				// every channel, which is opaque black 0xff000000.
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

				// Each shift moves bits 10 to 17 of a channel into place: r left 6 into bits
				// 16-23, g right 2 into 8-15, b right 10 into 0-7.
				rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}

	}

	/**
	 * Same conversion, writing three bytes per pixel in B, G, R order, so rgbData needs 3 * width
	 * * height bytes.
	 */
	void decodeYUV420SP(byte[] rgbData, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

				rgbData[yp * 3 + 2] = (byte) (r >> 10);
				rgbData[yp * 3 + 1] = (byte) (g >> 10);
				rgbData[yp * 3 + 0] = (byte) (b >> 10);

			}
		}
	}

	public void SaveImg(byte[] bmpStream) {
		String m_path = "PalmPrint";
		// Does nothing unless a stream is given and external storage is mounted; any exception is
		// printed and swallowed.
		if (bmpStream != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {

				File f = new File(Environment.getExternalStorageDirectory(), m_path);
				if (!f.exists()) {
					f.mkdir();
				}
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				String strTime = formatter.format(curDate);

				File file = new File(f, strTime + ".bmp");
				file.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	@SuppressWarnings("deprecation")
	public void onPreviewFrame(byte[] data, Camera camera) {
		long ls = System.currentTimeMillis();

		// test frame rate
		if (StaKeeper.getInstance().getTimePre() <= 0) {
			// A non-positive start time opens a new measurement window with the frame count reset
			// to zero.
			StaKeeper.getInstance().setTimePre(System.currentTimeMillis());
			StaKeeper.getInstance().setFrameCount(0);
		}
		StaKeeper.getInstance().setCurrentFrame(System.currentTimeMillis());
		StaKeeper.getInstance().setFrameCount(StaKeeper.getInstance().getFrameCount() + 1);
		long cur = System.currentTimeMillis();
		// After 5000 ms the start is zeroed, so the next frame opens a new window.
		if (cur - StaKeeper.getInstance().getTimePre() > 5000) {
			StaKeeper.getInstance().setTimePre(0);
		}
		// Example: 150 frames in a 5000 ms window give 150 * 1000 / 5000 = 30 fps.
		StaKeeper.getInstance()
				.setFps((int) (StaKeeper.getInstance().getFrameCount() * 1.0f * 1000 / (cur - StaKeeper.getInstance().getTimePre())));

		// 预览的数据放到写等待区，由各线程在有空闲时使用
		if (threadMgr.isRunning()
				&& false == threadMgr.dataKeeper.isFullQueue(threadMgr.dataKeeper.getsDatasRaw(), DataKeeper.getMaxQueueRawSize())) {
			// Reached only while the manager runs and the raw queue has room; otherwise the frame
			// is dropped.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			if (size == null) {
				throw new NullPointerException();
			}

			int width = size.width;
			int height = size.height;

			// combine
			byte focusstate = StaKeeper.getInstance().isOnFocus() ? (byte) 0x0 : // on focus
					StaKeeper.getInstance().isFocusSuccess() ? (byte) 0x1 : // focus success
							(byte) 0x10; // focus failed
			int focusSuccessCount = StaKeeper.getInstance().getFocusSuccessCount();
			byte flashState = StaKeeper.getInstance().isFashOn() ? (byte) 0x1 : (byte) 0x0;

			// The focus byte is 0x0 while focusing, 0x1 after a success and 0x10 after a failure,
			// with focusing checked first. A null result, when the pool has no buffer, drops the
			// frame.
			byte[] allData = combineData(data, width, height, focusstate, focusSuccessCount, flashState);

			if (threadMgr.dataKeeper != null && allData != null) {
				threadMgr.dataKeeper.offerToQueue(threadMgr.dataKeeper.getsDatasRaw(), allData, DataKeeper.getMaxQueueRawSize());
			}
		}

		Log.i("xframe", String.format("onPreviewFrame .%d", (System.currentTimeMillis() - ls)));
	}

	public void cameraQuit() {
	}

	/**
	 * Header info as follow: | Header Length | width | height | Focus State |
	 * Focus Success Frame Count | Flash State | SiftCal Idle Time |
	 * capCircleStartX|capCircleStartY|capCircleEndX|capCircleEndY| frame data
	 * length | frame data
	 *
	 */
	private byte[] combineData(byte[] prevData, int imgWidth, int imgHeight, byte focusstate, int focusSucessFrameCount, byte flashState) {
		int total_len = 0;
		int flag_len = Integer.SIZE / 8;

		long start_time = System.currentTimeMillis();

		// 计算最终数据的长度
		total_len = flag_len + (Short.SIZE / 8) * 2 + Byte.SIZE / 8 + (Integer.SIZE / 8) * 1 + Byte.SIZE / 8
				+ (Integer.SIZE / 8) // sift cal idle time
				+ (Integer.SIZE / 8) // capture circle start x
				+ (Integer.SIZE / 8) // capture circle start y
				+ (Integer.SIZE / 8) // capture circle end x
				+ (Integer.SIZE / 8) // capture circle end y
				+ (Integer.SIZE / 8) // frame data length
				+ prevData.length;

		// The header is 4 + 2 + 2 + 1 + 4 + 1 + 6 * 4 = 38 bytes, so frame data always starts at
		// offset 38.
		int headerLen = total_len - prevData.length;
		// The pooled buffer must hold at least 38 + prevData.length bytes, or the copy below
		// throws; a null from the pool makes this method return null.
		byte[] allByte = threadMgr.dataKeeper.imgMemPool.peek();

		if (null != allByte) {
			// header length, little endian
			int flag = headerLen;
			// Writes the low byte first: allByte[0] gets bits 0-7 of headerLen and allByte[3] gets
			// bits 24-31.
			for (int i = 4; i > 0; i--) {
				byte flagByte = (byte) (flag >> (8 * (i - 1)));
				allByte[i - 1] = flagByte;
			}

			byte[] widthBytes = new byte[2];
			// Width and height keep only 16 bits, low byte first, e.g. 1280 (0x0500) becomes 0x00,
			// 0x05.
			widthBytes[0] = (byte) (0xffff & imgWidth);
			widthBytes[1] = (byte) (0xffff & (imgWidth >> 8));

			byte[] heightBytes = new byte[2];
			heightBytes[0] = (byte) (0xffff & imgHeight);
			heightBytes[1] = (byte) (0xffff & (imgHeight >> 8));

			// image width
			allByte[4] = widthBytes[0];
			allByte[5] = widthBytes[1];

			// image height
			allByte[6] = heightBytes[0];
			allByte[7] = heightBytes[1];

			// focus state
			allByte[8] = (byte) focusstate;

			// focus success count
			for (int i = 4; i > 0; i--) {
				// i = 1 puts the low byte at index 9 and i = 4 puts the high byte at 12, so the
				// count is little-endian like the rest of the header.
				allByte[8 + i] = (byte) (focusSucessFrameCount >> (8 * (i - 1)));
			}

			// flash state
			allByte[13] = (byte) flashState;

			// idle time, capture ring rect and frame data length
			ByteBuffer buf = ByteBuffer.wrap(allByte, 14, 6 * 4);
			// The wrapped view spans exactly bytes 14 to 37; the six putInt calls fill it in
			// order, and a seventh would throw BufferOverflowException.
			buf.order(ByteOrder.LITTLE_ENDIAN);

			int idleMs = threadMgr.getSiftThreadIdleMs();
			buf.putInt(idleMs);

			// 左上角坐标 (x,y) 右下角坐标(x,y)
			Rect capRingRect = null;

			capRingRect = StaKeeper.getInstance().getViewFinder();

			// A missing viewfinder rect is sent as four zeros.
			if (null == capRingRect) {
				capRingRect = new Rect();
			}

			buf.putInt(capRingRect.left); // left top x
			buf.putInt(capRingRect.top); // left top y
			buf.putInt(capRingRect.right); // right bottom x
			buf.putInt(capRingRect.bottom); // right bottom y

			buf.putInt(prevData.length); // frame data length

			// 最终的图像数据
			System.arraycopy(prevData, 0, allByte, headerLen, prevData.length);

			return allByte;
		}
		return null;
	}

}
