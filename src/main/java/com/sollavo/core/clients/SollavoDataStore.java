/*
 * Caches server models under notification names and fetches them through ModelRequest. Each getter
 * returns the cached model at once and, when its rule calls for it, starts a request through
 * load(), which records the request and marks the name pending. The answer is cached and posted to
 * listeners through DataStore only if it belongs to the latest request for that name. Station
 * requests capture the station id when they are created, and switching station purges the station
 * entries so that later getters fetch again. All state is guarded by the instance lock.
 */
package com.sollavo.core.clients;

import android.os.Build;
import android.text.TextUtils;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's data from its server, kept for the current station. A getter gives what is kept (null
 * while it has not come) and fetches it when it is missing or asked for; each answer is kept and
 * told to the listeners of its notification name, and resend(name) asks again.
 */
public class SollavoDataStore extends DataStore {
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CLIENT_NOTIFICATION = "CLIENT_NOTIFICATION";
    public static final String STATIONS_NOTIFICATION = "STATIONS_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";
    /**
     * The feed type's name goes before it and the source after it, so each pair of feed and source
     * has its own cache entry and listeners.
     */
    public static final String POSTS_NOTIFICATION = "_POSTS_NOTIFICATION";

    private static SollavoDataStore instance;

    /**
     * Taken lazily from the app config's station on first read.
     */
    private String currentStationId;
    private ListStationModel listStationModel;
    private boolean isStationSwitching;
    private boolean useDefaultHome;
    private boolean isOurApp;
    // the last model of each notification name, its last request, and the names being fetched
    private final Map<String, Model> models = new HashMap<String, Model>();
    /**
     * The last request sent for each name; an answer is accepted only from the request stored
     * here, so answers to superseded or purged requests are discarded.
     */
    private final Map<String, ModelRequest> requests = new HashMap<String, ModelRequest>();
    /**
     * Names with a request in flight; getters check it so they do not send duplicates.
     */
    private final Set<String> pending = new HashSet<String>();

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    public synchronized String getCurrentStationId() {
        if (currentStationId == null) {
            currentStationId = AppConfigDataStore.getInstance().getStationId();
        }
        return currentStationId;
    }

    /**
     * Makes another station current: what was kept of the old one, but its client features (until
     * the new ones come), is dropped.
     */
    public synchronized void setCurrentStation(String stationId) {
        if (!TextUtils.equals(stationId, currentStationId)) {
            currentStationId = stationId;
            // Iterates over a copy of the keys because entries are removed during the loop.
            for (String name : new HashSet<String>(models.keySet())) {
                // The registration, the client features and the stations list survive a switch.
                // Every other entry loses its model, its request and its pending mark, so an
                // answer still in flight for the old station finds no matching request and is
                // dropped.
                if (!name.equals(CLIENT_FEATURES_NOTIFICATION) && !name.equals(CLIENT_NOTIFICATION)
                        && !name.equals(STATIONS_NOTIFICATION)) {
                    models.remove(name);
                    requests.remove(name);
                    pending.remove(name);
                }
            }
        }
    }

    public synchronized String getCurrentStationName() {
        StationInfo info = getCurrentStationInfo();
        // Prefers the server's station info, then the list entry set through setListStationModel,
        // and otherwise gives null.
        return info != null ? info.getName() : listStationModel != null ? listStationModel.getName() : null;
    }

    public synchronized StationInfo getCurrentStationInfo() {
        // Reading the stations may start their fetch; until they arrive no info matches and null
        // is returned.
        for (StationInfo info : getStationsInfo()) {
            if (info.getId().equals(getCurrentStationId())) {
                return info;
            }
        }
        return null;
    }

    public synchronized void setIsStationSwitching(boolean isStationSwitching) {
        this.isStationSwitching = isStationSwitching;
    }

    /**
     * Between the pick of another station and its home: a stop then is part of the switch.
     */
    public synchronized boolean isStationSwitching() {
        return isStationSwitching;
    }

    public synchronized void setListStationModel(ListStationModel listStationModel) {
        this.listStationModel = listStationModel;
    }

    public synchronized void setUseDefaultHome(boolean useDefaultHome) {
        this.useDefaultHome = useDefaultHome;
    }

