/*
 * POST for user.qq_bind, sending the access_token and openid strings as given.
 */
package com.calnotia.core.http.json;

public class JsonBindQQ extends BasePostJson {

    public JsonBindQQ(String access_token, String openid) {
        super();
        mParams.put("access_token", access_token);
        mParams.put("openid", openid);
    }

    @Override
    public String getMethod() {
        return "user.qq_bind";
    }

}
