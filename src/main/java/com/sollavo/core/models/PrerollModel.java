/*
 * Reads a preroll ad's JSON into fields that the getters return unchanged. It is Parcelable
 * through CREATOR and the base class. setJSONObject runs the base class's handling first. Missing
 * string keys then read as empty strings and missing numbers as 0, so no getter returns null after
 * a parse. The identifier is the full text of the base class's _json, so two prerolls differ
 * whenever any key or value differs.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad played before a stream: an audio URL with its type, or a web page (iframe) shown for
 * "duration" seconds, with an image and a click URL.
 */
public class PrerollModel extends Model {
    private static final String AUDIO_URL = "audioUrl";
    private static final String AUDIO_TYPE = "audioType";
    private static final String IFRAME_URL = "iFrameUrl";
    private static final String DURATION = "duration";
    private static final String IMAGE_URL = "imageUrl";
    private static final String CLICK_URL = "clickUrl";

    private String audioUrl;
    private StreamingConsts.StreamType audioType;
    private String iFrameUrl;
    private int duration;
    private String imageUrl;
    private String clickUrl;

    public static final Parcelable.Creator<PrerollModel> CREATOR = new Parcelable.Creator<PrerollModel>() {
        @Override
        public PrerollModel createFromParcel(Parcel source) {
            return new PrerollModel(source);
        }

        @Override
        public PrerollModel[] newArray(int size) {
            return new PrerollModel[size];
        }
    };

    public PrerollModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PrerollModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject prerollJSONObject) throws JSONException {
        super.setJSONObject(prerollJSONObject);
        audioUrl = prerollJSONObject.optString(AUDIO_URL);
        // A missing "audioType" reaches StreamType.parse as 0.
        audioType = StreamingConsts.StreamType.parse(prerollJSONObject.optInt(AUDIO_TYPE));
        iFrameUrl = prerollJSONObject.optString(IFRAME_URL);
        // A missing key gives 0. optInt also coerces a numeric string, so "15" becomes 15.
        duration = prerollJSONObject.optInt(DURATION);
        imageUrl = prerollJSONObject.optString(IMAGE_URL);
        clickUrl = prerollJSONObject.optString(CLICK_URL);
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public StreamingConsts.StreamType getAudioType() {
        return audioType;
    }

    public String getiFrameUrl() {
        return iFrameUrl;
    }

    public int getDuration() {
        return duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
