/*
 * Draws a blinking gradient ring on a transparent SurfaceView stacked above the window.
 * setPreProcess stores a status code and a capture radius. Each draw() call clears the surface and
 * paints one ring, but only while the surface exists, the radius is positive and the code is not
 * 200. drawRadial flips mShowRadialRing after every ring, so successive calls alternate between a
 * wide and a narrow ring. Lifting a finger off the view wipes the surface.
 */
package com.obvifen.palm.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class RadialRing extends SurfaceView implements SurfaceHolder.Callback {
	boolean mCreatedSurface = false;
	final int mCaptureRingStroke = 10;
	int mCaptureR = 0;
	int mErrCode = 0;
	Shader goodShader = null;
	Shader errorShader = null;
	Shader goodSmallShader = null;
	Shader errorSmallShader = null;

	Paint mRadialPaint = new Paint(); // 渐变画笔
	Paint mCaptureRingPaint = new Paint();
	/**
	 * Selects the wide ring for the next drawRadial call; it is flipped after every call.
	 */
	boolean mShowRadialRing = false;

	SurfaceHolder sholder = null;

	public RadialRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Sets up the transparent surface, the paints and the touch listener.
	 * */
	private void init() {

		// Putting the surface on top of the window with a transparent format lets cleared pixels
		// show the views beneath.
		this.setZOrderOnTop(true);
		sholder = this.getHolder();
		sholder.addCallback(this);
		sholder.setFormat(PixelFormat.TRANSPARENT);

		mRadialPaint.setAntiAlias(true);
		mCaptureRingPaint.setAntiAlias(true);

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction()) {
				// Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP
				// to this listener; other actions return false and pass on.
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					// clear screen
					Canvas canvas = sholder.lockCanvas();
					// lockCanvas gives null when no surface is available, and then nothing is
					// drawn.
					if (canvas == null) {
						break;
					}
					clear(canvas);
					sholder.unlockCanvasAndPost(canvas);
					break;
				default:
					result = false;
				}
				return result;
			}
		});
	}

	public void draw() {
		// Nothing is drawn until surfaceCreated has run and setPreProcess has given a positive
		// radius; code 200 also skips drawing and leaves the last frame on screen.
		if (mCreatedSurface && mCaptureR > 0) {
			if (200 != mErrCode) {
				Canvas canvas = sholder.lockCanvas();
				if (canvas == null) {
					return;
				}
				clear(canvas);

				drawRadial(canvas);
				sholder.unlockCanvasAndPost(canvas);
			}
		}
	}

	private void drawRadial(Canvas canvas) {
		if (mShowRadialRing) {
			int canvasWid = canvas.getWidth();
			int canvasHei = canvas.getHeight();
			// Wide ring, e.g. canvas width 1080 and mCaptureR 400: strokeNew = 540 - 400 + 20 =
			// 160, r = 400 + 5 + 80 = 485.
			int strokeNew = (canvasWid / 2 - mCaptureR + 20);
			int r = mCaptureR + 5 + strokeNew / 2;

			// Shaders are built once, with the centre and radius of their first call, so later
			// changes of mCaptureR or canvas size resize the circle but not its gradient. Alpha
			// rises from 0 at 0.85 r to full at 0.9 r and falls back to 0 at r, leaving a thin
			// band.
			if (null == goodShader) {
				goodShader = new RadialGradient(canvasWid / 2, canvasHei / 2,
						r, new int[] { Color.parseColor("#008E388E"),
								Color.parseColor("#ff8E388E"),
								Color.parseColor("#008E388E") }, new float[] {
								0.85f, 0.9f, 1f }, Shader.TileMode.CLAMP);
			}

			if (null == errorShader) {
				errorShader = new RadialGradient(canvasWid / 2, canvasHei / 2,
						r, new int[] { Color.parseColor("#00FF7F50"),
								Color.parseColor("#FFFF7F50"),
								Color.parseColor("#00FF7F50") }, new float[] {
								0.8f, 0.9f, 1f }, Shader.TileMode.CLAMP);
			}

			mRadialPaint
					.setShader(200 == mErrCode ? goodShader : errorShader);

			canvas.drawCircle(canvasWid / 2, canvasHei / 2, r, mRadialPaint);
		} else {
			int canvasWid = canvas.getWidth();
			int canvasHei = canvas.getHeight();
			// Narrow ring, same example: strokeNew = 140, r = 400 + 5 + 35 = 440.
			int strokeNew = (canvasWid / 2 - mCaptureR);
			int r = mCaptureR + 5 + strokeNew / 4;

			if (null == goodSmallShader) {
				goodSmallShader = new RadialGradient(canvasWid / 2,
						canvasHei / 2, r, new int[] {
								Color.parseColor("#008E388E"),
								Color.parseColor("#ff8E388E"),
								Color.parseColor("#008E388E") }, new float[] {
								0.85f, 0.9f, 1f }, Shader.TileMode.CLAMP);
			}

			if (null == errorSmallShader) {
				errorSmallShader = new RadialGradient(canvasWid / 2,
						canvasHei / 2, r, new int[] {
								Color.parseColor("#00ff0000"),
								Color.parseColor("#a0ff0000"),
								Color.parseColor("#00ff0000") }, new float[] {
								0.9f, 0.95f, 1f }, Shader.TileMode.REPEAT);
			}

			mRadialPaint.setShader((200 == mErrCode) ? goodSmallShader
					: errorSmallShader);

			canvas.drawCircle(canvasWid / 2, canvasHei / 2, r, mRadialPaint);

		}
		// Toggling here makes consecutive draw() calls alternate ring sizes, which produces the
		// blink.
		mShowRadialRing = !mShowRadialRing;
	}

	public void setPreProcess(int errCode, int r) {
		mErrCode = errCode;
		mCaptureR = r;
	}

	/**
	 * Drawing the whole canvas in CLEAR mode resets every pixel of the surface to transparent.
	 */
	public void clear(Canvas canvas) {

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	/**
	 * These callbacks track the surface lifetime so that draw() only locks a canvas while the
	 * surface exists.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCreatedSurface = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCreatedSurface = false;
	}
}
