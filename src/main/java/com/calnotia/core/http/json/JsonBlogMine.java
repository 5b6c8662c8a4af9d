/*
 * GET for blog.mine, paged by pagesize and end_id. setMethod overwrites the method param the
 * constructor stored. getMethod() is read only in the BaseJson constructor, so the later setMethod
 * value is what gets sent.
 */
package com.calnotia.core.http.json;

import com.loopj.android.http.RequestParams;

public class JsonBlogMine extends BaseGetJson {

    public JsonBlogMine(int size, long endId) {
        super();

        mParams.put("pagesize", size + "");
        mParams.put("end_id", endId + "");
    }

    @Override
    public RequestParams getParams() {
        return mParams;
    }

    @Override
    public String getMethod() {
        return "blog.mine";
    }

    /**
     * 改变接口的method
     */
    public JsonBlogMine setMethod(String method) {
        mParams.remove("method");
        mParams.put("method", method);
        return this;
    }

}
