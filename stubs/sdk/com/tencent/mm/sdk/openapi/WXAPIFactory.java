// Plain stand-in for the old WeChat SDK's WXAPIFactory (the SDK can't be had here). WeChat is
// not rebuilt: every request is accepted and, as WeChat does, answered by starting the app's
// <package>.wxapi.WXEntryActivity; handleIntent there hands it an ERR_OK answer. A sign-in
// answer carries a code made up from the app id, the scope and the time, and the request's state.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXAPIFactory {

	/**
	 * checkSignature is ignored here, while the SDK uses it to check the installed WeChat's
	 * signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private static final String KEY_TYPE = "wxapi_type";
		private static final String KEY_TRANSACTION = "wxapi_transaction";
		private static final String KEY_CODE = "wxapi_code";
		private static final String KEY_STATE = "wxapi_state";
		private final Context mContext;
		private final String mAppId;

		WXApi(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			// Always true here, and the app id is not kept, while the SDK registers the app with
			// the installed WeChat.
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			String pkg = mContext.getPackageName();
			final Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			intent.putExtra(KEY_TYPE, req.getType());
			intent.putExtra(KEY_TRANSACTION, req.transaction);
			if (req instanceof SendAuth.Req) {
				SendAuth.Req auth = (SendAuth.Req) req;
				String seed = mAppId + "|" + auth.scope + "|" + System.currentTimeMillis();
				intent.putExtra(KEY_CODE, UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", ""));
				intent.putExtra(KEY_STATE, auth.state);
			}
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}
			});
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(KEY_TYPE)) {
				return false;
			}
			BaseResp resp;
			// Any type other than sign-in is answered here as a message-send response.
			if (intent.getIntExtra(KEY_TYPE, 0) == SendAuth.TYPE) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(KEY_CODE);
				auth.state = intent.getStringExtra(KEY_STATE);
				resp = auth;
			} else {
				resp = new SendMessageToWX.Resp();
			}
			resp.errCode = BaseResp.ErrCode.ERR_OK;
			resp.transaction = intent.getStringExtra(KEY_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
