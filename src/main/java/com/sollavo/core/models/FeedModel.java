/*
 * Parses the home feed object. It resolves the hero type name against the enum, keeps the hero
 * image text, and turns each element of the tiles array into a TileModel, in array order. Its
 * identity is the whole JSON text.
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
 * The station's home feed: what its hero (top) row shows ("heroType" show, song or image, the
 * show on air when it does not say; "heroImage" for an image hero) and its tiles.
 */
public class FeedModel extends Model {
    private static final String HERO_TYPE = "heroType";
    private static final String HERO_IMAGE = "heroImage";
    private static final String TILES = "tiles";

    /**
     * What the top (hero) row of the home shows.
     */
    public enum HeroType {
        SONG, SHOW, IMAGE
    }

    private HeroType heroType;
    private String heroImage;
    private List<TileModel> tiles;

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

    @Override
    public void setJSONObject(JSONObject feedJSONObject) throws JSONException {
        super.setJSONObject(feedJSONObject);
        // SHOW stays when heroType is missing or names no constant; the match ignores case, so
        // "song" or "Song" both give SONG.
        heroType = HeroType.SHOW;
        for (HeroType value : HeroType.values()) {
            if (value.name().equalsIgnoreCase(feedJSONObject.optString(HERO_TYPE))) {
                heroType = value;
            }
        }
        // Empty string, not null, when the key is missing.
        heroImage = feedJSONObject.optString(HERO_IMAGE);
        // A new list on each parse; a missing or non-array tiles value leaves it empty, never
        // null.
        tiles = new ArrayList<TileModel>();
        JSONArray items = feedJSONObject.optJSONArray(TILES);
        for (int i = 0; items != null && i < items.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which ends the
            // parse and escapes the constructor.
            tiles.add(new TileModel(items.getJSONObject(i)));
        }
    }

    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public List<TileModel> getTiles() {
        return tiles;
    }
}
