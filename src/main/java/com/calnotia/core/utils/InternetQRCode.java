/*
 * Produces QR code bitmaps with a logo drawn in the middle, using ZXing to encode the message.
 * getQRCode first posts a cached composite keyed by (msg + url).hashCode() if one exists.
 * Otherwise it posts a QR with the default logo through getDefaultBitmap; a DownAndFastBlurThread
 * then downloads the logo, composes the final code, caches it as JPEG when storage is mounted and
 * posts it through getQRBitmap. With an empty url only the default QR is produced.
 */
package com.calnotia.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.calnotia.core.IMApplication;
import com.calnotia.core.utils.LocalBitmapcache.ImageCache;
import com.evvilio.common.utils.SDCardUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class InternetQRCode {
	public static Bitmap getQRbitmap(String msg,Bitmap logoImg,int width , int height){
		
		//二维码最小保证300  
		if(width <= 300){
			width = 300;
		}
		if(height <= 300){
			height = 300;
			 
		}
		//生产二维码image
		MultiFormatWriter mutiWriter = new MultiFormatWriter();
		Hashtable hint = new Hashtable();
		hint.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Level H, ZXing's highest error-correction level, lets the code stay readable with its
		// centre covered by the logo.
		hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		BitMatrix bm = null;
		try {
			bm = mutiWriter.encode(msg, BarcodeFormat.QR_CODE, width,height,hint);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		Bitmap img = QRCodeUtil.toBitmap(bm);
		
		//确保中间图标不超过二维码的1/3.5
		int middleImgW = Math.min((int)(img.getWidth()/3.5), logoImg.getWidth());
		int middleImgH = Math.min((int)(img.getHeight()/3.5), logoImg.getHeight());
		
		//对中间的logo进行缩放
		Matrix matrix = new Matrix();  
		// The scale targets one pixel more than the box: 115 / 200 = 0.575, which turns the
		// 200-pixel logo into about 115 pixels.
		float scaleW = (float)(middleImgW + 1) / logoImg.getWidth();
		float scaleH = (float)(middleImgH + 1) / logoImg.getHeight();
		matrix.postScale(scaleW, scaleH); 
		Bitmap map = Bitmap.createBitmap(logoImg, 0, 0,logoImg.getWidth(), logoImg.getHeight(), matrix, true);
		
		//居中显示中间图标
		int middleImgL = (img.getWidth()-middleImgW)/2;
		int middleImgT = (img.getHeight()-middleImgH)/2;
		//创建二维码和图标
		Bitmap newBit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBit);
		canvas.drawBitmap(img, 0, 0,null);
		canvas.drawBitmap(map,middleImgL,middleImgT,null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return newBit;
	}
	
	public static final Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		// Returns null when SDCardUtils.checkSDCard() is false, when the file is missing or when
		// decoding fails.
		if (SDCardUtils.checkSDCard()) {
			if (new File(path).exists()) {
				bitmap = BitmapFactory.decodeFile(path);
			}
		}
		return bitmap;
	}
	
	public static void getQRCode(String url , final IQRCodeBitmap blurBitmap , final String msg , final Bitmap defaultlogo, final int width ,final int height){
		if(!TextUtils.isEmpty(url)){
			
			File localDir = ImageCache.getExternalCacheDir(IMApplication.getContext());
			File localCacheFile = new File(localDir.getPath() + File.separator + (msg + url).hashCode());
			if(getSDstate() && localCacheFile.exists()){//判断是否有本地缓存
				final Bitmap bitmap = BitmapFactory.decodeFile(localCacheFile.getPath());
				IMApplication.AppHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(blurBitmap != null){
							blurBitmap.getQRBitmap(bitmap);
						}
					}
				});
			}else{
				// The default QR is built on AppHandler's thread and posted before the download
				// thread starts. It is therefore queued ahead of the downloaded result, and
				// getDefaultBitmap runs before any getQRBitmap call for this request.
				IMApplication.AppHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(blurBitmap != null){
							blurBitmap.getDefaultBitmap(getQRbitmap(msg , defaultlogo, width , height));
						}
					}
				});
				
				DownAndFastBlurThread thread = new DownAndFastBlurThread(url,blurBitmap,msg,width,height);
				
				thread.start();
			}
		}else if(blurBitmap != null){
			// An empty or null url skips both the cache and the download; the default QR is built
			// and delivered directly on the calling thread.
			blurBitmap.getDefaultBitmap(getQRbitmap(msg , defaultlogo, width , height));
		}
	}
	
	public static boolean getSDstate(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public interface IQRCodeBitmap{
		public void getQRBitmap(Bitmap bitmap);
		public void getDefaultBitmap(Bitmap bitmap);
	}

	
	/**
	 * Downloads the logo from url and composes it into the QR for msg at the stored size. It
	 * caches the JPEG under the same (msg + url) key that getQRCode checks.
	 */
	private static class DownAndFastBlurThread extends Thread {

		String msg = "";
		int height = 0;
		int width = 0;
		String url = "";
		IQRCodeBitmap blurBitmap;
		Bitmap bitmap;
		String Path;
		public DownAndFastBlurThread(String url , IQRCodeBitmap blurBitmap,String msg,int width,int height) {
			this.url = url;
			this.blurBitmap = blurBitmap;
			this.width = width;
			this.height = height;
			this.msg = msg;
			File localDir = ImageCache.getExternalCacheDir(IMApplication.getContext());
			Path = localDir.getPath() + File.separator + (this.msg + this.url).hashCode();
		}

		@Override
		public void run() {
			super.run();
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(this.url);
				urlConnection = (HttpURLConnection)url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					return;
				}
				bitmap = getQRbitmap(msg , bitmap, width , height);
				
				FileOutputStream fos=null;
				if(InternetQRCode.getSDstate()){
					fos=new FileOutputStream(Path);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
		        }
				
				IMApplication.AppHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(blurBitmap != null){
							blurBitmap.getQRBitmap(bitmap);
						}
					}
				});
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// On failure nothing is posted, so the default QR stays the last bitmap delivered,
				// and the cache file is only marked for deletion at VM exit.
				if(new File(Path).exists()){
					new File(Path).deleteOnExit();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(new File(Path).exists()){
					new File(Path).deleteOnExit();
				}
			} finally{
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		
	}

}
