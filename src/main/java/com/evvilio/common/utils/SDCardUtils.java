/*
 * Reports whether external storage is mounted and, only then, returns its root path.
 */
package com.evvilio.common.utils;

import android.os.Environment;

import java.io.File;

public class SDCardUtils
{
	public static boolean checkSDCard() {
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
			 return true; 
		 }
		 else {
			 return false;
		 }
	 }
	 
	 public static String getPath(){
		 if (checkSDCard()) {
			  File path = Environment.getExternalStorageDirectory(); 
			  return path.getPath();
		 }
		 // An empty string means storage is not mounted.
		 return "";
	 }
}
