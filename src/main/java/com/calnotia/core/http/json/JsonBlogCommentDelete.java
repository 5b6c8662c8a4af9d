/*
 * POST for blog.comment_del, identifying the comment by its id as a decimal string.
 */
package com.calnotia.core.http.json;

public class JsonBlogCommentDelete extends BasePostJson {
    public JsonBlogCommentDelete(long microblogCommentId) {
        super();
        mParams.put("microblog_comment_id", microblogCommentId + "");
    }

    @Override
    public String getMethod() {
        return "blog.comment_del";
    }
}
