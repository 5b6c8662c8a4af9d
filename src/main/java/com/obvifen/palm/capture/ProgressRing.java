/*
 * Transparent SurfaceView kept above other views that renders a capture-area circle with a dimmed
 * surround and, when not in login mode and a progress is set, a percentage ring. Setters only
 * store values and raise a dirty flag under this object's lock; draw, called from another thread
 * such as DrawThread, takes that flag and repaints only when the surface exists.
 */
package com.obvifen.palm.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obvifen.palm.utils.DisplayUtils;
import com.obvifen.palm.utils.StaKeeper;

public class ProgressRing extends SurfaceView implements SurfaceHolder.Callback{

	private int gap = 8;// 中心节
	private int stroke = 25;// 粗度
	private boolean dataChanged = false;
	/**
	 * -1 means no progress set yet, which keeps drawProgress from drawing the ring.
	 */
	private int progress = -1;
	private int angle = 0;
	private int lastAngle = -1;
	private boolean isLogin = false;
	private SurfaceHolder holder;
	private boolean hasSurface;
	private final int mCaptureRingStroke = 10;
	Paint paint = new Paint();
	Paint mCaptureRingPaint = new Paint();
	private int mCaptureR = 0;
	/**
	 * Only 200 colours the capture ring green; any other code, including this initial 404, draws
	 * it red.
	 */
	private int mErrCode = 404;
	
	public ProgressRing(Context context) {
		super(context);
		init();
	}

	public ProgressRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	private void init() {
		this.setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		holder = getHolder();
		holder.addCallback(this);
		hasSurface = false;
		paint.setAntiAlias(true);
		mCaptureRingPaint.setAntiAlias(true);
		// Example: at a rate of 1.0, w is 480 and r 240, so mCaptureR = (120*3/4) + 120 = 210;
		// notifyCaptureAreaChanged can replace it.
		int w = (int) (480 * StaKeeper.getInstance().getRate());
		int r = w/2;
		
		mCaptureR = ((w - r)/2)*3/4 + r/2;
		Log.d("ProgressRing","init:r=" + mCaptureR);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		dataChanged = true;
		Log.d("ProgressRing","surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
	
	public void draw(){
		boolean dataChangedNew;
		// Swapping the flag under the lock means a setter that runs during drawing re-raises it,
		// so its change is painted on the next pass.
		synchronized (this) {
			dataChangedNew = dataChanged;
			dataChanged = false;
		}

		if (hasSurface && dataChangedNew) {
			Canvas canvas = holder.lockCanvas();
			// lockCanvas can return null when the surface is unavailable; the flag is already
			// cleared, so this frame is dropped until the next change.
			if (canvas == null) {
				return;
			}
			clear(canvas);
			drawProgress(canvas, paint);
			drawCaptureArea(canvas);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void drawProgress(Canvas canvas, Paint paint) {
		// Each pass clears and redraws the frame with lastAngle advanced by 3 degrees until it
		// passes angle; only the final pass is posted. Example: lastAngle 0, angle 90 takes 31
		// passes, then clamps to 90.
		while (!isLogin && progress != -1) {
			clear(canvas);
			int cH = canvas.getHeight();// 取canvas的高度
			int cW = canvas.getWidth();

			int rW = (Math.min(cH, cW) / 2) - stroke / 2;
			paint.setStyle(Paint.Style.STROKE);// 设置空心
			paint.setStrokeWidth(stroke);// 画笔宽度

			RectF oval = new RectF((cW - rW) / 2, (cH - rW) / 2, (cW + rW) / 2,
					(cH + rW) / 2);
			paint.setColor(Color.parseColor("#40ffffff"));
			canvas.drawArc(oval, -90, 360, false, paint); // 圆弧

			paint.setColor(Color.parseColor("#00CC43"));
			canvas.drawArc(oval, -90, lastAngle, false, paint); // 圆弧

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#40000000"));
			canvas.drawCircle(cW / 2, cH / 2,
					(rW / 2 - stroke / 2 - gap), paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#FFFFFF"));
			paint.setTextSize(DisplayUtils.sp2px(getContext(), 24));

			// The percentage follows the drawn angle, not progress: lastAngle 180 gives
			// (int)(100*180/360) = 50%.
			String text = (int) (100.0F * lastAngle / 360.0F) + "%";
			float textWidth = paint.measureText(text);
			canvas.drawText(text, cW / 2 - textWidth / 2, getHeight() / 2 - 10,
					paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#FFFFFF"));
			paint.setTextSize(DisplayUtils.sp2px(getContext(), 15));

			String info;
			if (progress < 0 || progress >= 100) {
				info = "已完成";
			} else {
				info = "正在采集";
			}

			textWidth = paint.measureText(info);
			canvas.drawText(info, cW / 2 - textWidth / 2, cH / 2 + 60, paint);

			lastAngle += 3;

			if (lastAngle > angle) {
				lastAngle = angle;
				break;
			}
		}

	}

	private void drawCaptureArea(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		float oldStrokeWidth = mCaptureRingPaint.getStrokeWidth();
		mCaptureRingPaint.setStyle(Paint.Style.STROKE);
		mCaptureRingPaint.setStrokeWidth(mCaptureRingStroke);
		if (200 == mErrCode) {
			mCaptureRingPaint.setColor(Color.parseColor("#00CC43"));
		} else {
			mCaptureRingPaint.setColor(Color.parseColor("red"));
		}

		int r = mCaptureR;
		canvas.drawCircle(w / 2, h / 2, r, mCaptureRingPaint);
		mCaptureRingPaint.setStrokeWidth(oldStrokeWidth);

		// 采集圈外的半透明灰色区域，覆盖到画布的对角线
		int maxR = (int) Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2)) / 2;
		float grayStroke = (maxR - r);
		mCaptureRingPaint.setStyle(Paint.Style.STROKE);
		mCaptureRingPaint.setStrokeWidth(grayStroke);
		mCaptureRingPaint.setColor(Color.parseColor("#30000000"));
		// Centring the band at r + 2 + grayStroke/2 makes it span from r + 2 to maxR + 2, reaching
		// the canvas corners.
		canvas.drawCircle(w / 2, h / 2, r + 2 + grayStroke / 2, mCaptureRingPaint);
		mCaptureRingPaint.setStrokeWidth(oldStrokeWidth);
		Log.d("ProgressRing", "drawCaptureArea:" + r);

	}

	public void clear(Canvas canvas) {
		if (canvas != null) {
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(paint);
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC));
		}
	}

	public void notifyCaptureAreaChanged(int errCode,int inCircleR) {
		mErrCode = errCode;
		mCaptureR = inCircleR;
		synchronized (this) {
			dataChanged = true;
		}
	}
	
	public void setProgress(int progress) {
		// Clamps to 0..100: above 100 also snaps lastAngle to 359 so the ring looks full at once,
		// below 0 resets it to -1 so the sweep restarts; 50 gives angle 180.
		if (progress > 100) {
			lastAngle = 359;
			progress = 100;
		} else if (progress < 0) {
			progress = 0;
			lastAngle = -1;
		}

		this.progress = progress;
		this.angle = (this.progress * 360) / 100;

		synchronized (this) {
			dataChanged = true;
		}
	}

	public int getProgress() {
		return this.progress;
	}
}