    public synchronized void setIsOurApp(boolean isOurApp) {
        this.isOurApp = isOurApp;
    }

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    /**
     * The current station's client features, told as CLIENT_FEATURES_NOTIFICATION.
     */
    public synchronized ClientFeaturesModel getClientFeatures(boolean forceLoad) {
        // Reads as forceLoad, or neither kept nor pending; a forced call always sends and
        // supersedes any pending request.
        if (forceLoad || !models.containsKey(CLIENT_FEATURES_NOTIFICATION) && !pending.contains(CLIENT_FEATURES_NOTIFICATION)) {
            // Captured at creation, so a resend() of this request asks for the same station even
            // after the current one has changed.
            final String stationId = getCurrentStationId();
            load(CLIENT_FEATURES_NOTIFICATION, new ModelRequest() {
                @Override
                protected String getPath() {
                    return "stations/" + stationId + "/features";
                }

                @Override
                protected Model parseModel(JSONObject json) throws JSONException {
                    return new ClientFeaturesModel(json);
                }
            });
        }
        return (ClientFeaturesModel) models.get(CLIENT_FEATURES_NOTIFICATION);
    }

    /**
     * The page features of the station: its client features.
     */
    public PageFeatureModel getPageFeatures() {
        return getClientFeatures();
    }

    public PageFeatureModel getFeaturesModel() {
        return getClientFeatures();
    }

    /**
     * This installation as the server registered it, told as CLIENT_NOTIFICATION.
     *
     * @param fetchIfMissing false gives what is kept (maybe null) and asks nothing
     */
    public synchronized ClientModel getClientModel(boolean fetchIfMissing) {
        // Unlike the other getters, a true fetchIfMissing still sends nothing while a registration
        // is kept or pending.
        if (fetchIfMissing && !models.containsKey(CLIENT_NOTIFICATION) && !pending.contains(CLIENT_NOTIFICATION)) {
            load(CLIENT_NOTIFICATION, new ModelRequest() {
                @Override
                protected String getPath() {
                    return "clients";
                }

                @Override
                protected JSONObject getBody() throws JSONException {
                    // The body describes the device by its maker and model and gives the Android
                    // SDK level.
                    return new JSONObject().put("device", Build.MANUFACTURER + " " + Build.MODEL)
                            .put("os", Build.VERSION.SDK_INT);
                }

                @Override
                protected Model parseModel(JSONObject json) throws JSONException {
                    return new ClientModel(json);
                }
            });
        }
        return (ClientModel) models.get(CLIENT_NOTIFICATION);
    }

    /**
     * The stations the server has (never null: empty until they come), told as
     * STATIONS_NOTIFICATION.
     */
    public synchronized StationInfo[] getStationsInfo() {
        StationsModel stations = (StationsModel) models.get(STATIONS_NOTIFICATION);
        if (stations == null && !pending.contains(STATIONS_NOTIFICATION)) {
            loadStationsInfo();
        }
        // A fresh empty array is returned while nothing is kept, so callers can loop without a
        // null check.
        return stations != null ? stations.stations : new StationInfo[0];
    }

