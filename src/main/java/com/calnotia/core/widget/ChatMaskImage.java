/*
 * ImageView subclass, extending MaskImage, that sizes itself to the drawable's aspect ratio within
 * minimum and maximum bounds. When a mask drawable is set, it draws the bitmap clipped to a
 * nine-patch mask using SRC_IN compositing. onMeasure stores the maximum bounds in _maxWidth and
 * _maxHeight, and configMatrix reads them during onDraw to scale the bitmap, so measuring must
 * happen before masked drawing. Two static helpers build bitmaps: one filled from an edge column,
 * one resized to a target size.
 */
package com.calnotia.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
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

import java.util.Arrays;

/**
 * 聊天图片自适应， 方向 左右 屏蔽物 绘制伪三角形
 */
public class ChatMaskImage extends MaskImage {
    boolean isClip;
    public static final int WIDTH_CHAT = 68;
    /**
     * Shared by onMeasure and configMatrix, and reset before each use so scales never accumulate.
     */
    Matrix matrix = new Matrix();
    /**
     * Set only in onMeasure, and only when triangle is non-negative and a drawable exists.
     */
    int _maxHeight;
    int _maxWidth;

    public ChatMaskImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatMaskImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMaskImage(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        matrix.reset();
        // With a negative triangle or no drawable, the size measured by super stands unchanged.
        if (triangle >= 0 && getDrawable() != null) {
            int dWidth = getDrawable().getIntrinsicWidth();
            int dHeight = getDrawable().getIntrinsicHeight();
            // Below API 16 the bounds are derived from densityDpi instead; for example, 320 gives
            // 32000 high and 64000 wide.
            if (Build.VERSION.SDK_INT >= 16) {
                _maxHeight = getMaxHeight();
                _maxWidth = getMaxWidth();
            } else {
                _maxHeight = getContext().getResources().getDisplayMetrics().densityDpi * 100;
                _maxWidth = getContext().getResources().getDisplayMetrics().densityDpi * 200;
            }

            // The ratio is height over width. The accepted band runs from minHeight/maxWidth up to
            // maxHeight/minWidth; with a 100 minimum and a 400 maximum that is 0.25 to 4.
            float _HVARatio = (dHeight + 0.0f) / dWidth;
            float _MaxRatio = (_maxHeight + 0.0f) / getSuggestedMinimumWidth();
            float _MinRatio = (getSuggestedMinimumHeight() + 0.0f) / _maxWidth;
            // Outside the band, a wide image gets maximum width and minimum height, and a tall one
            // gets minimum width and maximum height. For example, 1000×100 (ratio 0.1) measures
            // 400×100, and drawing crops the overflow.
            if (!(_HVARatio <= _MaxRatio && _HVARatio >= _MinRatio)) {
                if (dWidth > dHeight) {
                    setMeasuredDimension(_maxWidth, getSuggestedMinimumHeight());
                } else {
                    setMeasuredDimension(getSuggestedMinimumWidth(), _maxHeight);
                }
                return;
            } else {
                float _height, _width;
                if (dWidth > dHeight) {
                    // Example: a 300×200 drawable (ratio 0.667) with a 100 minimum and a 400
                    // maximum. Height is clamped to 200, then raised to 0.6×400 = 240 because the
                    // ratio exceeds 0.5, and width becomes 240/0.667 = 360.
                    _height = Math.min(Math.max(getSuggestedMinimumHeight(), dHeight), _maxHeight);
                    if (_HVARatio > 0.5)
                        _height = Math.max(_height, _maxHeight * 0.6f);
                    _width = _height / _HVARatio;
                } else {
                    // Tall or square images clamp width instead. For ratios under 2, width is
                    // raised to at least 60% of the maximum, and height then follows the ratio.
                    _width = Math.min(Math.max(getSuggestedMinimumWidth(), dWidth), _maxWidth);
                    if (_HVARatio < 2)
                        _width = Math.max(_width, _maxWidth * 0.6f);
                    _height = _width * _HVARatio;
                }
                setMeasuredDimension((int) _width, (int) _height);
            }
        }
    }

