/*
 * POST for blog.del, identifying the microblog by its id.
 */
package com.calnotia.core.http.json;

public class JsonBlogDelete extends BasePostJson {

    public JsonBlogDelete(long microblogId) {
        super();
        mParams.put("microblog_id", microblogId + "");
    }

    @Override
    public String getMethod() {
        return "blog.del";
    }

}
