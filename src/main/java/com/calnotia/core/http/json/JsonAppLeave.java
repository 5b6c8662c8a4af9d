/*
 * POST for user.app_leave. sendSyncRequest blocks the caller and sends only the params to
 * IMSyncHttpClient's URL, ignoring any local URL.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.IMSyncHttpClient;

public class JsonAppLeave extends BasePostJson {
	@Override
	public String getMethod() {
		return "user.app_leave";
	}
	
	public void sendSyncRequest(IMJsonHttpHandler httpHandler){
		IMSyncHttpClient.post(this.getParams(), httpHandler);
	}
}
