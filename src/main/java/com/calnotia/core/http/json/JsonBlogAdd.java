/*
 * POST for blog.add with content and a numeric type. The getParams override returns the same
 * params as the inherited one.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonBlogAdd extends BasePostJson {

    public JsonBlogAdd(String content, int type) {
        super();
        mParams.put("content", content);
        mParams.put("type", type + "");
    }

    @Override
    public RequestParams getParams() {
        return mParams;
    }

    @Override
    public String getMethod() {
        return "blog.add";
    }

}
