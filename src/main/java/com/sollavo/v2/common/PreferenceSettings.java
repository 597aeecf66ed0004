/*
 * Keeps the app's settings in the SharedPreferences file "settings", fetched from the application
 * context on every call, behind a lazily created singleton. Values for one show are keyed by a
 * prefix plus the show's stream URL. Lists of stations, posts and alarm days are stored as JSON
 * array text and read back into a new list each time. Writes use apply, so they reach memory at
 * once and disk later. The two read-modify-write list updates are synchronized on the single
 * instance, so concurrent callers do not lose an entry.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and what it remembers, in its SharedPreferences: the server's address,
 * recent and favourite stations, positions reached in shows, the last played show, recently played
 * posts, the playback speed, flags, and the times of prerolls, reminder checks and the wake-up
 * alarm. Models are stored as their JSON text.
 */
public class PreferenceSettings {
    /**
     * Keys ending in "_" are prefixes: the stream URL is appended to them, giving one entry per
     * show, such as "showPosition_" plus the URL.
     */
    private static final String SERVER_URL = "server_url";
    private static final String RECENT_STATIONS = "recentStations";
    private static final String FAVORITE_STATIONS = "favoriteStations";
    private static final String SUCCESS_LOAD_TAB_ACTIVITY = "successLoadTabActivity";
    private static final String SWITCH_BY_SHOWS = "switchByShows";
    private static final String LAST_PLAYED_SHOW = "lastPlayedShow";
    private static final String SHOW_POSITION = "showPosition_";
    private static final String SHOW_DURATION = "showDuration_";
    private static final String SHOW_FINISHED = "showFinished_";
    private static final String SHOW_BITMAP = "showBitmap_";
    private static final String OPENED_FROM_NOTIFICATION = "openedFromNotification";
    private static final String DOWNLOAD_VIA_WIFI = "downloadViaWifi";
    private static final String PREVIOUS_PREROLL_TIME = "previousPrerollTime";
    private static final String SPEED_POSITION = "speedPosition";
    private static final String RECENT_POSTS = "recentPosts";
    private static final String LAST_SELECTED_SOURCES = "lastSelectedSources";
    private static final String ALARM_EXISTS = "alarmExists";
    private static final String REPEAT_ALARM_DAYS = "repeatAlarmDays";
    private static final String ALARM_MINUTES = "alarmMinutes";
    private static final String SCHEDULER_TIME = "schedulerTime";
    private static final String MIXPANEL_IDENTIFY = "mixPanelIdentify";
    // index of "normal" in R.array.speed_list
    private static final int NORMAL_SPEED_POSITION = 3;

    private static PreferenceSettings instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    /**
     * The preferences are not kept in a field; the platform returns one object per file name, so
     * every call reaches the same data.
     */
    private SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The app's server: the preference, else the string resource server_url.
     */
    public String getServerUrl() {
        // A value saved with setServerUrl wins; without one, the bundled resource is used.
        return prefs().getString(SERVER_URL, SollavoApplication.getAppContext().getString(R.string.server_url));
    }

    public void setServerUrl(String url) {
        prefs().edit().putString(SERVER_URL, url).apply();
    }

    // # Stations ###########################################################################

    public List<Model> readRecentList() {
        return readStations(RECENT_STATIONS);
    }

    /**
     * Puts the station first in the recent list (once).
     */
    public void writeRecentList(ListStationModel station) {
        writeFirst(RECENT_STATIONS, station);
    }

    /**
     * Puts the station first in the favourite stations (once).
     */
    public void writeFavoriteStation(ListStationModel station) {
        writeFirst(FAVORITE_STATIONS, station);
    }

    /**
     * Reads the list, drops an equal entry as the model's equals decides, inserts the station at
     * index 0 and rewrites the whole array. Writing B to [A, B, C] gives [B, A, C], and writing D
     * gives [D, A, B, C].
     */
    private synchronized void writeFirst(String key, ListStationModel station) {
        List<Model> stations = readStations(key);
        stations.remove(station);
        stations.add(0, station);
        JSONArray array = new JSONArray();
        for (Model model : stations) {
            // The cast holds because readStations builds only ListStationModel entries, and the
            // added station is one too.
            array.put(stationJSON((ListStationModel) model));
        }
        prefs().edit().putString(key, array.toString()).apply();
    }

    public List<Model> getStationsFromFavorites() {
        return readStations(FAVORITE_STATIONS);
    }

    public void writeStation(String key, ListStationModel station) {
        // Stores one station object, not an array, under a key the caller chooses.
        prefs().edit().putString(key, stationJSON(station).toString()).apply();
    }

