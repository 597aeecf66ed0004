package com.sollavo.core.requests;

import android.location.Location;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that listening to the played show (the one played when it is sent) started, with the
 * last known location. A request with a handler waits for the answer, so it asks for a preroll
 * too; the answer is then a PrerollModel (empty when the station has none).
 */
public class OnPlayRequest extends ModelRequest {
    private boolean asksForPreroll;

    @Override
    public void setHandler(ResponseHandler handler) {
        super.setHandler(handler);
        // send(handler) comes here before the body is built, so the body already knows. A later
        // send() with the same handler still asks.
        asksForPreroll = handler != null;
    }

    @Override
    protected String getPath() {
        return "events/play";
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        return showEvent(PlaybackDataStore.getInstance().getPlayedShow()).put("preroll", asksForPreroll);
    }

    @Override
    protected Model parseModel(JSONObject json) throws JSONException {
        // Parsed even when no preroll was asked for; without a handler nobody hears it.
        return new PrerollModel(json);
    }

    /**
     * The show and the last known location, as play and end events report them.
     */
    static JSONObject showEvent(ShowModel show) throws JSONException {
        JSONObject event = new JSONObject();
        if (show != null) {
            // A show without an id sends "" as showID.
            event.put("showID", show.getJSONObject().optString("id")).put("streamUrl", show.getStreamUrl());
        }
        Location location = Utils.getCurrentLocation();
        if (location != null) {
            // The location is left out when it is unknown.
            event.put("lat", location.getLatitude()).put("lon", location.getLongitude());
        }
        return event;
    }
}
