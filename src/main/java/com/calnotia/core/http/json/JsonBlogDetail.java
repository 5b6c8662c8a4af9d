/*
 * GET for blog.single; the microblog id is part of the URL and so of the cache key.
 */
package com.calnotia.core.http.json;

public class JsonBlogDetail extends BaseGetJson {

    public JsonBlogDetail(long microblogId) {
        super();
        mParams.put("microblog_id", microblogId + "");
    }

    @Override
    public String getMethod() {
        return "blog.single";
    }

}
