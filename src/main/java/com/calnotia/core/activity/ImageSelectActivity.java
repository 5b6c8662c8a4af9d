/*
 * Launches the camera, the gallery picker and the system crop screen, and hands each result back
 * to the subclass by request code. Every launch goes through startForResult, so a device with no
 * matching app gets a toast and never a crash. openCamera and cropPhoto each name a fresh
 * timestamped file through createImageFile and keep its Uri in protected fields, which the
 * subclass reads when the result comes back. The usual order is camera or gallery, then cropPhoto
 * on the returned Uri, then getImageFile to check whether a crop was really written.
 */
package com.calnotia.core.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.calnotia.core.common.FilesCommon;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.ToastUtil;

import java.io.File;

/**
 * 拍照、相册选图和裁剪的基类。结果按请求码回到子类的onActivityResult:
 * 10 拍照(照片在mFileUri), 11 相册(data.getData()), 12 裁剪(图片在mTargetFileUri, 即mTempFile)。
 * 文件都放在FilesCommon.getImageDir()下, 文件名以getImagePrefix()开头。
 */
public abstract class ImageSelectActivity extends BaseActivity
{
	/**
	 * These are private, so a subclass has to match the literal values 10, 11 and 12 in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_CAMERA = 10;
	private static final int REQUEST_CODE_GALLERY = 11;
	private static final int REQUEST_CODE_CROP = 12;

	/**
	 * 拍照时照片的保存位置, openCamera时设置
	 */
	protected Uri mFileUri;
	
	/**
	 * 裁剪结果的保存位置, cropPhoto时设置, 与mTempFile是同一个文件
	 */
	protected Uri mTargetFileUri;
	
	/**
	 * 裁剪结果文件。裁剪取消时文件不存在或为空
	 */
	protected File mTempFile;

	/**
	 * 打开相机拍照, 照片写入mFileUri, 返回请求码10
	 */
	protected void openCamera()
	{
		// An empty suffix gives names like prefix "p" at time 12345 becoming "p12345.jpg", so
		// shots taken at different milliseconds never overwrite each other.
		File file = createImageFile("");
		mFileUri = Uri.fromFile(file);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
		startForResult(intent, REQUEST_CODE_CAMERA);
	}
	
	/**
	 * 打开相册选图, 返回请求码11, 图片在data.getData()
	 */
	protected void openGallery()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startForResult(intent, REQUEST_CODE_GALLERY);
	}
	
	/**
	 * 按getCrop()的宽高裁剪图片, 结果写入mTargetFileUri(mTempFile), 返回请求码12
	 */
	protected void cropPhoto(Uri uri)
	{
		// A null Uri, such as a cancelled pick passed straight through, is ignored. mTempFile and
		// mTargetFileUri then still refer to any earlier crop.
		if(uri == null)
		{
			return;
		}
		
		mTempFile = createImageFile("_crop");
		// 先删掉旧文件, 裁剪取消时文件就不存在
		if(mTempFile.exists())
		{
			mTempFile.delete();
		}
		mTargetFileUri = Uri.fromFile(mTempFile);
		
		Crop crop = getCrop();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Aspect ratio and output size both come from the same pair, so the default Crop(300, 300)
		// gives a square image 300 pixels on each side.
		intent.putExtra("aspectX", crop.width);
		intent.putExtra("aspectY", crop.height);
		intent.putExtra("outputX", crop.width);
		intent.putExtra("outputY", crop.height);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mTargetFileUri);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		startForResult(intent, REQUEST_CODE_CROP);
	}
	
	/**
	 * 裁剪后的图片文件, 还没有裁剪结果时为null
	 */
	protected File getImageFile()
	{
		// Returns null before any cropPhoto call, and also when the crop app left the file missing
		// or zero bytes long.
		if(mTempFile != null && mTempFile.exists() && mTempFile.length() > 0)
		{
			return mTempFile;
		}
		return null;
	}
	
	/**
	 * 裁剪的输出宽高, 默认为正方形头像
	 */
	protected Crop getCrop()
	{
		return new Crop(300, 300);
	}
	
	/**
	 * 图片文件名的前缀
	 */
	protected abstract String getImagePrefix();
	
	private File createImageFile(String suffix)
	{
		String dir = FilesCommon.getImageDir();
		FileUtils.makeDirs(dir);
		String prefix = getImagePrefix();
		// A null prefix is written as empty rather than as "null". Because makeDirs runs on every
		// call, the camera and crop apps always have a directory to write into.
		return new File(dir, (prefix == null ? "" : prefix) + System.currentTimeMillis() + suffix + ".jpg");
	}
	
	/**
	 * Only ActivityNotFoundException is caught. In that case no result ever arrives for
	 * requestCode.
	 */
	private void startForResult(Intent intent, int requestCode)
	{
		try
		{
			startActivityForResult(intent, requestCode);
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
			ToastUtil.show(this, "没有找到可用的应用");
		}
	}
	
	/**
	 * 裁剪的输出宽高
	 */
	public static class Crop
	{
		public int width;
		public int height;
		
		public Crop(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}
}
