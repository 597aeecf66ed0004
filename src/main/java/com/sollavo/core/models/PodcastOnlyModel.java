/*
 * Holds the last-played show state as JSON, either parsed or built from values by the first
 * constructor. That constructor puts the values into a new object and sends it through the same
 * setJSONObject. Only the position and the show are parsed into fields; playedTime and isFinished
 * live only in the stored JSON.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The show last played in an on-demand-only app, with the position (ms) reached, the time it was
 * played and whether it was played to the end.
 */
public class PodcastOnlyModel extends Model {
    private static final String PLAYED_POSITION = "playedPosition";
    private static final String PLAYED_SHOW = "playedShow";
    private static final String PLAYED_TIME = "playedTime";
    private static final String IS_FINISHED = "isFinished";

    private int playedPosition;
    private ShowModel playedShow;

    public static final Parcelable.Creator<PodcastOnlyModel> CREATOR = new Parcelable.Creator<PodcastOnlyModel>() {
        @Override
        public PodcastOnlyModel createFromParcel(Parcel source) {
            return new PodcastOnlyModel(source);
        }

        @Override
        public PodcastOnlyModel[] newArray(int size) {
            return new PodcastOnlyModel[size];
        }
    };

    public PodcastOnlyModel(int playedPosition, ShowModel playedShow, long playedTime,
            boolean isFinished) throws JSONException {
        // Building the JSON first sends this path through setJSONObject like parsing and parcels,
        // so the model holds a new ShowModel made from the given show's JSON rather than the
        // passed instance.
        super(new JSONObject()
                .put(PLAYED_POSITION, playedPosition)
                .put(PLAYED_SHOW, playedShow._json)
                .put(PLAYED_TIME, playedTime)
                .put(IS_FINISHED, isFinished));
    }

    public PodcastOnlyModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PodcastOnlyModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject podcastJSONObject) throws JSONException {
        super.setJSONObject(podcastJSONObject);
        // A missing position reads as 0 ms.
        playedPosition = podcastJSONObject.optInt(PLAYED_POSITION);
        // Unlike the opt calls, getJSONObject throws JSONException when playedShow is missing or
        // not an object, so no model is made; on the parcel path Model wraps this in
        // IllegalStateException.
        playedShow = new ShowModel(podcastJSONObject.getJSONObject(PLAYED_SHOW));
    }

    public int getPlayedPosition() {
        return playedPosition;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }
}
