/*
 * Represents one list entry read from JSON: its id, type, label, image and links, plus four yes/no
 * flags. Unlike the sibling models, it copies every field in the JSON constructor itself, after
 * the base constructor runs, instead of overriding setJSONObject. The list id doubles as the model
 * identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ListModel extends Model {
    private static final String ID = "ID";
    private static final String TYPE = "type";
    private static final String TEXT = "Text";
    private static final String FIND_ENABLED = "FindEnabled";
    private static final String FILTERABLE = "Filterable";
    private static final String EMPHASIZED = "Emphasized";
    private static final String SUBSCRIBABLE = "Subscribable";
    private static final String IMAGE_SOURCE = "ImageSource";
    private static final String INFO_LINK = "InfoLink";
    private static final String SHARE_LINK = "ShareLink";
    private static final String FAMILY = "Family";
    /**
     * The children count is kept as the raw string and is not parsed to a number.
     */
    private static final String CHILDREN_COUNT_KEY = "ChildrenCount";

    private String listID;
    private String listType;
    private String text;
    private boolean findEnabled;
    private boolean filterable;
    private boolean emphasized;
    private boolean subscribable;
    private String imageSource;
    private String infoLink;
    private String shareLink;
    private String family;
    private String childrenCount;

    public static final Parcelable.Creator<ListModel> CREATOR = new Parcelable.Creator<ListModel>() {
        @Override
        public ListModel createFromParcel(Parcel source) {
            return new ListModel(source);
        }

        @Override
        public ListModel[] newArray(int size) {
            return new ListModel[size];
        }
    };

    @Override
    protected String generateIdentifier() {
        // This is empty when the source JSON had no "ID" key, since optString returns "" for
        // missing keys.
        return listID;
    }

    /**
     * Leaves every string field null and every flag false.
     */
    public ListModel() {

    }

    public ListModel(JSONObject json) throws JSONException {
        super(json);
        listID = json.optString(ID);
        listType = json.optString(TYPE);
        text = json.optString(TEXT);
        // A flag is true only for the exact string "1"; "0", "true" or a missing key all give
        // false.
        findEnabled = json.optString(FIND_ENABLED).equals("1");
        filterable = json.optString(FILTERABLE).equals("1");
        emphasized = json.optString(EMPHASIZED).equals("1");
        subscribable = json.optString(SUBSCRIBABLE).equals("1");
        imageSource = json.optString(IMAGE_SOURCE);
        infoLink = json.optString(INFO_LINK);
        shareLink = json.optString(SHARE_LINK);
        family = json.optString(FAMILY);
        childrenCount = json.optString(CHILDREN_COUNT_KEY);
    }

    /**
     * Delegates entirely to the base Parcel constructor; no list field is assigned here.
     */
    private ListModel(Parcel in) {
        super(in);
    }

    public String getText() {
        return text;
    }

    public String getListID() {
        return listID;
    }

    public String getType() {
        return listType;
    }

    public String getImageSource() {
        return imageSource;
    }

    /**
     * Returns the count as text, which is an empty string when the key was absent.
     */
    public String getChildrenCount() {
        return childrenCount;
    }
}
