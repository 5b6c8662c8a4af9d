/*
 * Shares a web link through the WeChat SDK, either to a chat or to the timeline. Each call creates
 * and registers an API object and wraps url in a webpage message. It then sets the title and
 * description, attaches an optional PNG thumbnail and sends one request.
 */
package com.calnotia.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeixinShare {
	
	/**
	 * Chat shares use the default title "合伙人分享".
	 */
	public static final void ShareToWeiXin(String url,Bitmap bitmap,String text,boolean isCircle,Context context){
		ShareToWeiXin(url, bitmap, text,isCircle, "合伙人分享", context);
	}
	
    public static final void ShareToWeiXin(String url,Bitmap bitmap,String text,boolean isCircle,String title,Context context){

		IWXAPI mWXApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID",
				true);
		mWXApi.registerApp("YOUR_WX_APP_ID");

		WXWebpageObject webpagehttps = new WXWebpageObject();
		webpagehttps.webpageUrl = url;

		WXTextObject txtObj = new WXTextObject();
		// An empty text falls back to the default label for the description.
		txtObj.text = TextUtils.isEmpty(text)?"合伙人分享":text;

		WXMediaMessage msg = new WXMediaMessage(webpagehttps);
		// Timeline shares use the raw text as the title, without that fallback.
		msg.title=isCircle?text:title;
		msg.description=txtObj.text;
		
		if(bitmap!=null){
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG,100, output);
			msg.thumbData = output.toByteArray();
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp suffix gives each request its own transaction id.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = isCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXApi.sendReq(req);
	}

}
