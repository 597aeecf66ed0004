/*
 * Wraps the Mixpanel SDK in a lazily created singleton that logs app events with the client id and
 * current station attached. The constructor creates the Mixpanel client only when client features,
 * the client model and a token are all available. Otherwise `mixPanel` stays null and every
 * tracking call does nothing. The distinct id is stored in PreferenceSettings, so the same id is
 * reused across launches. Each event helper builds a JSONObject from SollavoDataStore and sends it
 * through `mixPanelTrack`. `freeMixPanel` flushes queued events.
 */
package com.sollavo.core.utils.analytics;

import android.content.Context;
import android.util.Base64;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalytics {

    private static final String USER_ID_KEY = "userID";
    /**
     * Null unless the constructor found a token; `mixPanelTrack` and `freeMixPanel` check it
     * before using the client.
     */
    private MixpanelAPI mixPanel = null;
    /**
     * Created once by `getInstance`, so only the Context from the first call is ever used.
     */
    private static MixpanelAnalytics instance;

    private MixpanelAnalytics(Context context){
        // Features supply the token and push sender id, and the model supplies the client id used
        // for the profile and the super property, so both must be loaded.
        if(SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getClientModel(false) != null){
            String tokenId = SollavoDataStore.getInstance().getClientFeatures().getMixPanelAnalyticsId();
            if(tokenId != null){
                mixPanel = MixpanelAPI.getInstance(context, tokenId);
                // Events and the people profile are identified with the same stored id before
                // profile properties are set, so those properties attach to that id. The second
                // `getTrackingDistinctId` call reads the value stored by the first.
                mixPanel.identify(getTrackingDistinctId());
                mixPanel.getPeople().identify(getTrackingDistinctId());
                try {
                    // A JSONException while building the profile is logged, and setup continues
                    // without the profile.
                    mixPanel.getPeople().set(generateUserProfile());
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                mixPanel.getPeople().initPushHandling(SollavoDataStore.getInstance().getClientFeatures().getPushSenderId());

                JSONObject props = new JSONObject();
                try {
                    props.put(USER_ID_KEY, SollavoDataStore.getInstance().getClientModel(false).getClientId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Adds userID to every later event, but does not overwrite a userID already
                // registered as a super property.
                mixPanel.registerSuperPropertiesOnce(props);
            }
        }
    }

    /**
     * Builds the profile from the client id plus a listenedStations array holding each recent
     * station's `toString`. An empty recent list gives an empty array.
     */
    private JSONObject generateUserProfile() throws JSONException {
        JSONObject userProfile = new JSONObject();
        userProfile.put("UserId", SollavoDataStore.getInstance().getClientModel(false).getClientId());
        JSONArray stations = new JSONArray();
        List<Model> stationsList = PreferenceSettings.getInstance().readRecentList();
        for(Model station : stationsList) {
            stations.put(station.toString());
        }
        userProfile.put("listenedStations", stations);
        return userProfile;
    }

    /**
     * If the first call happens before the data store is loaded, the instance is kept without a
     * Mixpanel client and is never rebuilt.
     */
    public static MixpanelAnalytics getInstance(Context context){
        if(instance == null){
            instance = new MixpanelAnalytics(context);
        }

        return instance;
    }

    public void freeMixPanel(){
        if(mixPanel != null){
            // Sends events queued by the SDK instead of waiting for its own send cycle.
            mixPanel.flush();
        }
    }

    /**
     * Generates an id and stores it only when none is stored, so later launches reuse the first
     * id.
     */
    private String getTrackingDistinctId(){
        String ret = PreferenceSettings.getInstance().getMixPanelIdentify();
        if(ret == null){
            ret = generateDistinctId();
            PreferenceSettings.getInstance().setMixPanelIdentify(ret);
        }

        return ret;
    }

    /**
     * 32 random bytes Base64-encoded with no padding and no line breaks give a 43-character id
     * (256 bits / 6 bits per char, rounded up).
     */
    private String generateDistinctId(){
        Random rand = new Random();
        byte bytes[] = new byte[32];
        rand.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public void mixPanelTrack(String eventName){
        mixPanelTrack(eventName, null);
    }

    public void mixPanelTrack(String eventName, JSONObject data){
        if(mixPanel != null){
            // A null data object sends the event with no custom properties.
            if(data == null){
                mixPanel.track(eventName);
            }else{
                mixPanel.track(eventName, data);
            }
        }
    }

    public void trackApplicationLaunch(){
        // The launch event is sent only when the client model exists.
        if (SollavoDataStore.getInstance().getClientModel(false) != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("userID", SollavoDataStore.getInstance().getClientModel(false).getClientId());
                json.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
                json.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixPanelTrack("Launching Application", json);
        }
    }

    public void trackOnPlayButtonClick(PlayingSongsModel nowPlaying, boolean isLive){
        JSONObject json = new JSONObject();
        try {
            // With no client model the JSON stays empty, but the event is still sent below.
            if (SollavoDataStore.getInstance().getClientModel(false) != null) {
                json.put("userID", SollavoDataStore.getInstance().getClientModel(false).getClientId());

                json.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
                json.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
                if (nowPlaying != null) {
                    SongModel currentSong = nowPlaying.getCurrentSong();
                    if (currentSong != null) {
                        json.put("currentSongName", currentSong.getTitle());
                        json.put("currentSongArtist", currentSong.getArtist());
                    }
                }
                // isLive is recorded even when no current song is known.
                json.put("isLive", isLive);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        mixPanelTrack("Play button clicked", json);
    }

    /**
     * Like the play handler, a missing client model sends the event without properties.
     */
    public void trackOnStopButtonClick(PlayingSongsModel nowPlaying, boolean isLive){
        JSONObject json = new JSONObject();
        try {
            json.put("userID", SollavoDataStore.getInstance().getClientModel(false).getClientId());

            json.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            json.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
            if (nowPlaying != null){
                SongModel currentSong = nowPlaying.getCurrentSong();
                if(currentSong != null) {
                    json.put("currentSongName", currentSong.getTitle());
                    json.put("currentSongArtist", currentSong.getArtist());
                }
            }
            json.put("isLive", isLive);
        } catch(Exception e) {
            e.printStackTrace();
        }
        mixPanelTrack("Stop/Pause button clicked", json);
    }

    public void trackOnTabSwitched(String tabName){
        JSONObject json = new JSONObject();
        try {
            // A null client model throws here, and the catch leaves the JSON empty. The tab event
            // is still sent.
            json.put("userID", SollavoDataStore.getInstance().getClientModel(false).getClientId());
            json.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            json.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The tab name becomes part of the event name, e.g. "Switched to Settings", so each tab is
        // its own event.
        mixPanelTrack("Switched to " + tabName, json);
    }

    public void trackOnVideoButtonClick(SongModel lastPlayedSong){
        JSONObject params = new JSONObject();
        try {
            params.put(USER_ID_KEY, SollavoDataStore.getInstance().getClientModel(false).getClientId());
            params.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            params.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
            if(lastPlayedSong != null){
                params.put("playlistSongName", lastPlayedSong.getTitle());
                // The song id comes from `getLikeID`, and the video link from `getVideoID`.
                params.put("playlistSongId", lastPlayedSong.getLikeID());
                params.put("playlistSongVideoLink", lastPlayedSong.getVideoID());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mixPanelTrack("Video button clicked", params);
    }
}
