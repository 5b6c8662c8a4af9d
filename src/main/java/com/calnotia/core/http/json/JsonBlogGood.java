/*
 * POST for blog.good, sent directly without the cache. put replaces type, so on a reused instance
 * the last call wins: sendRequestUp then sendRequestDown sends type=down.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.http.IMJsonHttpHandler;

public class JsonBlogGood extends BasePostJson {

    public JsonBlogGood(long microblogId) {
        super();
        mParams.put("microblog_id", microblogId + "");
    }

    @Override
    public String getMethod() {
        return "blog.good";
    }

    public void sendRequestUp(IMJsonHttpHandler httpHandler) {
        mParams.put("type", "up");
        sendRequest(httpHandler);
    }

    public void sendRequestDown(IMJsonHttpHandler httpHandler) {
        mParams.put("type", "down");
        sendRequest(httpHandler);
    }

}
