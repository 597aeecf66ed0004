/*
 * Reads a station's ad settings from the server's JSON into three unit-id strings and four
 * placement ints, each filled once by setJSONObject. Model's constructor calls that override, so
 * the fields are set as soon as the constructor returns. A parcel carries only the JSON text, and
 * restoring re-parses it through the same override.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native ad unit ids and where ads go in the news feed ("activity") and the playlist: the first
 * ad's index and the number of items between ads.
 */
public class AdsModel extends Model {
    private static final String ADVANCED_NATIVE_AD = "advancedNativeAd";
    private static final String NATIVE_UNIT_ID = "nativeUnitId";
    private static final String NATIVE_ID_LARGE = "nativeIdLarge";
    private static final String ACTIVITY_NATIVE_FREQUENCY = "activityNativeFrequency";
    private static final String ACTIVITY_NATIVE_START_POSITION = "activityNativeStartPosition";
    private static final String PLAYLIST_NATIVE_FREQUENCY = "playlistNativeFrequency";
    private static final String PLAYLIST_NATIVE_START_POSITION = "playlistNativeStartPosition";

    private String advancedNativeAd;
    private String nativeUnitId;
    private String nativeIdLarge;
    private int activityNativeFrequency;
    private int activityNativeStartPosition;
    private int playlistNativeFrequency;
    private int playlistNativeStartPosition;

    /**
     * Android rebuilds the model here; the private constructor re-parses the JSON text that
     * Model.writeToParcel wrote, so no field is written to the parcel on its own.
     */
    public static final Parcelable.Creator<AdsModel> CREATOR = new Parcelable.Creator<AdsModel>() {
        @Override
        public AdsModel createFromParcel(Parcel source) {
            return new AdsModel(source);
        }

        @Override
        public AdsModel[] newArray(int size) {
            return new AdsModel[size];
        }
    };

    public AdsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private AdsModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        // The whole JSON text is the identity, so two ad models are equal only when their JSON
        // texts match; even an empty object gives "{}", which is not empty, so Model.equals still
        // compares it.
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject adsJSONObject) throws JSONException {
        super.setJSONObject(adsJSONObject);
        // With no default, a missing key gives an empty string here, while the two unit ids below
        // give null.
        advancedNativeAd = adsJSONObject.optString(ADVANCED_NATIVE_AD);
        nativeUnitId = adsJSONObject.optString(NATIVE_UNIT_ID, null);
        nativeIdLarge = adsJSONObject.optString(NATIVE_ID_LARGE, null);
        // optInt gives 0 for a missing or unparsable value, so an empty ads object leaves both
        // frequencies and both start positions at 0.
        activityNativeFrequency = adsJSONObject.optInt(ACTIVITY_NATIVE_FREQUENCY);
        activityNativeStartPosition = adsJSONObject.optInt(ACTIVITY_NATIVE_START_POSITION);
        playlistNativeFrequency = adsJSONObject.optInt(PLAYLIST_NATIVE_FREQUENCY);
        playlistNativeStartPosition = adsJSONObject.optInt(PLAYLIST_NATIVE_START_POSITION);
    }

    public String getAdvancedNativeAd() {
        return advancedNativeAd;
    }

    public String getNativeUnitId() {
        return nativeUnitId;
    }

    public String getNativeIdLarge() {
        return nativeIdLarge;
    }

    public int getActivityNativeFrequency() {
        return activityNativeFrequency;
    }

    public int getActivityNativeStartPosition() {
        return activityNativeStartPosition;
    }

    public int getPlaylistNativeFrequency() {
        return playlistNativeFrequency;
    }

    public int getPlaylistNativeStartPosition() {
        return playlistNativeStartPosition;
    }
}
