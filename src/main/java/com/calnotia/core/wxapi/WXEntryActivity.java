/*
 * Receives the intents the WeChat SDK sends back, and api.handleIntent routes them to onReq or
 * onResp. Every path ends in finish(), so the activity never stays on screen. Only a successful
 * SendAuth response passes anything on, and that is its code.
 */
package com.calnotia.core.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnotia.core.IMApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调页面。授权成功时把code交给IMApplication.setWeiXinCode,
 * 回到登录或设置页面后由其onResume换取access_token。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		// An intent the SDK cannot handle gets no callback to finish the activity, so it closes
		// here.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() returning the newest intent when the running instance is reused.
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are not handled; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// 只有授权成功时才有code, 取消或拒绝时不设置
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			IMApplication.setWeiXinCode(((SendAuth.Resp) resp).code);
		}
		finish();
	}
}
