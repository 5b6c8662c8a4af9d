/*
 * POST for event.cancel_event, carrying the event id unchanged.
 */
package com.calnotia.core.http.json;

public class JsonCancelEvent extends BasePostJson {

    public JsonCancelEvent(String eventId) {
        super();
        mParams.add("event_id", eventId);
    }

    @Override
    public String getMethod() {
        return "event.cancel_event";
    }

}
