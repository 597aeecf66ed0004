/*
 * Parses a schedule's "shows" array into ShowModel objects, keeping the array's order. It is
 * Parcelable through CREATOR and the base class. Its identifier is the full text of the base
 * class's _json.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shows of a station's schedule, in the server's order.
 */
public class ShowsModel extends Model {
    private static final String SHOWS = "shows";

    private List<ShowModel> allShows;

    public static final Parcelable.Creator<ShowsModel> CREATOR = new Parcelable.Creator<ShowsModel>() {
        @Override
        public ShowsModel createFromParcel(Parcel source) {
            return new ShowsModel(source);
        }

        @Override
        public ShowsModel[] newArray(int size) {
            return new ShowsModel[size];
        }
    };

    public ShowsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private ShowsModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject showsJSONObject) throws JSONException {
        super.setJSONObject(showsJSONObject);
        JSONArray shows = showsJSONObject.optJSONArray(SHOWS);
        allShows = new ArrayList<ShowModel>();
        // A missing "shows" key gives an empty list. A non-object element, or a show with a
        // malformed time, throws and fails the whole schedule.
        for (int i = 0; shows != null && i < shows.length(); i++) {
            allShows.add(new ShowModel(shows.getJSONObject(i)));
        }
    }

    public List<ShowModel> getAllShows() {
        return allShows;
    }
}
