/*
 * POST for user.addBlackList, sending the user id as a decimal string.
 */
package com.calnotia.core.http.json;

public class JsonAddBlackList extends BasePostJson {

    public JsonAddBlackList(long userId) {
        super();
        mParams.put("user_id", userId + "");
    }

    @Override
    public String getMethod() {
        return "user.addBlackList";
    }

}
