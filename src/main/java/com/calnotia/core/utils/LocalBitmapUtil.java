/*
 * Decodes local image files in two passes: the first reads only the size to pick a power-of-two
 * sample size, the second decodes at that size. Results can be kept in one static map keyed by
 * path and pixel budget, and every access to the map locks on it.
 */
package com.calnotia.core.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes pictures from local files scaled down to a pixel budget, keeping the small ones in
 * memory until clearCache.
 */
public class LocalBitmapUtil {

	private static final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	/**
	 * A thumbnail of about 100dp by 100dp, kept in the cache.
	 */
	public static Bitmap getlocalBimap(String path) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		// At density 2 this asks for (int)(200 * 200) = 40000 pixels.
		return getlocalBimap(path, (int) (100 * density * 100 * density), true);
	}

	/**
	 * Decodes the file at path with the largest power-of-two reduction that still leaves at
	 * least maxPixels pixels, e.g. a 4000×3000 photo for 40000 pixels comes out about 250×188. With
	 * isCache the result is kept, and asked for again it is given back while not recycled. Null
	 * when the file can't be decoded.
	 */
	public static Bitmap getlocalBimap(String path, int maxPixels, boolean isCache) {
		// The budget is part of the key, so one file decoded for two budgets is kept twice.
		String key = path + "#" + maxPixels;
		if (isCache) {
			synchronized (mCache) {
				Bitmap cached = mCache.get(key);
				if (cached != null && !cached.isRecycled()) {
					return cached;
				}
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Halving goes on while the next halving still keeps at least maxPixels. The long cast
		// keeps the product from overflowing int, and the positive-side checks end the loop when
		// maxPixels is 0 or less.
		while ((long) (options.outWidth / (sampleSize * 2)) * (options.outHeight / (sampleSize * 2)) >= maxPixels
				&& options.outWidth / (sampleSize * 2) > 0 && options.outHeight / (sampleSize * 2) > 0) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (isCache && bitmap != null) {
			synchronized (mCache) {
				// A recycled entry under the same key is replaced here.
				mCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Forgets the kept bitmaps; views that still show them keep them.
	 */
	public static void clearCache() {
		synchronized (mCache) {
			mCache.clear();
		}
	}
}
