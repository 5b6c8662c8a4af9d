/*
 * POST for user.change_password, sending the current password and the new one twice, as given;
 * nothing is compared on the client.
 */
package com.calnotia.core.http.json;

public class JsonEditPassword extends BasePostJson {

    public JsonEditPassword(String password, String new_password, String new_password_confirm) {
        super();
        mParams.put("password", password);
        mParams.put("new_password", new_password);
        mParams.put("new_password_confirm", new_password_confirm);
    }

    @Override
    public String getMethod() {
        return "user.change_password";
    }

}
