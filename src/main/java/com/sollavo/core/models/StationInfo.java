/*
 * Reads a station's id, name, strapline and logo from its JSON. It is Parcelable through CREATOR
 * and the base class. setJSONObject runs the base class's handling first. Each missing key then
 * reads as an empty string rather than null, so callers test for emptiness. generateIdentifier
 * returns the "id", the same value getId hands out.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station as the drawer header and Android Auto show it: id, name, strapline and logo (a URL or
 * a local path).
 */
public class StationInfo extends Model {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String STRAPLINE = "strapline";
    private static final String LOGO = "logo";

    private String id;
    private String name;
    private String strapline;
    private String logo;

    public static final Parcelable.Creator<StationInfo> CREATOR = new Parcelable.Creator<StationInfo>() {
        @Override
        public StationInfo createFromParcel(Parcel source) {
            return new StationInfo(source);
        }

        @Override
        public StationInfo[] newArray(int size) {
            return new StationInfo[size];
        }
    };

    public StationInfo(JSONObject json) throws JSONException {
        super(json);
    }

    private StationInfo(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return id;
    }

    @Override
    public void setJSONObject(JSONObject stationJSONObject) throws JSONException {
        super.setJSONObject(stationJSONObject);
        id = stationJSONObject.optString(ID);
        name = stationJSONObject.optString(NAME);
        strapline = stationJSONObject.optString(STRAPLINE);
        // The "logo" value is kept exactly as given, whether it holds a URL or a local path.
        // Nothing here tells the two apart.
        logo = stationJSONObject.optString(LOGO);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStrapline() {
        return strapline;
    }

    /**
     * The logo's URL or local path, empty when the station has none.
     */
    public String getLogo() {
        return logo;
    }
}
