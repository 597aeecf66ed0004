/*
 * Models one station entry from a list feed, filled either from four explicit values or from a
 * JSON object read in setJSONObject. String fields come straight from optString, four flags are
 * set only when the JSON value is the string "1", and the station id serves as the identifier. The
 * name getters fall back between the "Name" and "DisplayName" values so that callers get a usable
 * label. Several key constants are public so other code can read the same JSON keys.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ListStationModel extends Model {
    /**
     * The value under this icon URL key becomes stationLogo, which getStationLogo returns.
     */
    public static final String STATION_ICON_URL = "stationIconURL";
    public static final String ID = "ID";
    public static final String NAME = "Name";
    private static final String DISPLAY_NAME = "DisplayName";
    private static final String FREQUENCY = "Frequency";
    public static final String DESCRIPTION = "Description";
    private static final String PRIMARY_LOCATION = "PrimaryLocation";
    public static final String TYPE = "type";
    private static final String STREAMABLE = "Streamable";
    private static final String CHATTABLE = "Chattable";
    private static final String SHOW_ITEMS = "ShowItems";
    private static final String INFO_LINK = "InfoLink";
    private static final String FAMILY = "Family";
    public static final String SHARE_LINK = "ShareLink";
    private static final String DOWNLOADABLE = "Downloadable";
    public static final String WLS_KEY = "WLS";

    private String stationID;
    private String type;
    private String name;
    private String description;
    private String displayName;
    private String frequency;
    private String primaryLocation;
    private String infoLink;
    private String shareLink;
    private String family;
    private String stationLogo;
    private String WLS;
    private boolean streamable;
    private boolean chattable;
    private boolean showItems;
    private boolean downloadable;

    public static final Parcelable.Creator<ListStationModel> CREATOR = new Parcelable.Creator<ListStationModel>() {
        @Override
        public ListStationModel createFromParcel(Parcel source) {
            return new ListStationModel(source);
        }

        @Override
        public ListStationModel[] newArray(int size) {
            return new ListStationModel[size];
        }
    };

    @Override
    protected String generateIdentifier() {
        return stationID;
    }

    public ListStationModel() {

    }

    /**
     * Sets only id, name, description and logo. Every other string stays null and every flag stays
     * false, so getDisplayName falls back to name.
     */
    public ListStationModel(String id, String name, String description, String stationLogo) {
        this.stationID = id;
        this.name = name;
        this.description = description;
        this.stationLogo = stationLogo;
    }

    public ListStationModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject stationJSONObject) throws JSONException {
        super.setJSONObject(stationJSONObject);
        // optString turns missing keys into "", so after JSON parsing no string field is null.
        stationID = stationJSONObject.optString(ID);
        type = stationJSONObject.optString(TYPE);
        name = stationJSONObject.optString(NAME);
        displayName = stationJSONObject.optString(DISPLAY_NAME);
        frequency = stationJSONObject.optString(FREQUENCY);
        description = stationJSONObject.optString(DESCRIPTION);
        primaryLocation = stationJSONObject.optString(PRIMARY_LOCATION);
        // A flag is true only for the exact string "1"; for example "0", "true" or a missing key
        // all give false.
        streamable = stationJSONObject.optString(STREAMABLE).equals("1");
        chattable = stationJSONObject.optString(CHATTABLE).equals("1");
        showItems = stationJSONObject.optString(SHOW_ITEMS).equals("1");
        infoLink = stationJSONObject.optString(INFO_LINK);
        shareLink = stationJSONObject.optString(SHARE_LINK);
        family = stationJSONObject.optString(FAMILY);
        downloadable = stationJSONObject.optString(DOWNLOADABLE).equals("1");
        stationLogo = stationJSONObject.optString(STATION_ICON_URL);
        WLS = stationJSONObject.optString(WLS_KEY);
    }

    /**
     * Delegates entirely to the base Parcel constructor; no station field is assigned here.
     */
    private ListStationModel(Parcel in) {
        super(in);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Falls back from name to displayName and then to the literal "No name". With name "" and
        // displayName "Rock FM" the result is "Rock FM"; with both empty it is "No name".
        // TextUtils.isEmpty treats null and "" alike.
        return TextUtils.isEmpty(name) ? TextUtils.isEmpty(displayName) ? "No name" : displayName :
                name;
    }

    public String getStationID() {
        return stationID;
    }

    public String getDisplayName() {
        // Prefers displayName and otherwise returns name unchanged, which may itself be empty or
        // null. Unlike getName, there is no literal fallback.
        return TextUtils.isEmpty(displayName) ? name : displayName;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getDescription() {
        return description;
    }

    public String getPrimaryLocation() {
        return primaryLocation;
    }

    public boolean isStreamable() {
        return streamable;
    }

    public boolean isChattable() {
        return chattable;
    }

    public boolean isShowItems() {
        return showItems;
    }

    public String getInfoLink() {
        return infoLink;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getFamily() {
        return family;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public String getStationLogo() {
        return stationLogo;
    }

    public String getStationWLS() {
        return WLS;
    }
}
