/*
 * GET for blog.notice, paged by pagesize and pagenum. setMethod replaces the stored method param,
 * and because that changes the URL, it also changes the cache key.
 */
package com.calnotia.core.http.json;

public class JsonBlogNotice extends BaseGetJson {

    public JsonBlogNotice(int size, long pageNum) {
        super();
        mParams.put("pagesize", size + "");
        mParams.put("pagenum", pageNum + "");
    }

    /**
     * 改变接口的method
     */
    public JsonBlogNotice setMethod(String method) {
        mParams.remove("method");
        mParams.put("method", method);
        return this;
    }

    @Override
    public String getMethod() {
        return "blog.notice";
    }

}
