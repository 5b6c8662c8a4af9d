/*
 * POST for blog.comment_add. microblog_comment_id is sent only when commitId is above 0, so 0 or a
 * negative value omits it.
 */
package com.calnotia.core.http.json;

public class JsonBlogCommentAdd extends BasePostJson {

    public JsonBlogCommentAdd(long microblogId, long commitId, String content) {
        super();
        mParams.put("microblog_id", microblogId + "");
        if (commitId > 0) {
            mParams.put("microblog_comment_id", commitId + "");
        }
        mParams.put("content", content);
    }

    @Override
    public String getMethod() {
        return "blog.comment_add";
    }

}
