/*
 * POST for user.renren_bind; the mac_key argument is sent under the key macKey.
 */
package com.calnotia.core.http.json;

public class JsonBindRenRen extends BasePostJson {

    public JsonBindRenRen(String access_token, String mac_key) {
        super();
        mParams.put("access_token", access_token);
        mParams.put("macKey", mac_key);
    }

    @Override
    public String getMethod() {
        return "user.renren_bind";
    }

}
