/*
 * Builds the pm.listen GET request asking for page 0 with a page size of 10000.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.IMSyncHttpClient;

public class JsonPmListen extends BaseGetJson {
	
    // 注意，这里没有加short_op
	
	public JsonPmListen() {
		mParams.put("pagenum", "0");
		mParams.put("pagesize", "10000");
	}

    @Override
    public String getMethod() {
        return "pm.listen";
    }
    
    @Override
    public void sendRequest(IMJsonHttpHandler httpHandler) {
    	// Sends through IMSyncHttpClient.get with the handler, replacing the inherited sending
    	// path.
    	IMSyncHttpClient.get(mParams, httpHandler);
    }
}
