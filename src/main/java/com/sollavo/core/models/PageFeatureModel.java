/*
 * Parses an app-wide feature configuration: per-station models under "stationInfo", an optional
 * notification message, push settings, home-tile layout and a player choice. Most query methods
 * first decide which station entry applies. They take the current station id from
 * SollavoDataStore, or the fixed GLOBAL_PAGES_KEY when AppConfigDataStore reports the full app,
 * look that entry up through getStation, and delegate to its StationModel or PagesModel. Both
 * singletons are read on every call, so results follow whichever station is current at call time.
 * The message getters read a flat string map and return null when no message was sent.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFeatureModel extends Model {
    /**
     * In full-app mode, the single station entry is stored and looked up under this key instead of
     * a station id.
     */
    public static final String GLOBAL_PAGES_KEY = "global_pages";

    // key value pairs
    protected static final String STATION_INFO_KEY = "stationInfo";
    //features
    protected static final String KEY_FEATURE_PUSH = "featurePush";
    protected static final String KEY_FEATURE_NOTIFICATION_FULL = "notificationBarFull";

    // Settings keys.
    protected static final String KEY_PUSH_SENDER_ID = "pushSenderID";
    protected static final String KEY_USE_EXOPLAYER = "shouldUseExoPlayer";
    //home tiles stuff
    protected static final String KEY_NUM_COLUMS = "numOfColumns";
    protected static final String KEY_TILES_MARGIN = "homeTileMargin";
    // Message keys.
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_MESSAGE_TITLE = "title";
    protected static final String KEY_MESSAGE_LINK = "URL";
    protected static final String KEY_MESSAGE_SOURCE = "source";
    protected static final String KEY_MESSAGE_OPERATION = "operation";
    // Defaults
    protected static final boolean DEFAULT_USE_EXOPLAYER = false;
    protected static final boolean DEFAULT_TILE_MARGIN_ENABLED = true;
    public static final Parcelable.Creator<PageFeatureModel> CREATOR = new Parcelable.Creator<PageFeatureModel>() {
        @Override
        public PageFeatureModel createFromParcel(Parcel source) {
            return new PageFeatureModel(source);
        }

        @Override
        public PageFeatureModel[] newArray(int size) {
            return new PageFeatureModel[size];
        }
    };
    /**
     * Stations are keyed by their JSON key, or by GLOBAL_PAGES_KEY in full-app mode. The map is
     * null until a "stationInfo" object is parsed.
     */
    protected Map<String, StationModel> stations;
    /**
     * A flat copy of the "message" object; null means no message, which isMessageExists reports.
     */
    protected Map<String, String> message;
    protected String pushSenderId;
    protected boolean isNotificationFull;
    protected boolean isPushEnabled;
    protected boolean shouldUseExoPlayer;
    protected int numOfColumns;
    protected boolean tilesMarginEnabled;

    public PageFeatureModel() {
    }

    public PageFeatureModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject pageFeatureJSONObject) throws JSONException {
        super.setJSONObject(pageFeatureJSONObject);
        //get stations
        JSONObject stationsJSONObject = pageFeatureJSONObject.optJSONObject(STATION_INFO_KEY);

        // Without a "stationInfo" object the stations map keeps its previous value, which is null
        // on a new instance, and getStation then returns null for every key.
        if (stationsJSONObject != null) {
            parseStations(stationsJSONObject);
        }
        //get message for noti
        JSONObject messageObject = pageFeatureJSONObject.optJSONObject(KEY_MESSAGE);

        if (messageObject != null) {
            message = new HashMap<String, String>();
            // Each value is stored through optString, so a nested number or object is kept in
            // string form; for example 5 becomes "5".
            for (Iterator<String> it = messageObject.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = messageObject.optString(key);
                message.put(key, value);
            }
        }

        // optBoolean accepts true/false or the strings "true"/"false"; any other value or a
        // missing key gives false.
        isPushEnabled = pageFeatureJSONObject.optBoolean(KEY_FEATURE_PUSH);
        pushSenderId = pageFeatureJSONObject.optString(KEY_PUSH_SENDER_ID);
        isNotificationFull = pageFeatureJSONObject.optBoolean(KEY_FEATURE_NOTIFICATION_FULL, false);

        // This is zero when the key is missing or its value cannot be read as a number.
        numOfColumns = pageFeatureJSONObject.optInt(KEY_NUM_COLUMS, 0);
        // Tile margins default to enabled, while the ExoPlayer choice below defaults to off.
        tilesMarginEnabled = pageFeatureJSONObject.optBoolean(KEY_TILES_MARGIN,
                DEFAULT_TILE_MARGIN_ENABLED);

        shouldUseExoPlayer = pageFeatureJSONObject.optBoolean(KEY_USE_EXOPLAYER,
                DEFAULT_USE_EXOPLAYER);
    }

    protected void parseStations(JSONObject stationsJSONObject) throws JSONException {
        // Each call replaces the whole map, so stations from an earlier parse are discarded.
        stations = new HashMap<String, StationModel>();

        for (Iterator<String> it = stationsJSONObject.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject object = stationsJSONObject.optJSONObject(key);
            // Outside full-app mode, each key whose value is a JSON object becomes a StationModel
            // under that same key, and values that are not objects are skipped.
            if (!AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                if (object != null) {
                    StationModel station = new StationModel(object);
                    stations.put(key, station);
                }
            } else {
                // In full-app mode, every entry is registered with AppConfigDataStore under its
                // own key but stored locally under GLOBAL_PAGES_KEY. Each put replaces the
                // previous one, so only the last entry iterated stays in the map.
                StationModel station = new StationModel(object);
                AppConfigDataStore.getInstance().setNewStation(key, station.getStationName(),
                        station.getStationLogoUrl());
                stations.put(GLOBAL_PAGES_KEY, station);
            }
        }
    }

    public boolean isMessageExists() {
        return message != null;
    }

    protected String getMessageParam(String key) {
        // Returns null both when no message exists and when the message lacks the key.
        return message != null ? message.get(key) : null;
    }

    public String getMessageTitle() {
        return getMessageParam(KEY_MESSAGE_TITLE);
    }

    public String getRedirectUrl() {
        return getMessageParam(KEY_MESSAGE_LINK);
    }

    public String getMessageOperation() {
        return getMessageParam(KEY_MESSAGE_OPERATION);
    }

    public String getMessageSource() {
        return getMessageParam(KEY_MESSAGE_SOURCE);
    }

    public boolean getShouldUseExoPlayer() {
        return shouldUseExoPlayer;
    }

    public boolean getUseTileMargin() {
        return tilesMarginEnabled;
    }

    /**
     * Returns null when stations were never parsed or when the key is absent.
     */
    public StationModel getStation(String key) {
        StationModel station;
        if (stations != null) {
            station = stations.get(key);
        } else {
            station = null;
        }
        return station;
    }

    public String getTwitterShareText() {
        String stationKey = SollavoDataStore
                .getInstance()
                .getCurrentStationId();
        boolean isFullSollavo = AppConfigDataStore.getInstance().isFullSollavoRadioApp();
        // For example, with current station id "s1" the lookup uses "s1", but in full-app mode it
        // uses GLOBAL_PAGES_KEY regardless of the current station.
        stationKey = isFullSollavo ? GLOBAL_PAGES_KEY : stationKey;
        StationModel stationModel = getStation(stationKey);
        // The result is an empty string, not null, when no station entry matches.
        String shareText = "";

        if (stationModel != null) {
            shareText = stationModel.getTwitterShareText();
        }

        return shareText;
    }

    public boolean isRemindersEnabled() {
        Log.d("BJ", "isRemindersEnabled");
        // True when the current station's pages contain a REMINDERS page; a missing station or
        // pages model gives false.
        return getPageModel(PageModel.Type.REMINDERS) != null;
    }

    public String getOnDemandshareText() {
        String stationKey = SollavoDataStore
                .getInstance()
                .getCurrentStationId();
        boolean isFullSollavo = AppConfigDataStore.getInstance().isFullSollavoRadioApp();
        stationKey = isFullSollavo ? GLOBAL_PAGES_KEY : stationKey;
        StationModel stationModel = getStation(stationKey);
        String shareText = "";

        if (stationModel != null) {
            shareText = stationModel.getOnDemandShareText();
        }

        return shareText;
    }

    public boolean isFavoriteShowsEnabled() {
        PagesModel pagesModel = getPagesModel();
        // The "shows" param is cast to Boolean, so it must be a Boolean or null. A null param, a
        // missing pages model or a missing station all count as disabled.
        Boolean enabled = pagesModel != null
                ? (Boolean) pagesModel.getParam(PageModel.Type.FAVORITES, "shows") : null;
        return enabled != null && enabled;
    }

    public boolean isFavoriteSongsEnabled() {
        PagesModel pagesModel = getPagesModel();
        Boolean enabled = pagesModel != null
                ? (Boolean) pagesModel.getParam(PageModel.Type.FAVORITES, "songs") : null;
        return enabled != null && enabled;
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    public boolean isNotificationFull() {
        return isNotificationFull;
    }

    // # Delegation methods ###################################################################################################

    /**
     * @return pages list for current station
     */
    public PagesModel getPagesModel() {
        String stationKey = SollavoDataStore
                .getInstance()
                .getCurrentStationId();
        boolean isFullSollavo = AppConfigDataStore.getInstance().isFullSollavoRadioApp();
        stationKey = isFullSollavo ? GLOBAL_PAGES_KEY : stationKey;

        StationModel stationModel = getStation(stationKey);
        return (stationModel != null) ? stationModel.getPagesModel() : null;
    }

    /**
     * @param page page type.
     *
     * @return the page of the given type for the current station, or null.
     */
    public PageModel getPageModel(PageModel.Type page) {
        // Calls getPagesModel twice, so the current station is resolved twice per call.
        return getPagesModel() != null ? getPagesModel().getPage(page) : null;
    }

    public PageModel getPageModel(PageModel.Type type, String id) {
        return getPagesModel() != null ? getPagesModel().getPage(type, id) : null;
    }
    // # End of Delegation methods #######################################################

    public boolean isPlaylistEnabled() {
        String stationKey = SollavoDataStore
                .getInstance()
                .getCurrentStationId();
        boolean isFullSollavo = AppConfigDataStore.getInstance().isFullSollavoRadioApp();
        stationKey = isFullSollavo ? GLOBAL_PAGES_KEY : stationKey;

        StationModel stationModel = getStation(stationKey);
        // False when no station entry matches, for example when no stationInfo was parsed.
        return stationModel != null && stationModel.isPlaylistEnabled();
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the whole JSON text held in the base _json field, so it depends on
        // every key and value in that object.
        return _json.toString();
    }

    protected PageFeatureModel(Parcel in) {
        super(in);
    }
}
