/*
 * Reads a song's JSON into four strings that the getters return unchanged. It is Parcelable
 * through CREATOR and the base class. setJSONObject runs the base class's handling first, and any
 * missing key then reads as an empty string, never null. generateIdentifier returns likeID, so the
 * identifier is empty when that key is missing.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song of the station's playlist; its identifier is the song's id ("likeID").
 */
public class SongModel extends Model {
    private static final String LIKE_ID = "likeID";
    private static final String TITLE = "title";
    private static final String ARTIST = "artist";
    private static final String VIDEO_ID = "videoID";

    private String likeID;
    private String title;
    private String artist;
    private String videoID;

    public static final Parcelable.Creator<SongModel> CREATOR = new Parcelable.Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel source) {
            return new SongModel(source);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };

    public SongModel(JSONObject json) throws JSONException {
        super(json);
    }

    private SongModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return likeID;
    }

    @Override
    public void setJSONObject(JSONObject songJSONObject) throws JSONException {
        super.setJSONObject(songJSONObject);
        // This is the same value that generateIdentifier returns and getLikeID hands out.
        likeID = songJSONObject.optString(LIKE_ID);
        title = songJSONObject.optString(TITLE);
        artist = songJSONObject.optString(ARTIST);
        // A missing "videoID" gives "", which is the empty case that getVideoID describes.
        videoID = songJSONObject.optString(VIDEO_ID);
    }

    public String getLikeID() {
        return likeID;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The YouTube video id or link of the song, empty when it has none.
     */
    public String getVideoID() {
        return videoID;
    }
}
