/*
 * POST for event.cancel_apply with event_id, target_id taken from userIds, cancel_message, and
 * is_blog fixed at 0.
 */
package com.calnotia.core.http.json;

public class JsonDeleteApply extends BasePostJson {

    public JsonDeleteApply(String eventId, String userIds, String cancel_message) {
        super();
        mParams.add("event_id", eventId);
        mParams.add("target_id", userIds);
        mParams.add("cancel_message", cancel_message);
        mParams.add("is_blog", "0");
    }

    @Override
    public String getMethod() {
        return "event.cancel_apply";
    }

}