    private List<Model> readStations(String key) {
        List<Model> stations = new ArrayList<Model>();
        try {
            // A missing key reads as "[]" and gives an empty list. On a parse error, the stations
            // read before the bad entry are still returned.
            JSONArray array = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                stations.add(new ListStationModel(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad stations " + key, e);
        }
        return stations;
    }

    // a station made from its id, name, description and logo has no JSON of its own
    private static JSONObject stationJSON(ListStationModel station) {
        // The station's own JSON is reused when it has one, so all its fields survive the round
        // trip. Otherwise a minimal object of type "station" is built from its getters.
        if (station.getJSONObject() != null) {
            return station.getJSONObject();
        }
        try {
            return new JSONObject().put(ListStationModel.TYPE, "station")
                    .put(ListStationModel.ID, station.getStationID())
                    .put(ListStationModel.NAME, station.getName())
                    .put(ListStationModel.DESCRIPTION, station.getDescription())
                    .put(ListStationModel.STATION_ICON_URL, station.getStationLogo());
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so the write fails instead of storing a
            // partial object.
            throw new IllegalArgumentException(e);
        }
    }

    // # Shows and posts ####################################################################

    public int getShowPosition(String streamUrl) {
        // Returns 0 when no position was saved for this URL; the duration getter below works the
        // same way.
        return prefs().getInt(SHOW_POSITION + streamUrl, 0);
    }

    public int getShowDuration(String streamUrl) {
        return prefs().getInt(SHOW_DURATION + streamUrl, 0);
    }

    public boolean isShowFinished(String streamUrl) {
        return prefs().getBoolean(SHOW_FINISHED + streamUrl, false);
    }

    public void saveShowPosition(String streamUrl, int position, int duration) {
        // Position and duration go into one edit, so they are written together. removeShowPosition
        // drops both but leaves the finished flag.
        prefs().edit().putInt(SHOW_POSITION + streamUrl, position).putInt(SHOW_DURATION + streamUrl, duration).apply();
    }

    public void removeShowPosition(String streamUrl) {
        prefs().edit().remove(SHOW_POSITION + streamUrl).remove(SHOW_DURATION + streamUrl).apply();
    }

    public void setShowFinished(String streamUrl, boolean finished) {
        prefs().edit().putBoolean(SHOW_FINISHED + streamUrl, finished).apply();
    }

    /**
     * @return the last played show of an on-demand-only app, or null
     */
    public PodcastOnlyModel getLastPlayedShow() {
        String json = prefs().getString(LAST_PLAYED_SHOW, null);
        try {
            // Null both when nothing was saved and when the saved text is not valid JSON.
            return json != null ? new PodcastOnlyModel(new JSONObject(json)) : null;
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad last played show", e);
            return null;
        }
    }

    public void saveShow(PodcastOnlyModel show) {
        prefs().edit().putString(LAST_PLAYED_SHOW, show.getJSONObject().toString()).apply();
    }

    /**
     * The artwork kept for a show by its stream URL, or null; remove forgets it.
     */
    public Bitmap readShowBitmap(String streamUrl, boolean remove) {
        String data = prefs().getString(SHOW_BITMAP + streamUrl, null);
        // The entry is removed before decoding, but the data already read is still returned, so
        // remove makes the value read-once.
        if (remove) {
            prefs().edit().remove(SHOW_BITMAP + streamUrl).apply();
        }
        if (data == null) {
            return null;
        }
        // The text is Base64 of the PNG bytes written by writeShowBitmap; BitmapFactory returns
        // null when the bytes are not an image.
        byte[] png = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public void writeShowBitmap(String streamUrl, Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect. Base64.DEFAULT adds line breaks,
        // which the DEFAULT decode above accepts.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        prefs().edit().putString(SHOW_BITMAP + streamUrl, Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).apply();
    }

    /**
     * The posts played lately, the latest first; a new list on each call.
     */
    public List<PostModel> getRecentPosts() {
        List<PostModel> posts = new ArrayList<PostModel>();
        try {
            JSONArray array = new JSONArray(prefs().getString(RECENT_POSTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                posts.add(new PostModel(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad recent posts", e);
        }
        return posts;
    }

    public synchronized void writePostToRecentList(PostModel post) {
        // The same move-to-front as writeFirst: the post is removed where equals finds it and put
        // at index 0, so replaying a post moves it up instead of adding a copy.
        List<PostModel> posts = getRecentPosts();
        posts.remove(post);
        posts.add(0, post);
        JSONArray array = new JSONArray();
        for (PostModel recent : posts) {
            array.put(recent.getJSONObject());
        }
        prefs().edit().putString(RECENT_POSTS, array.toString()).apply();
    }

    public void setLastSelectedSources(String source) {
        prefs().edit().putString(LAST_SELECTED_SOURCES, source).apply();
    }

    public boolean getSwitchByShows() {
        return prefs().getBoolean(SWITCH_BY_SHOWS, false);
    }

    public void setSwitchByShows(boolean byShows) {
        prefs().edit().putBoolean(SWITCH_BY_SHOWS, byShows).apply();
    }

    public int getSpeedPosition() {
        // Without a saved value, and after clearSpeedPosition, the normal speed index is returned.
        return prefs().getInt(SPEED_POSITION, NORMAL_SPEED_POSITION);
    }

    public void setSpeedPosition(int position) {
        prefs().edit().putInt(SPEED_POSITION, position).apply();
    }

    public void clearSpeedPosition() {
        prefs().edit().remove(SPEED_POSITION).apply();
    }

    public long getPreviousPrerollTime() {
        // Returns 0 when no preroll time has been saved.
        return prefs().getLong(PREVIOUS_PREROLL_TIME, 0);
    }

    public void setPreviousPrerollTime(long timeMs) {
        prefs().edit().putLong(PREVIOUS_PREROLL_TIME, timeMs).apply();
    }

    // # Flags ##############################################################################

    public boolean getSuccessLoadTabActivity() {
        return prefs().getBoolean(SUCCESS_LOAD_TAB_ACTIVITY, false);
    }

    public void setSuccessLoadTabActivity(boolean loaded) {
        prefs().edit().putBoolean(SUCCESS_LOAD_TAB_ACTIVITY, loaded).apply();
    }

    public boolean getOpenedFromNotification() {
        return prefs().getBoolean(OPENED_FROM_NOTIFICATION, false);
    }

    public void setOpenedFromNotification(boolean opened) {
        prefs().edit().putBoolean(OPENED_FROM_NOTIFICATION, opened).apply();
    }

    public boolean getDownloadViaWifi() {
        return prefs().getBoolean(DOWNLOAD_VIA_WIFI, false);
    }

    // # Reminders, wake-up alarm, analytics ################################################

    /**
     * @return when the next reminder check runs (epoch ms), 0 when none is planned
     */
    public long getSchedulerTime() {
        return prefs().getLong(SCHEDULER_TIME, 0);
    }

    public void setSchedulerTime(long epochMillis) {
        prefs().edit().putLong(SCHEDULER_TIME, epochMillis).apply();
    }

    public boolean isAlarmExists() {
        return prefs().getBoolean(ALARM_EXISTS, false);
    }

    public void setAlarmExists(boolean exists) {
        prefs().edit().putBoolean(ALARM_EXISTS, exists).apply();
    }

    /**
     * Sets the wake-up alarm (AlarmWakeUpManager arms it).
     *
     * @param repeatDays Calendar.DAY_OF_WEEK values, empty for an alarm that rings once
     */
    public void setAlarm(int hour, int minute, List<Integer> repeatDays) {
        // One edit marks the alarm as set, stores the time as minutes after midnight and stores
        // the days as a JSON array. For example, 7:30 on Monday and Wednesday stores 450 and
        // [2,4].
        prefs().edit().putBoolean(ALARM_EXISTS, true).putInt(ALARM_MINUTES, hour * 60 + minute)
                .putString(REPEAT_ALARM_DAYS, new JSONArray(repeatDays).toString()).apply();
    }

    /**
     * @return the wake-up alarm's time in minutes after midnight
     */
    public int getAlarmMinutes() {
        // The value splits back with / 60 and % 60, so 450 gives 7 and 30. Without a saved alarm
        // it is 0, which is midnight.
        return prefs().getInt(ALARM_MINUTES, 0);
    }

    /**
     * @return the week days the wake-up alarm repeats on, empty when it does not repeat
     */
    public List<Integer> getRepeatAlarmDays() {
        List<Integer> days = new ArrayList<Integer>();
        try {
            // A missing entry reads as "[]"; on a parse error, the days read before the bad entry
            // are kept.
            JSONArray array = new JSONArray(prefs().getString(REPEAT_ALARM_DAYS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                days.add(array.getInt(i));
            }
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad alarm days", e);
        }
        return days;
    }

    public String getMixPanelIdentify() {
        // Null until an id has been set.
        return prefs().getString(MIXPANEL_IDENTIFY, null);
    }

    public void setMixPanelIdentify(String distinctId) {
        prefs().edit().putString(MIXPANEL_IDENTIFY, distinctId).apply();
    }
}
