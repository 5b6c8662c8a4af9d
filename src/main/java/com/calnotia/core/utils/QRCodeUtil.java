/*
 * Renders content as a QR code bitmap with a logo drawn over its centre. getQRbitmap encodes with
 * ZXing using UTF-8 and the highest error-correction level, then turns the module matrix into
 * pixels via toBitmap. It scales the logo to under a third of each side and draws both onto a
 * fresh ARGB canvas. getBitmap separately loads an image file from a path when the SD card check
 * passes.
 */
package com.calnotia.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.calnotia.core.IMApplication;
import com.calnotia.core.utils.LocalBitmapcache.ImageCache;
import com.evvilio.common.utils.SDCardUtils;

import java.io.File;
import java.util.Hashtable;

public class QRCodeUtil {

	/**
	 * Each requested side is raised to at least 300 pixels. Returns null if ZXing cannot encode
	 * the content.
	 */
	public static Bitmap getQRbitmap(String content, Bitmap logoImg, int size,
			int size1, boolean isSave) {
		String tempImg = ImageCache.getExternalCacheDir(IMApplication.getContext()).getPath()+File.separator+content.hashCode();
		//二维码的宽，高
		int WIDTH=Math.max(300, size);
		int HEIGHT=Math.max(300, size1);

		// 获取一个MultiFormatWriter二维码生成器
		MultiFormatWriter mutiWriter = new MultiFormatWriter();

		BitMatrix bm=null;
		try {
			Hashtable hst= new  Hashtable();
			hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// Level H lets the code still scan while part of its centre is covered by the logo.
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			bm = mutiWriter.encode(content, BarcodeFormat.QR_CODE, WIDTH, HEIGHT,hst);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap img = toBitmap(bm);

		//--------------------------------------logo---------------------------------------
	
        int middleImgW = Math.min((int) (img.getWidth() /3.5), logoImg.getWidth());
        int middleImgH = Math.min((int) (img.getHeight() / 3.5), logoImg.getHeight());
      
	     Matrix matrix = new Matrix();
		 // The scale targets one pixel more than the capped size. A 400-pixel logo on a 300-pixel
		 // code is therefore scaled by 86/400, to about 86 pixels.
		 float sx = (float) (1+middleImgW) / logoImg.getWidth();
		 float sy=(float) (1+middleImgH)/logoImg.getHeight();
		 matrix.postScale(sx, sy);

		 Bitmap map = Bitmap.createBitmap(logoImg, 0, 0, logoImg.getWidth(),logoImg.getHeight(), matrix, true);

		 // Centres the logo using the capped size: (300 - 85) / 2 = 107 for the example above.
		 int middleImgL = (img.getWidth() - middleImgW) / 2;
		 int middleImgT = (img.getHeight() - middleImgH) / 2;

		//-----------------------------------------------------------------------------------
		// -------------------Bitmap什么东西都没有时，用来绘制图片-----------
		Bitmap newBit = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// -----------------------------------------------------------------------------
		// 在上面准备好的透明色背景图像newBit中绘制上扫描的二维码图片
		// 创建画布，newBit决定了画布的大小，这时画布完全透明，没有任何东西
		Canvas canvas = new Canvas(newBit);
		// 在画布指定位置添加二维码图片，坐标以画布左上角为原点(0,0)
		canvas.drawBitmap(img, 0, 0, null);
		// 在二维码中间绘制一张自定义的小图片，需要自己准备一张小图片
		canvas.drawBitmap(map, middleImgL, middleImgT, null);
		canvas.save(
				Canvas.MATRIX_SAVE_FLAG|Canvas.CLIP_SAVE_FLAG|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				|Canvas.FULL_COLOR_LAYER_SAVE_FLAG|Canvas.CLIP_TO_LAYER_SAVE_FLAG
				);
		canvas.restore();

		return newBit;
	}





	/**
	 * The code as a picture: a black pixel for each set bit, white elsewhere.
	 */
	static Bitmap toBitmap(BitMatrix bm) {
		// Pixels run row by row, so index i maps to column i % width and row i / width. In a
		// 300-wide matrix, index 301 lands at column 1 of row 1.
		int[] pixels = new int[bm.getWidth() * bm.getHeight()];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = bm.get(i % bm.getWidth(), i / bm.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
		return Bitmap.createBitmap(pixels, bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
	}

	public static final Bitmap getBitmap(String path){
		Bitmap bitmap=null;
        // Returns null when the card check fails, the file is absent, or the file cannot be
        // decoded.
        if (SDCardUtils.checkSDCard() && new File(path).exists()) {
	        	bitmap = BitmapFactory.decodeFile(path);
        }
		return bitmap;
	}
	
}
