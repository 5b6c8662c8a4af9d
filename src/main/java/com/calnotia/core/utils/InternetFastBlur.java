/*
 * Delivers a blurred copy of a remote image to a callback through IMApplication.AppHandler. When
 * external storage is mounted, a file named by url.hashCode() in the external image cache
 * directory is read first. Otherwise a DownAndFastBlurThread downloads and blurs the image, writes
 * it back as JPEG when storage is mounted, and posts the result. An empty url, a failed download
 * or undecodable data means the callback is never called.
 */
package com.calnotia.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.calnotia.core.IMApplication;
import com.calnotia.core.utils.LocalBitmapcache.ImageCache;
import com.calnotia.core.utils.fastblur.FastBlur;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InternetFastBlur {
	public static void fasetBlur(String url , final IFastBlurBitmap blurBitmap){
		if(!TextUtils.isEmpty(url)){
			
			File localDir = ImageCache.getExternalCacheDir(IMApplication.getContext());
			File localCacheFile = new File(localDir.getPath() + File.separator + url.hashCode());
			if(getSDstate() && localCacheFile.exists()){//判断是否有本地缓存
				// The cached file is decoded on the calling thread and only the delivery is
				// posted; a file that fails to decode is delivered as null.
				final Bitmap bitmap = BitmapFactory.decodeFile(localCacheFile.getPath());
				IMApplication.AppHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(blurBitmap != null){
							blurBitmap.getFastBitmap(bitmap);
						}
					}
				});
			}else{
				DownAndFastBlurThread thread = new DownAndFastBlurThread(url,blurBitmap);
				thread.start();
			}
		}
	}
	
	public static boolean getSDstate(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public interface IFastBlurBitmap{
		public void getFastBitmap(Bitmap bitmap);
	}

	
	private static class DownAndFastBlurThread extends Thread {

		String url = "";
		IFastBlurBitmap blurBitmap;
		Bitmap bitmap;
		String Path;
		public DownAndFastBlurThread(String url , IFastBlurBitmap blurBitmap) {
			this.url = url;
			this.blurBitmap = blurBitmap;
			File localDir = ImageCache.getExternalCacheDir(IMApplication.getContext());
			Path = localDir.getPath() + File.separator + this.url.hashCode();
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
				if(bitmap == null){
					return;
				}
				// Uses radius 15; the blurred result replaces the decoded bitmap, and it is this
				// result that gets cached and delivered.
				bitmap = FastBlur.doBlur(bitmap, 15, false);
				
				FileOutputStream fos=null;
				if(InternetFastBlur.getSDstate()){
					fos=new FileOutputStream(Path);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
		        }
				
				IMApplication.AppHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(blurBitmap != null){
							blurBitmap.getFastBitmap(bitmap);
						}
					}
				});
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if(new File(Path).exists()){
					// deleteOnExit only marks the cache file for deletion when the VM exits.
					// Nothing is posted, so the callback gets no signal of the failure.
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
