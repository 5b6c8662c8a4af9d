/*
 * Lets a screen get a photo from the camera or the gallery through a popup menu at the bottom of
 * the screen, send it to cropPhoto, and show the cropped file in the subclass's ImageView. The
 * menu buttons start the camera or the gallery and then close the menu. onActivityResult routes
 * each returned request: camera and gallery results go to cropPhoto, and the crop result is
 * decoded and shown, after which the camera file is deleted.
 */
package com.calnotia.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.calnotia.core.R;
import com.calnotia.core.widget.SelectPicPopupWindow;

import java.io.File;

public abstract class BaseImageSelectActivity extends ImageSelectActivity
{
	private static final String FILE_HEAD_NAME = "img_head";
	
	private SelectPicPopupWindow mMenu;
	
	//为弹出框定义的监听器
	private View.OnClickListener mMenuOnClickLisenter = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btn_take_photo://拍照
				{
					BaseImageSelectActivity.this.updateUserAction("拍照");
					openCamera();
					break;
				}
				case R.id.btn_pick_photo://从相薄中选择
				{
					BaseImageSelectActivity.this.updateUserAction("打开相册");
					openGallery();
					break;
				}
				case R.id.btn_cancel://取消
				{
					BaseImageSelectActivity.this.updateUserAction("取消");
					break;
				}
				default:
					break;
			}

			dismissMenu();
		}
	};
	
	private void dismissMenu()
	{
		if(mMenu != null)
		{
			mMenu.dismiss();
		}
	}
	
	protected void showMenu()
	{
		if(mMenu == null)
		{
			// Created on first use and then reused, so the same popup object is shown each time.
			mMenu = new SelectPicPopupWindow(this, mMenuOnClickLisenter);
		}
		
		mMenu.showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			// Crops from mFileUri only when the camera reports a taken photo.
			case 10://拍照返回
			{
				if(resultCode == Activity.RESULT_OK)
				{
					cropPhoto(mFileUri);
				}
				break;
			}
			// Checks only that data is present, not resultCode, before passing the returned URI to
			// cropPhoto.
			case 11://相册返回
			{
				if(data != null)
				{
					cropPhoto(data.getData());
				}
				break;
			}
			case 12://裁剪返回
			{
				try
				{
					//设置Bitmap属性
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half the width and half the height, a quarter of the pixels; for
					// example, an 800x800 crop loads as 400x400.
					options.inSampleSize = 2;
					
					final Bitmap bitmap = BitmapFactory.decodeFile(mTargetFileUri.getEncodedPath(), options);
					if(bitmap != null && getImageView() != null)
					{
						getImageView().setImageBitmap(bitmap);
					}
					
					//delete temp file
					if(mFileUri != null)
					{
						final String filename = mFileUri.getEncodedPath();
						final File file = new File(filename);
						if(file != null && file.exists())
						{
							file.delete();
						}
						
						// Cleared so a later crop result does not try to delete the same path
						// again.
						mFileUri = null;//reset
					}
					
					//dissmiss menu
					dismissMenu();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				break;
			}
		}
	}

	@Override
	protected String getImagePrefix()
	{
		return FILE_HEAD_NAME;
	}

	/**
	 * 获取当前界面的根布局控件
	 * @return
	 */
	protected abstract View getRootView();
	
	protected abstract ImageView getImageView();
	
}
