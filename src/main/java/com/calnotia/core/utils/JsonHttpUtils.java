/*
 * Checks the network state and reads the code field of a JSON reply into BaseJsonMode with Gson.
 * Only code 200 counts as success; code 102 also prompts the user to log in again.
 */
package com.calnotia.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

public class JsonHttpUtils {
	/**
	 * 检查网络， 有网络 返回 true，else 返回 false
	 * 
	 * @return
	 */
	public static final boolean checkNetAndTips() {
		// When the network is not usable, a net_error toast is shown before returning false.
		if (!NetUtils.isNetworkWell(IMApplication.getContext())) {
			ToastUtil.show(IMApplication.getContext(), R.string.net_error);
			return false;
		}
		return true;
	}

	/**
	 * 只根据返回的参数，判断是否成功 成功返回 true，else 返回 false
	 * 
	 * @param activity
	 * @param json
	 * @return
	 */
	public static final boolean isSuccessResponse(Activity activity, String json) {
		// A null activity, empty json, a Gson parse error or a null parse result each give false,
		// without any dialog.
		if (activity == null || TextUtils.isEmpty(json)) {
			return false;
		}
		boolean flag = false;

		Gson gson = new Gson();
		BaseJsonMode jsonMode;
		try {
			jsonMode = gson.fromJson(json, BaseJsonMode.class);
		} catch (JsonParseException e) {
			return false;
		}
		if (jsonMode == null) {
			return false;
		}

		if (jsonMode.code == 200) {
			flag = true;
		} else if (jsonMode.code == 102) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.need_login).setTitle(R.string.notice);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							IMApplication.reLogin();
							dialog.dismiss();
						}
					});
			Dialog mDialog = builder.create();
			mDialog.show();
		}
		return flag;
	}
}
