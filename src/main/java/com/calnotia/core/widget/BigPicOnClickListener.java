/*
 * Click handler that shows images full-size in one of two modes. Built with a URI array and an
 * index, it opens BigPicScanner at that index. When deletion is enabled it opens the scanner for a
 * result with request code 100. Built with a single url, it shows that image in a full-screen
 * dialog, which is created on the first click and reused on later clicks.
 */
package com.calnotia.core.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.utils.LocalBitmapUtil;

import java.io.File;

public class BigPicOnClickListener implements View.OnClickListener {
	String url;
	/**
	 * -1 marks single-url mode; onClick checks index > -1 to choose between the pager and the
	 * dialog.
	 */
	int index = -1;
	String[] uris;
	boolean isdelete;
	Dialog mImgDialog;

	public BigPicOnClickListener(String url) {
		this.url = url;
	}

	public BigPicOnClickListener(String[] uris, int index) {
		this.uris = uris;
		this.index = index;
	}

	public BigPicOnClickListener(String[] uris, int index, boolean isdelete) {
		this.uris = uris;
		this.index = index;
		this.isdelete = isdelete;
	}

	@Override
	public void onClick(View v) {
		if (index > -1) {
			// The cast requires the clicked view's context to be an Activity. The scanner returns
			// the removed URIs under RESULT_DATA.
			if (isdelete) {
				((Activity) v.getContext()).startActivityForResult(new Intent(v.getContext(), BigPicScanner.class).putExtra(BigPicScanner.PARAM_INDEX, index)
						.putExtra(BigPicScanner.PARAM_URIS, uris).putExtra(BigPicScanner.PARAM_DELETE, isdelete), 100);
			} else {
				v.getContext().startActivity(new Intent(v.getContext(), BigPicScanner.class).putExtra(BigPicScanner.PARAM_INDEX, index).putExtra(BigPicScanner.PARAM_URIS, uris));
			}
		} else {
			showBigImage(url, v.getContext());
		}

	}

	private void showBigImage(String url, Context context) {
		// The dialog keeps the image and context from its first build, so later clicks just show
		// it again.
		if (mImgDialog != null) {
			mImgDialog.show();
		} else {
			mImgDialog = new Dialog(context, android.R.style.Theme_NoTitleBar);
			ImageView imgView = new ImageView(context);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping anywhere on the image closes the dialog.
					if (mImgDialog != null)
						mImgDialog.dismiss();

				}
			});
			// An existing local file is decoded directly, with the screen area passed as the
			// second argument (for example 1080×1920 = 2073600). Any other string goes to
			// IMApplication.loadImage.
			if (new File(url).exists()) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				imgView.setImageBitmap(LocalBitmapUtil.getlocalBimap(url, dm.widthPixels * dm.heightPixels, false));
			} else {
				IMApplication.loadImage(url, imgView);
			}
			mImgDialog.setCancelable(true);
			mImgDialog.setContentView(imgView);
			mImgDialog.show();
		}
	}

}
