/*
 * Parses a home-feed tile's JSON into a tile type, texts, image data and an optional target page.
 * It is Parcelable through CREATOR and the base class. setJSONObject resets type and page before
 * matching, so each call reflects only the JSON it is given. The tile's header comes from
 * getTileTitle, which needs a Context to read the type's caption resource and passes the chosen
 * text through LocaleUtils. The identifier is the full text of the base class's _json.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tile of the home feed. Its type is the "type" key in lower case (an unknown type reads as
 * ARTICLE); a tile without a "tileTitle" is headed by its type's caption. "page" names the page it
 * opens (a page type's key).
 */
public class TileModel extends Model {
    private static final String TYPE = "type";
    private static final String TILE_TITLE = "tileTitle";
    private static final String TITLE = "title";
    private static final String TILE_SUBTITLE = "tileSubtitle";
    private static final String SOURCE_URL = "sourceUrl";
    private static final String IMAGE_URL = "imageUrl";
    private static final String THUMBNAIL_WIDTH = "thumbnailWidth";
    private static final String THUMBNAIL_HEIGHT = "thumbnailHeight";
    private static final String PAGE = "page";

    public enum Type {
        ARTICLE(R.string.tile_article),
        WEB(R.string.tile_web),
        FACEBOOK(R.string.tile_facebook),
        TWITTER(R.string.tile_twitter),
        INSTAGRAM(R.string.tile_instagram),
        VIDEO(R.string.tile_video),
        LISTEN_AGAIN(R.string.tile_listen_again),
        STREAM(R.string.tile_stream),
        PODCAST(R.string.tile_podcast),
        PRIVATE_COLLECTION(R.string.tile_private_collection),
        PAGE_LINK(R.string.tile_page_link);

        /**
         * The string resource id of the caption used as the header when a tile has no "tileTitle".
         * The outer class reads this private field directly.
         */
        private final int captionResId;

        Type(int captionResId) {
            this.captionResId = captionResId;
        }
    }

    private Type type;
    private String tileTitle;
    private String title;
    private String tileSubtitle;
    private String sourceUrl;
    private String imageUrl;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private PageModel.Type page;

    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {
        @Override
        public TileModel createFromParcel(Parcel source) {
            return new TileModel(source);
        }

        @Override
        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };

    public TileModel(JSONObject json) throws JSONException {
        super(json);
    }

    private TileModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject tileJSONObject) throws JSONException {
        super.setJSONObject(tileJSONObject);
        // Matching is exact on the lower-cased name under Locale.US. "listen_again" gives
        // LISTEN_AGAIN, while "listenAgain", "LISTEN_AGAIN" or a missing key gives ARTICLE.
        type = Type.ARTICLE;
        for (Type value : Type.values()) {
            if (value.name().toLowerCase(Locale.US).equals(tileJSONObject.optString(TYPE))) {
                type = value;
            }
        }
        tileTitle = tileJSONObject.optString(TILE_TITLE);
        title = tileJSONObject.optString(TITLE);
        tileSubtitle = tileJSONObject.optString(TILE_SUBTITLE);
        sourceUrl = tileJSONObject.optString(SOURCE_URL);
        imageUrl = tileJSONObject.optString(IMAGE_URL);
        // Missing sizes read as 0.
        thumbnailWidth = tileJSONObject.optInt(THUMBNAIL_WIDTH);
        thumbnailHeight = tileJSONObject.optInt(THUMBNAIL_HEIGHT);
        // page stays null when no page type's key equals the "page" value. The loop has no break,
        // so if several keys are equal the last match wins.
        page = null;
        for (PageModel.Type value : PageModel.Type.values()) {
            if (value.getKey().equals(tileJSONObject.optString(PAGE))) {
                page = value;
            }
        }
    }

    public Type getType() {
        return type;
    }

    /**
     * Header of the tile.
     */
    public String getTileTitle(Context context) {
        // An empty or missing "tileTitle" (read as "") selects the type's caption, for example
        // tile_podcast for a PODCAST tile. Either way, the text then goes through
        // LocaleUtils.getString.
        return LocaleUtils.getInstance().getString(
                TextUtils.isEmpty(tileTitle) ? context.getString(type.captionResId) : tileTitle);
    }

    public String getTitle() {
        return title;
    }

    public String getTileSubtitle() {
        return tileSubtitle;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    /**
     * The page the tile opens, or null.
     */
    public PageModel.Type getPage() {
        return page;
    }
}
