/*
 * Builds a pm.listen_confirm POST carrying an md5 value; sendSyncRequest posts the parameters
 * through IMSyncHttpClient.post with the given handler.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.IMSyncHttpClient;

public class JsonPmListenConfirm extends BasePostJson {
	
	public JsonPmListenConfirm(String md5) {
		mParams.put("md5", md5);
	}

    @Override
    public String getMethod() {
        return "pm.listen_confirm";
    }
    
    public void sendSyncRequest(IMJsonHttpHandler handler) {
    	IMSyncHttpClient.post(mParams, handler);
    }
}
