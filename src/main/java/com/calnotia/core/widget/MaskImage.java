/*
 * Shows an ImageView's bitmap clipped to a nine-patch mask from XML, with an optional chat-bubble
 * tail WIDTH_CHAT pixels wide on the left (triangle 1) or right (triangle 2). onMeasure resizes
 * the view to the image's aspect ratio and adds the tail width. onDraw scales the bitmap to the
 * area outside the tail and draws the mask into an offscreen layer. It then paints the bitmap and
 * a tail strip from getTriangleImg with SRC_IN, so only pixels under the mask remain. Touches set
 * and clear clickImage and trigger a redraw.
 */
package com.calnotia.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calnotia.core.R;

import java.util.Arrays;

public class MaskImage extends ImageView {
	protected TypedArray typedArray;
	protected int screenWidth = 0;
	protected int screenHeight = 0;
	protected Bitmap original = null;
	protected boolean sendMessage = false;
	/**
	 * Attribute 0 of the MaskImage styleable; when present it must be a NinePatchDrawable, because
	 * onDraw casts it.
	 */
	protected Drawable maskSoure = null;
	protected int maskClickSource = 0;
	protected boolean clickImage = false;
	protected int defaultImgRes = 0;
	/**
	 * Attribute 1: 0 means no tail, 1 a left tail and 2 a right tail. A negative value skips the
	 * aspect correction in onMeasure.
	 */
	protected int triangle = 0;
	public static final int WIDTH_CHAT = 68;

	public MaskImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaskImage(Context context) {
		super(context);
	}

	public MaskImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MaskImage, defStyle, 0);
		maskSoure = typedArray
				.getDrawable(0);
		triangle = typedArray.getInteger(1, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each press-state change invalidates, and super still runs so normal click handling goes
		// on.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			clickImage = true;
			invalidate();
			Log.d("debug", "on down");
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("debug", "on up");
			clickImage = false;
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			Log.d("debug", "on cancel");
			clickImage = false;
			invalidate();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (triangle < 0 || getDrawable() == null)
			return;
		
		// Compares the height-to-width ratios of image and view, with a tolerance of 0.01.
		double imgTan = (getDrawable().getIntrinsicHeight() + 0.0)
				/ (getDrawable().getIntrinsicWidth() + 0.0);
		double myTan = (getMeasuredHeight() + 0.0) / (getMeasuredWidth() + 0.0);
		if (Math.abs(imgTan - myTan) > 0.01) {
			int minW = getMeasuredWidth();
			int minH = getMeasuredHeight();
			if (Build.VERSION.SDK_INT >= 16) {
				minW = Math.max(minW, getMinimumWidth());
				minH = Math.max(minH, getMinimumHeight());
				minW = Math.min(minW, getMaxWidth());
				minH = Math.min(minH, getMaxHeight());
			} else {
				minW = Math.max(minW, getSuggestedMinimumWidth());
				minH = Math.max(minH, getSuggestedMinimumHeight());
			}
			float _xs = getMeasuredWidth()
					/ (getDrawable().getIntrinsicWidth() + 0.0F);
			float _ys = getMeasuredHeight()
					/ (getDrawable().getIntrinsicHeight() + 0.0F);
			// The larger scale makes the image cover the measured box. Example: image 100x200 in
			// 300x300 gives scales 3 and 1.5, so bs is 3 and the result is 300x600.
			float bs = Math.max(_ys, _xs);
			int _rW = (int) (getDrawable().getIntrinsicWidth() * bs);
			int _rH = (int) (getDrawable().getIntrinsicHeight() * bs);
			setMeasuredDimension(_rW, _rH);
		}
		// Adds room for the tail beside the image.
		if (triangle > 0) {
			setMeasuredDimension(getMeasuredWidth() + WIDTH_CHAT,
					getMeasuredHeight());
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (maskSoure == null) {
			super.onDraw(canvas);
		} else {
			Drawable drawable = getDrawable();
			// Only bitmap drawables are masked; other drawables draw nothing when a mask is set.
			if (drawable != null && drawable instanceof BitmapDrawable) {
				original = ((BitmapDrawable) drawable).getBitmap(); // 得到源图片
				if (original != null) {
					if (original.getWidth() != getWidth()
							|| original.getHeight() != getHeight()) {
						// The target width excludes the tail, so the bitmap fills only the body
						// area.
						original = zoomImg(original, getMeasuredWidth()
								- (triangle > 0 ? WIDTH_CHAT : 0),
								getMeasuredHeight());
					}
					// 如果原始图片大小和现在的控件大小不一样就重新得到原始图片的拉伸图
					int x = 0, y = 0;
					// 创建一个空的图层
					int sc = canvas.saveLayer(x, y, getWidth() + x, getHeight()
							+ y, null, Canvas.MATRIX_SAVE_FLAG
							| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					// 颜色和透明度都要 全部 画出来。

					Rect rf = new Rect(0, 0, getWidth(), getHeight());
					// 把遮罩画在layer中
					NinePatchDrawable npd = (NinePatchDrawable) maskSoure;
					npd.setBounds(rf);
					npd.draw(canvas);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 新建一个画笔
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.SRC_IN));
					// 图像交集显示模式，只显示覆盖的部分，并且是后画的后面的图像有图层属性
					if (triangle == 1) {
						Rect _hRect = new Rect(WIDTH_CHAT, 0, getMeasuredWidth(),
								getMeasuredHeight());
						canvas.drawBitmap(original, null, _hRect, paint);
						Bitmap trianlgeImg = getTriangleImg(original,
								WIDTH_CHAT, original.getHeight(), true);
						canvas.drawBitmap(trianlgeImg, 0, 0, paint);
					} else if (triangle == 2) {
						Rect _hRect = new Rect(0, 0, getMeasuredWidth()
								- WIDTH_CHAT, getMeasuredHeight());
						canvas.drawBitmap(original, null, _hRect, paint);
						Bitmap trianlgeImg = getTriangleImg(original,
								WIDTH_CHAT, original.getHeight(), false);
						canvas.drawBitmap(trianlgeImg, original.getWidth(), 0,
								paint);
					} else {
						canvas.drawBitmap(original, 0, 0, paint);
					}
					// 重置会图层，把刚刚保存的canvas状态 给撤消掉
					canvas.restoreToCount(sc);
				}
			}
			if (typedArray != null)
				typedArray.recycle();
		}
	}

	/**
	 * Builds a width x height strip in which each row is filled with the source pixel of the same
	 * row at the left (x 0) or right (last column) edge, so the tail continues the image's edge
	 * colours. height must not exceed the source height, or getPixel throws. RGB_565 has no alpha
	 * channel.
	 */
	public static Bitmap getTriangleImg(Bitmap bm, int width, int height,
			boolean isLeft) {
		int[] color = new int[width * height];
		for (int i = 0; i < height; i++) {
			int picW = isLeft ? 0 : bm.getWidth() - 1;
			int picH = i;
			int c = bm.getPixel(picW, picH);
			// Row i fills indices i*width up to but not including (i+1)*width.
			Arrays.fill(color, i * width, (i * width + width), c);
		}
		Bitmap newbm = Bitmap.createBitmap(color, width, height,
				Bitmap.Config.RGB_565);
		return newbm;
	}

	/**
	 * Scales each axis separately to the exact target size, so the aspect ratio can change. For
	 * example, 100x200 to 300x300 uses scales 3 and 1.5; filtering is enabled.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		return newbm;
	}
}
