/*
 * Static helpers that build new bitmaps from existing ones: tiling a bitmap across a target width
 * or height, cropping a top-left region and adding a fading mirrored strip below it, drawing a
 * bordered tile labelled with a number, and rasterizing a Drawable. Each call allocates a fresh
 * bitmap, draws into it through a Canvas or per-pixel writes, and returns it; no state is shared
 * between calls.
 */
package com.obvifen.palm.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapUtils {
	
	public static Bitmap createRepeater(int length, Bitmap bitmap) {
        // Ceiling division so the tiles cover the whole length: length 250 with a 100-wide source
        // gives (250+99)/100 = 3 tiles, and the third is clipped at the target's right edge.
        final int count = (length + bitmap.getWidth() - 1) / bitmap.getWidth();
        Bitmap target = Bitmap.createBitmap(length, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        for (int idx = 0; idx < count; ++idx) {
            canvas.drawBitmap(bitmap, idx * bitmap.getWidth(), 0, null);
        }
        return target;
    }
    
    public static Bitmap createRepeaterV(int height, Bitmap bitmap) {
        // Same ceiling count as createRepeater, applied to rows: height 250 with a 100-high source
        // draws 3 tiles, the last clipped at the bottom.
        final int count = (height + bitmap.getHeight() - 1) / bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        for (int idx = 0; idx < count; ++idx) {
            canvas.drawBitmap(bitmap, 0, idx * bitmap.getHeight(), null);
        }
        return target;
    }
	
	/**
	 * Pixels are copied from the source's top-left corner, so percentages above 100 would read
	 * past the source's bounds.
	 */
	public static Bitmap cutBitmap(Bitmap oBitmap, int percentWidth ,int percentHeight) {
		int oWidth = oBitmap.getWidth();
		int oHeight = oBitmap.getHeight();
		int nbjWidth = (oWidth * percentWidth) / 100 ;
		int nbjHeight = ((oHeight * percentHeight) / 100 ) ;
		int offset = 30;
		// Output height is the crop, a 30-pixel gap left transparent, then a strip one third of
		// the crop's height; a 200x300 source at 50% gives 100 wide and 150 + 30 + 50 = 230 high.
		Bitmap bitmap = Bitmap.createBitmap(nbjWidth, (nbjHeight/3)+ nbjHeight + offset, Bitmap.Config.ARGB_8888);
		for(int i=0;i<nbjWidth;i++){
			for(int j=0;j<nbjHeight;j++){
			bitmap.setPixel(i,j, oBitmap.getPixel(i, j));
			}
			for(int k= nbjHeight+offset;k< (nbjHeight/3) + nbjHeight + offset;k++) {
				// Alpha starts at 120 - offset = 90 on the strip's first row and drops by one per
				// row, clamped at 0; with a 150-high crop it runs 90 down to 41.
				int alpha = nbjHeight+120-k;
				if (alpha < 0) alpha = 0 ;

				// Source row 2*nbjHeight+offset-1-k walks upward from the crop's last row, so the
				// strip mirrors the crop's bottom third; its RGB is kept and its alpha replaced.
				bitmap.setPixel(i, k, ( oBitmap.getPixel(i, 2*nbjHeight+offset-1-k) & 0x00ffffff) | (alpha << 24));
			}
		}
		return bitmap;
	}
	
	/**
	 * Fills the tile with color, draws a one-pixel white border, then writes distance in white,
	 * horizontally centred. The small font also moves the baseline up by 2.
	 */
	public static Bitmap createBitmap(int color, int length, int height, int distance, int textBaseLineY, boolean bLargeFont) {
        Bitmap retbmp = Bitmap.createBitmap(length, height, Bitmap.Config.ARGB_8888);
        if (retbmp == null)
            return null;

        Canvas c = new Canvas(retbmp);
        c.drawColor(color);
        
        for (int i = 0; i < height; i++) {
        	retbmp.setPixel(0, i, 0xFFFFFFFF);
        	retbmp.setPixel(length - 1, i, 0xFFFFFFFF);
		}
        for (int i = 0; i < length; i++) {
        	retbmp.setPixel(i, 0, 0xFFFFFFFF);
        	retbmp.setPixel(i, height - 1, 0xFFFFFFFF);
		}

        Paint paint = new Paint();
		if (bLargeFont) {
			paint.setTextSize(16);
		}
		else{
			paint.setTextSize(12);
			textBaseLineY = textBaseLineY - 2;
		}
        float textWidth = paint.measureText("" + distance);
        // FontMetrics.top lies above the baseline and is negative, so this height is negative and
        // textVOffset is less than textBaseLineY.
        float textHeight = paint.getFontMetrics().top - paint.getFontMetrics().bottom;
        float textVOffset = textBaseLineY  + textHeight;
        // Rounded centring: length 60 and text width 20 give (int)(30 - 10 + 0.5) = 20.
        int left = (int) (0.5f * length - 0.5f * textWidth + 0.5f);
        int top = (int) (0.5f * height - 0.5f * textVOffset + 0.5f);
        paint.setColor(0xFFFFFFFF);
        c.drawText("" + distance, left, top, paint);
        return retbmp;
	}
	
	/**
	 * Returns null for a null drawable. Otherwise the bitmap is sized to the intrinsic width and
	 * height, which must be positive for createBitmap to accept them. RGB_565 is used only when
	 * the drawable reports itself opaque.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) 
	{
	        Bitmap bitmap = null;
	        if(drawable == null)  
	        {
	        	return null;
	        }

	        bitmap = Bitmap.createBitmap(    
	                           drawable.getIntrinsicWidth(),    
	                           drawable.getIntrinsicHeight(),    
	                           drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
	                                           : Bitmap.Config.RGB_565);  
	
	        if(bitmap == null)
	        {
	        	return null;
	        }
	        
	        Canvas canvas = new Canvas(bitmap);    
	        // Bounds are set to the bitmap's full size so the drawable fills it rather than
	        // drawing at whatever bounds it had before.
	        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());    
	        drawable.draw(canvas);    
	        return bitmap;  
	}  
}
