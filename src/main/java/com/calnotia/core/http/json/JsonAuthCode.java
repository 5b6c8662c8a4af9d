/*
 * GET for phone.authcode, sending the given phone number as mobile.
 */
package com.calnotia.core.http.json;

public class JsonAuthCode extends BaseGetJson {

    public JsonAuthCode(String phone) {
        super();
        mParams.put("mobile", phone);
    }

    @Override
    public String getMethod() {
        return "phone.authcode";
    }

}
