/*
 * Parses one feed post from its JSON object into fields that the getters return unchanged. It is
 * Parcelable through CREATOR and the private Parcel constructor, and both of these defer to the
 * Model base class. setJSONObject runs the base class's handling first and then reads each key. A
 * missing string key becomes an empty string, except for the title. A missing "show" object leaves
 * show null. generateIdentifier returns the post's "id", which is empty when that key is missing.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a feed: an article, a song, a video or a show (an episode, in "show"). Its type is
 * the "type" key in lower case; an unknown type reads as ARTICLE.
 */
public class PostModel extends Model {
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String TITLE = "title";
    private static final String SUMMARY = "summary";
    private static final String CLICK_URL = "clickURL";
    private static final String SHOW = "show";
    private static final String CONTINUOUS_PLAY = "continuousPlay";

    public enum Type {
        ARTICLE, SONG, VIDEO, SHOW
    }

    private String postID;
    private Type type;
    private String title;
    private String summary;
    private String clickURL;
    private ShowModel show;
    private boolean continuousPlay;

    public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel source) {
            return new PostModel(source);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };

    public PostModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PostModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return postID;
    }

    @Override
    public void setJSONObject(JSONObject postJSONObject) throws JSONException {
        super.setJSONObject(postJSONObject);
        postID = postJSONObject.optString(ID);
        // The type is reset before matching, so an unmatched type stays ARTICLE, also when
        // setJSONObject runs again on the same object. Matching is exact and case-sensitive:
        // "video" gives VIDEO, while "Video" or a missing key (read as "") gives ARTICLE.
        type = Type.ARTICLE;
        for (Type value : Type.values()) {
            // Locale.US keeps the lower-casing independent of the device's locale. Under a Turkish
            // locale, "VIDEO" would lower-case with a dotless i and never match.
            if (value.name().toLowerCase(Locale.US).equals(postJSONObject.optString(TYPE))) {
                type = value;
            }
        }
        // null when the post has no title
        title = postJSONObject.optString(TITLE, null);
        summary = postJSONObject.optString(SUMMARY);
        clickURL = postJSONObject.optString(CLICK_URL);
        JSONObject showObject = postJSONObject.optJSONObject(SHOW);
        // A "show" value that is not an object also gives null. A show with a malformed start or
        // end time throws, and that fails this post's parse.
        show = showObject != null ? new ShowModel(showObject) : null;
        continuousPlay = postJSONObject.optBoolean(CONTINUOUS_PLAY);
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getClickURL() {
        return clickURL;
    }

    public ShowModel getShow() {
        return show;
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }
}
