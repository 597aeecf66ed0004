/*
 * Builds one event body when the request is made and posts that same body to events/record each
 * time the request is sent; the answer carries no model. Each of the three factories fills a JSON
 * object, and the private constructor copies it and adds the event name. A JSONException becomes
 * an IllegalArgumentException.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records an event on the server: a volume change, a push message seen, or a diagnostic log.
 */
public class RecordEventRequest extends ModelRequest {
    private final JSONObject event;

    private RecordEventRequest(String eventName, JSONObject params) throws JSONException {
        // The params are copied through their text, so later changes to the caller's object do not
        // reach the event. A key "event" already in params is replaced by the name.
        event = new JSONObject(params.toString()).put("event", eventName);
    }

    /**
     * @param deltaVolume steps of the system volume, + up, - down
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int deltaVolume) {
        try {
            // The volume event holds the show id, stream URL and location fields from showEvent,
            // plus delta.
            return new RecordEventRequest("volume", OnPlayRequest.showEvent(show).put("delta", deltaVolume));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static RecordEventRequest newPushIdRequest(String msgId, int value) {
        try {
            return new RecordEventRequest("push", new JSONObject().put("msgID", msgId).put("value", value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static RecordEventRequest getLogRequest(String eventName, JSONObject params) {
        try {
            return new RecordEventRequest(eventName, params);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String getPath() {
        return "events/record";
    }

    @Override
    protected JSONObject getBody() {
        return event;
    }

    @Override
    protected Model parseModel(JSONObject json) {
        return null;
    }
}
