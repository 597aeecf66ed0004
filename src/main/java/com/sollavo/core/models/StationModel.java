/*
 * Reads one station's entry into its name, logo URL, share texts, a playlist flag and a nested
 * PagesModel built from the "sideMenu" object. It is Parcelable through CREATOR and the base
 * class. setJSONObject runs the base class's handling first and then reads the keys, giving empty
 * strings and false for missing ones. generateIdentifier returns stationName, so two entries with
 * the same name share an identifier, and a missing name gives an empty one.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station's entry of the page features' "stationInfo": its name, logo, share texts and pages
 * (the "sideMenu" object).
 */
public class StationModel extends Model {
    private static final String STATION_NAME = "stationName";
    private static final String STATION_LOGO_URL = "stationLogoUrl";
    private static final String TWITTER_SHARE_TEXT = "twitterShareText";
    private static final String ON_DEMAND_SHARE_TEXT = "onDemandShareText";
    private static final String PLAYLIST_ENABLED = "playlistEnabled";
    private static final String SIDE_MENU = "sideMenu";

    private String stationName;
    private String stationLogoUrl;
    private String twitterShareText;
    private String onDemandShareText;
    private boolean playlistEnabled;
    private PagesModel pagesModel;

    public static final Parcelable.Creator<StationModel> CREATOR = new Parcelable.Creator<StationModel>() {
        @Override
        public StationModel createFromParcel(Parcel source) {
            return new StationModel(source);
        }

        @Override
        public StationModel[] newArray(int size) {
            return new StationModel[size];
        }
    };

    public StationModel(JSONObject json) throws JSONException {
        super(json);
    }

    private StationModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return stationName;
    }

    @Override
    public void setJSONObject(JSONObject stationJSONObject) throws JSONException {
        super.setJSONObject(stationJSONObject);
        stationName = stationJSONObject.optString(STATION_NAME);
        stationLogoUrl = stationJSONObject.optString(STATION_LOGO_URL);
        twitterShareText = stationJSONObject.optString(TWITTER_SHARE_TEXT);
        onDemandShareText = stationJSONObject.optString(ON_DEMAND_SHARE_TEXT);
        // A missing key gives false, so the playlist is off unless the JSON turns it on.
        playlistEnabled = stationJSONObject.optBoolean(PLAYLIST_ENABLED);
        // optJSONObject gives null both for a missing key and for a value that is not an object,
        // so either case leaves pagesModel null. A JSONException thrown by PagesModel's
        // constructor propagates out of this parse.
        JSONObject sideMenu = stationJSONObject.optJSONObject(SIDE_MENU);
        // null when the station has no pages
        pagesModel = sideMenu != null ? new PagesModel(sideMenu) : null;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationLogoUrl() {
        return stationLogoUrl;
    }

    public String getTwitterShareText() {
        return twitterShareText;
    }

    public String getOnDemandShareText() {
        return onDemandShareText;
    }

    public boolean isPlaylistEnabled() {
        return playlistEnabled;
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