    /**
     * Scales uniformly. Inside the band, the scale is view width over bitmap width, so the bitmap
     * fills the width. Outside it, the bitmap's height (wide images) or width (tall images) is
     * matched to the minimum size. The drawable must be a BitmapDrawable.
     */
    void configMatrix() {
        matrix.reset();
        int dWidth = getDrawable().getIntrinsicWidth();
        int dHeight = getDrawable().getIntrinsicHeight();
        Bitmap bm = ((BitmapDrawable) getDrawable()).getBitmap();
        float _HVARatio = (dHeight + 0.0f) / dWidth;
        if (_HVARatio <= (_maxHeight + 0.0f) / getSuggestedMinimumWidth()
                && _HVARatio >= (getSuggestedMinimumHeight() + 0.0f) / _maxWidth) {
            matrix.preScale(getWidth() / (bm.getWidth() + 0.0f), getWidth()
                    / (bm.getWidth() + 0.0f));
        } else {
            if (dWidth > dHeight)
                matrix.preScale(
                        getSuggestedMinimumHeight() / (bm.getHeight() + 0.0f),
                        getSuggestedMinimumHeight() / (bm.getHeight() + 0.0f));
            else
                matrix.preScale(
                        getSuggestedMinimumWidth() / (bm.getWidth() + 0.0f),
                        getSuggestedMinimumWidth() / (bm.getWidth() + 0.0f));
        }

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Without a mask, the view draws like a plain ImageView.
        if (maskSoure == null) {
            super.onDraw(canvas);
        } else {
            Drawable drawable = getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap b = original = ((BitmapDrawable) drawable).getBitmap();
                if (b != null) {
                    int x = 0, y = 0;

                    // The offscreen layer makes SRC_IN blend only against the mask drawn inside
                    // it; restoreToCount then composites the layer onto the canvas.
                    int sc = canvas.saveLayer(x, y, getWidth() + x, getHeight() + y, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

                    Rect rf = new Rect(0, 0, getWidth(), getHeight());
                    // The mask must be a NinePatchDrawable; it is stretched to the full view
                    // bounds.
                    NinePatchDrawable npd = (NinePatchDrawable) maskSoure;
                    npd.setBounds(rf);
                    npd.draw(canvas);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // SRC_IN keeps bitmap pixels only where the mask has alpha, so the mask's
                    // outline becomes the visible shape.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    configMatrix();
                    // Triangle values 1 and 2 both draw through the scaled matrix; any other value
                    // draws the bitmap unscaled at the origin.
                    if (triangle == 1) {
                        canvas.drawBitmap(original, matrix, paint);
                    } else if (triangle == 2) {
                        canvas.drawBitmap(original, matrix, paint);
                    } else
                        canvas.drawBitmap(original, 0, 0, paint);

                    canvas.restoreToCount(sc);
                }
            }
            if (typedArray != null)
                typedArray.recycle();
        }
    }

    /**
     * Builds a width×height bitmap where row i is filled with bm's pixel at row i of its first
     * column (isLeft) or last column. height must not exceed bm's height, or getPixel throws.
     * RGB_565 drops any alpha.
     */
    public static Bitmap getTriangleImg(Bitmap bm, int width, int height, boolean isLeft) {
        int[] color = new int[width * height];
        for (int i = 0; i < height; i++) {
            Arrays.fill(color, i * width, i * width + width, bm.getPixel(isLeft ? 0 : bm.getWidth() - 1, i));
        }
        Bitmap newbm = Bitmap.createBitmap(color, width, height, Bitmap.Config.RGB_565);
        return newbm;
    }

    /**
     * Resizes to exactly newWidth×newHeight with separate x and y factors, so the aspect ratio can
     * change. For example, 200×100 to 100×100 uses scales of 0.5 and 1.0, with filtering enabled.
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }
}
