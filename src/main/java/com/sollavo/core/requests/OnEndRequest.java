package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that listening to the played show ended; extra is the player's state extra (e.g. where
 * it was redirected), isError whether it ended in an error.
 */
public class OnEndRequest extends ModelRequest {
    private final String extra;
    private final boolean isError;

    public OnEndRequest(String extra, boolean isError) {
        this.extra = extra;
        this.isError = isError;
    }

    @Override
    protected String getPath() {
        return "events/end";
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        // The played show is read when send builds the body, not when the request is made. A null
        // extra leaves the key out.
        return OnPlayRequest.showEvent(PlaybackDataStore.getInstance().getPlayedShow()).put("extra", extra).put("error", isError);
    }

    @Override
    protected Model parseModel(JSONObject json) {
        return null;
    }
}
