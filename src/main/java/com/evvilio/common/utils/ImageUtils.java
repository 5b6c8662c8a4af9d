/*
 * Produces a size-limited JPEG copy of an image in two passes. First it reads only the bounds to
 * pick a power-of-two sample size, then decodes at that size and re-encodes at falling quality
 * until the bytes fit. The result is written into the given folder under the MD5 of the source
 * path.
 */
package com.evvilio.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * Writes a JPEG copy of the image into dir, scaled down by powers of two until it fits
	 * width x height (either way round) and at the highest quality that keeps it within maxKB.
	 * Gives null when the image cannot be read or written.
	 */
	public static File compress(String srcPath, int maxKB, String dir, int width, int height) {
		if (TextUtils.isEmpty(srcPath) || !new File(srcPath).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds only: fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		int shortSide = Math.min(options.outWidth, options.outHeight);
		int sample = 1;
		// Long side is compared with the larger limit, so orientation does not matter. For
		// example, 4000x3000 into 1280x720 tries 1 and 2, stops the long side at 4 (1000), but
		// needs 8 for the short side (750 > 720, then 375).
		while (longSide / sample > Math.max(width, height)
				|| shortSide / sample > Math.min(width, height)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps 90, 80 and so on down to 10, and at 10 the result is kept even if still
		// over maxKB.
		while (out.size() > maxKB * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// The encoded bytes are already in out, so the pixels can be freed before writing.
		bitmap.recycle();
		FileUtils.makeDirs(dir);
		// The name depends only on the source path, so compressing the same path again overwrites
		// the same file.
		File file = new File(dir, StringUtils.stringToMD5(srcPath) + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			out.writeTo(fos);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
