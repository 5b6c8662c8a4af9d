/*
 * Overlay view for the camera preview that resolves its colours from resources once, in the
 * constructor, and keeps a single shared Paint. drawResultBitmap stores a bitmap and
 * drawViewfinder recycles it, and both request a redraw, while onDraw itself paints nothing.
 * drawSkinCheckGraph paints a status circle inside a darkened surround that reaches the canvas
 * corners. The circle's colour follows the previous error code in StaKeeper.
 */
package com.obvifen.palm.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.palm.R;
import com.obvifen.palm.capture.camera.CameraManager;
import com.obvifen.palm.utils.StaKeeper;

/**
 * This view is overlaid on top of the camera preview.
 * 
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 0L;
	private static final int CURRENT_POINT_OPACITY = 0xA0;

	private static final int POINT_SIZE = 5;

	private CameraManager cameraManager;
	private final Paint paint;
	private Bitmap resultBitmap;
	private final int maskColor;
	private final int resultColor;
	private final int laserColor;
	private final int borderColor;
	private final int focus_error_color;
	private final int circle_color;
	private final int color_red;
	private final int color_green;

	private Bitmap scanLineBitmap;
	int position = 0;
	int directSpeed = 300;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		Resources resources = getResources();

		maskColor = resources.getColor(R.color.yx_viewfinder_mask);
		resultColor = resources.getColor(R.color.yx_result_view);
		laserColor = resources.getColor(R.color.yx_viewfinder_laser);
		borderColor = resources.getColor(R.color.yx_viewfinder_border);
		this.focus_error_color = resources.getColor(R.color.yx_red);
		this.circle_color = resources.getColor(R.color.yx_yellow);
		this.color_red = resources.getColor(R.color.yx_red);
		this.color_green = resources.getColor(R.color.yx_green);

	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
	}

	/**
	 * Recycles the current result bitmap, if any, and redraws the view.
	 */
	public void drawViewfinder() {
		// The field is cleared before recycling so it never points at a recycled bitmap.
		Bitmap resultBitmap = this.resultBitmap;
		this.resultBitmap = null;
		if (resultBitmap != null) {
			resultBitmap.recycle();
		}
		invalidate();
	}

	/**
	 * Shows the given bitmap instead of the live scanning display.
	 * 
	 * @param barcode
	 *            The image to show.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	private void drawSkinCheckGraph(Canvas canvas) {
		int screen_height = canvas.getHeight();
		int screen_width = canvas.getWidth();
		// The shared paint's stroke width is saved here and restored below, so later drawing with
		// this paint is unaffected.
		float orientSW = paint.getStrokeWidth();
		int strokeOrient = 10;
		int margin = 10;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeOrient);

		// Code 200 from the previous step picks the fixed colour; any other code uses the red
		// resource colour.
		if (200 == StaKeeper.getInstance().getPreErrCode()) {
			paint.setColor(Color.parseColor("#00CC43"));
		} else {
			paint.setColor(color_red);

		}

		int srMinSide = Math.min(screen_width, screen_height);
		// The circle fits the shorter side with a margin, e.g. 1080x1920 gives 1080 / 2 - 5 - 10 =
		// 525.
		int r = (srMinSide / 2 - 5 - margin);
		canvas.drawCircle(screen_width / 2, screen_height / 2, r, paint);
		// 画灰色区域
		paint.setStrokeWidth(orientSW);

		// The int cast applies to the square root before halving: sqrt(1080^2 + 1920^2) is about
		// 2202.9, cast to 2202 and halved to 1101. That is half the diagonal, so the band reaches
		// the corners.
		int grayAreaR = (int) Math.sqrt(Math.pow(screen_width, 2)
				+ Math.pow(screen_height, 2)) / 2;
		// A stroke is centred on its path, so width 1101 - 525 = 576 drawn at radius 525 + 288 =
		// 813 fills the ring from 525 out to 1101.
		float strokeNew = grayAreaR - r;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeNew);
		paint.setColor(Color.parseColor("#80000000"));
		canvas.drawCircle(screen_width / 2, screen_height / 2,
				r + (strokeNew / 2), paint);

		paint.setStrokeWidth(orientSW);
	}
}
