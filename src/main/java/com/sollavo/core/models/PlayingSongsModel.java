/*
 * Wraps the now-playing JSON and builds a SongModel from its currentSong object when there is one.
 * Its identity is the whole JSON text, so two instances are equal only when their JSON texts
 * match.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the station is playing now.
 */
public class PlayingSongsModel extends Model {
    private static final String CURRENT_SONG = "currentSong";

    private SongModel currentSong;

    public static final Parcelable.Creator<PlayingSongsModel> CREATOR = new Parcelable.Creator<PlayingSongsModel>() {
        @Override
        public PlayingSongsModel createFromParcel(Parcel source) {
            return new PlayingSongsModel(source);
        }

        @Override
        public PlayingSongsModel[] newArray(int size) {
            return new PlayingSongsModel[size];
        }
    };

    public PlayingSongsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PlayingSongsModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject playingJSONObject) throws JSONException {
        super.setJSONObject(playingJSONObject);
        // optJSONObject gives null when the key is missing and also when its value is not an
        // object; both cases leave currentSong null.
        JSONObject song = playingJSONObject.optJSONObject(CURRENT_SONG);
        // null while no song is on air
        currentSong = song != null ? new SongModel(song) : null;
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }
}
