/*
 * POST for pm.event_pmlist_append with the plid parameter. getRequestParams returns the same
 * object as getParams.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonAppendEventChat extends BasePostJson {
    public JsonAppendEventChat(String id) {
        super();
        mParams.add("plid", id);
    }

    public RequestParams getRequestParams() {
        return mParams;
    }

    @Override
    public String getMethod() {
        return "pm.event_pmlist_append";
    }

}