    /**
     * Always sends, superseding any pending stations request; SollavoClient calls it at each start
     * to refresh the list.
     */
    synchronized void loadStationsInfo() {
        load(STATIONS_NOTIFICATION, new ModelRequest() {
            @Override
            protected String getPath() {
                return "stations";
            }

            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new StationsModel(json);
            }
        });
    }

    /**
     * The show on air now, told as CURRENT_SHOW_NOTIFICATION; asked again once it has ended.
     */
    public synchronized ShowModel getCurrentShow() {
        ShowModel show = (ShowModel) models.get(CURRENT_SHOW_NOTIFICATION);
        // Fetched again whenever no show is kept or the kept one is not ONGOING (over or not yet
        // begun), unless a fetch is pending; meanwhile the stale show is still returned.
        if ((show == null || show.getTense() != DateHelper.Tense.ONGOING) && !pending.contains(CURRENT_SHOW_NOTIFICATION)) {
            final String stationId = getCurrentStationId();
            load(CURRENT_SHOW_NOTIFICATION, new ModelRequest() {
                @Override
                protected String getPath() {
                    return "stations/" + stationId + "/shows/current";
                }

                @Override
                protected Model parseModel(JSONObject json) throws JSONException {
                    return new ShowModel(json);
                }
            });
        }
        return show;
    }

    /**
     * What the station plays now, asked again on each call; told as PLAYING_SONGS_NOTIFICATION.
     */
    public synchronized PlayingSongsModel getPlayingSongs() {
        // There is no cache check here: every call sends unless a request is pending, and it
        // returns the previous answer until the new one comes.
        if (!pending.contains(PLAYING_SONGS_NOTIFICATION)) {
            final String stationId = getCurrentStationId();
            load(PLAYING_SONGS_NOTIFICATION, new ModelRequest() {
                @Override
                protected String getPath() {
                    return "stations/" + stationId + "/songs";
                }

                @Override
                protected Model parseModel(JSONObject json) throws JSONException {
                    return new PlayingSongsModel(json);
                }
            });
        }
        return (PlayingSongsModel) models.get(PLAYING_SONGS_NOTIFICATION);
    }

    /**
     * The station's shows, told as "SHOWS_NOTIFICATION" + source.
     */
    public synchronized ShowsModel getShows(boolean forceReload, final String source) {
        // A null source is concatenated as the text null, which gives SHOWS_NOTIFICATIONnull, the
        // name RemindersManager listens for.
        String name = SHOWS_NOTIFICATION + source;
        if (forceReload || !models.containsKey(name) && !pending.contains(name)) {
            final String stationId = getCurrentStationId();
            load(name, new ModelRequest() {
                {
                    // Instance initializer of the anonymous request: the source becomes a request
                    // parameter only when it is given.
                    if (source != null) {
                        params.put("source", source);
                    }
                }

                @Override
                protected String getPath() {
                    return "stations/" + stationId + "/shows";
                }

                @Override
                protected Model parseModel(JSONObject json) throws JSONException {
                    return new ShowsModel(json);
                }
            });
        }
        return (ShowsModel) models.get(name);
    }

    /**
     * The posts of a feed type and source, newest first, told as type + "_POSTS_NOTIFICATION" +
     * source (e.g. "NEWSFEED_POSTS_NOTIFICATIONnews").
     */
    public synchronized PostsModel getPosts(final PostsModel.Type type, final String source, boolean forceReload) {
        // A null source ends the name in null, the same way as in getShows.
        String name = type.name() + POSTS_NOTIFICATION + source;
        if (forceReload || !models.containsKey(name) && !pending.contains(name)) {
            final String stationId = getCurrentStationId();
            load(name, new ModelRequest() {
                {
                    // The type always goes with the request; the source goes only when it is not
                    // null.
                    params.put("type", type.name());
                    if (source != null) {
                        params.put("source", source);
                    }
                }

                @Override
                protected String getPath() {
                    return "stations/" + stationId + "/posts";
                }

                @Override
                protected Model parseModel(JSONObject json) throws JSONException {
                    return new PostsModel(json);
                }
            });
        }
        return (PostsModel) models.get(name);
    }

    /**
     * Asks again what was last asked under the notification name.
     */
    public synchronized void resend(String notificationName) {
        ModelRequest request = requests.get(notificationName);
        if (request != null) {
            // The same request object is stored and sent again, so an answer to either send
            // matches it and is accepted.
            load(notificationName, request);
        }
    }

    /**
     * Sends the request of a notification name; only the answer to its latest request is kept and
     * told.
     */
    private synchronized void load(final String name, ModelRequest request) {
        // Recording the request before sending makes it the one the callbacks test against; a
        // later load under the same name replaces it.
        requests.put(name, request);
        pending.add(name);
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                synchronized (SollavoDataStore.this) {
                    // An answer to a superseded or purged request is dropped without touching
                    // pending, which, if it is still set, belongs to a newer request.
                    if (requests.get(name) != request) {
                        return;
                    }
                    pending.remove(name);
                    models.put(name, model);
                }
                // Listeners are told outside the lock; DataStore posts the call to the main
                // thread.
                notifyModelFetched(name, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                synchronized (SollavoDataStore.this) {
                    if (requests.get(name) != request) {
                        return;
                    }
                    // A failure leaves the previously kept model in place, so getters still return
                    // it.
                    pending.remove(name);
                }
                notifyModelFetchFailed(name, error);
            }
        });
    }

    /**
     * The server's list of stations.
     */
    private static class StationsModel extends Model {
        /**
         * Kept in server order, one entry for each array item.
         */
        final StationInfo[] stations;

        StationsModel(JSONObject json) throws JSONException {
            super(json);
            // A missing or non-array stations field throws JSONException, which fails the whole
            // parse.
            JSONArray items = json.getJSONArray("stations");
            stations = new StationInfo[items.length()];
            for (int i = 0; i < items.length(); i++) {
                stations[i] = new StationInfo(items.getJSONObject(i));
            }
        }

        @Override
        protected String generateIdentifier() {
            return _json.toString();
        }
    }
}
