/*
 * Blurs a bitmap in place or on a copy. doBlur reads all pixels into an array, runs boxBlur across
 * the rows into a second array and then down the columns back again, twice over, and writes the
 * result back. clamp makes the edge pixels repeat.
 */
package com.calnotia.core.utils.fastblur;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur run across the rows and then down the columns, twice over, which
 * comes close to a Gaussian blur.
 */
public class FastBlur {

	/**
	 * Blurs each pixel with its neighbours up to radius pixels away; edges repeat their last
	 * pixel. With canReuseInBitmap the pixels of sentBitmap itself are changed (it must be
	 * mutable), otherwise a blurred copy is returned. A radius below 1 leaves the picture as it
	 * is.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		// The copy is made mutable and ARGB_8888 so that setPixels can write into it.
		Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// The row pass writes into temp and the column pass reads from it, so each pass reads only
		// values it has not yet changed.
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pixels, temp, w, h, radius, true);
			boxBlur(temp, pixels, w, h, radius, false);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One box blur pass over every row (or every column) of src into dst, keeping a running sum
	 * of each channel over the window of 2 * radius + 1 pixels.
	 */
	private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean rows) {
		int lines = rows ? h : w;
		int length = rows ? w : h;
		int step = rows ? 1 : w;
		// With radius 2 the window holds 5 pixels, and each output channel is their sum divided by
		// 5, rounded down.
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int start = rows ? line * w : line;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = src[start + clamp(i, length) * step];
				// Alpha uses an unsigned shift, so an opaque pixel adds 255 and not a negative
				// number.
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				// dst[i] is written before the window slides, so it averages src[i - radius .. i +
				// radius]. The slide then drops i - radius and adds i + radius + 1.
				dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int out = src[start + clamp(i - radius, length) * step];
				int in = src[start + clamp(i + radius + 1, length) * step];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}
}
