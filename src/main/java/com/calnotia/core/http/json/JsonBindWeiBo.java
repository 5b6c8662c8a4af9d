/*
 * POST for user.weibo_bind, sending access_token, uid and expires_in, with expires_in converted
 * from long to a decimal string.
 */
package com.calnotia.core.http.json;

public class JsonBindWeiBo extends BasePostJson {

    public JsonBindWeiBo(String access_token, String uid, long expires_in) {
        super();
        mParams.put("access_token", access_token);
        mParams.put("uid", uid);
        mParams.put("expires_in", expires_in + "");
    }

    @Override
    public String getMethod() {
        return "user.weibo_bind";
    }

}
