/*
 * POST for pm.set_pmlist_notice; the boolean is sent as notice=1 for true and 0 for false.
 */
package com.calnotia.core.http.json;

public class JsonChatNotice extends BasePostJson {

    public JsonChatNotice(String id, boolean isNotice) {
        super();
        mParams.add("plid", id);
        mParams.add("notice", isNotice ? "1" : "0");
    }

    @Override
    public String getMethod() {
        return "pm.set_pmlist_notice";
    }

}
