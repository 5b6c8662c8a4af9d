/*
 * Loads data for a service. Without an SD card it shows a message and exits the app. Otherwise it
 * first delivers cached data, then starts a network load only when the network is usable, so the
 * caller may get both results.
 */
package com.evvilio.common.data;

import android.content.Context;

import com.evvilio.common.BaseApplicaton;
import com.evvilio.common.R;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.SDCardUtils;
import com.evvilio.common.utils.ToastUtil;

public class DataLoader {

	public static void load(Context ctx, IDataService service,
			ILoaclHandler handler, BaseJsonHttpHandler tHandler) {
		if (!SDCardUtils.checkSDCard()) {
			ToastUtil.show(BaseApplicaton.getContext(),
					R.string.please_insert_one_sdcard);
			BaseApplicaton.exit();
		} else if (service != null) {
			service.loadLocal(handler);
			if (NetUtils.isNetworkWell(ctx)) {
				service.loadNetwork(tHandler);
			}
		}
	}
}
