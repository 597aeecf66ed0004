package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's home feed.
 */
public class FeedModel extends Model {

    /**
     * What the top (hero) row of the home shows.
     */
    public enum HeroType {
        SONG, SHOW, IMAGE
    }

    public static final Parcelable.Creator<FeedModel> CREATOR = new Parcelable.Creator<FeedModel>() {
        @Override
        public FeedModel createFromParcel(Parcel source) {
            return new FeedModel(source);
        }

        @Override
        public FeedModel[] newArray(int size) {
            return new FeedModel[size];
        }
    };

    public FeedModel(JSONObject json) throws JSONException {
        super(json);
    }

    private FeedModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }
}
