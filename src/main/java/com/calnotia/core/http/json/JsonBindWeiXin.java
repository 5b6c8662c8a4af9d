/*
 * POST for user.weixin_bind, sending the unionid and openid strings unchanged.
 */
package com.calnotia.core.http.json;

public class JsonBindWeiXin extends BasePostJson {

    public JsonBindWeiXin(String unionid, String openid) {
        super();
        mParams.put("unionid", unionid);
        mParams.put("openid", openid);
    }

    @Override
    public String getMethod() {
        return "user.weixin_bind";
    }

}
