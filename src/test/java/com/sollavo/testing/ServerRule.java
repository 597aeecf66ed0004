package com.sollavo.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.MixpanelAnalytics;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.utils.WakeLocker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.AppServer;

/**
 * Starts the server replacement (stubs/server) on a free loopback port for each test, points the
 * app's server_url setting at it, and stops it after the test.
 */
public class ServerRule extends ExternalResource {
    /** The applet's own station (res/values/applet.xml) and the second station of data.json. */
    public static final String STATION = "6509829855";
    public static final String SECOND_STATION = "7301442186";

    private AppServer server;

    /** The app's singletons, made anew after each test: the JVM keeps them from test to test. */
    private static final Class<?>[] SINGLETONS = {SollavoDataStore.class, PlaybackDataStore.class,
            AppConfigDataStore.class, PreferenceSettings.class, LocaleUtils.class, ConnectionListener.class,
            SpeechToTextUtil.class, MixpanelAnalytics.class, ServerLogHelper.class, RemindersManager.class,
            RemindersListener.class, ShowsDownloadManager.class, AlarmWakeUpManager.class, WakeLocker.class};

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = AppServer.start(0);
        // Runs after the last test's singletons were cleared, so this sets the URL on a fresh
        // settings instance.
        PreferenceSettings.getInstance().setServerUrl(server.getBaseUrl());
    }

    @Override
    protected void after() {
        // The server stops first so nothing left running can answer while the app's state is
        // reset.
        stop();
        // Each class must hold its singleton in a static field named "instance".
        for (Class<?> singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // The client is shared through INSTANCE: its state, listeners and awaited set would
        // otherwise carry an earlier test's screens into the next test.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        ReflectionHelpers.<List<?>>getField(SollavoClient.INSTANCE, "listeners").clear();
        ReflectionHelpers.<Set<?>>getField(SollavoClient.INSTANCE, "awaited").clear();
    }

    public void stop() {
        server.stop();
    }

    /**
     * The server's data (data.json) as it answers from it; a test may change it.
     */
    public JSONObject data() {
        return server.getData();
    }

    /**
     * Points the station's live stream at the server's endless one (GET /live/), as a station's
     * stream server sends it: the service's own streamer plays the 5 s file out at once.
     */
    public void endlessLiveStream(String station) throws Exception {
        // Every station needs a liveStream object, as it is read before the id is checked.
        JSONArray stations = data().getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            JSONObject live = stations.getJSONObject(i).getJSONObject("liveStream");
            if (stations.getJSONObject(i).getString("id").equals(station)) {
                // Every "/audio/" in the URL becomes "/live/", e.g. ".../audio/show.mp3" to
                // ".../live/show.mp3"; other stations keep theirs.
                live.put("streamUrl", live.getString("streamUrl").replace("/audio/", "/live/"));
            }
        }
    }

    /**
     * Runs the main looper until the condition holds (the app's callbacks come on it).
     */
    public void await(Callable<Boolean> condition) throws Exception {
        // idle() runs only what is due now and never moves the looper's clock, so delayed tasks
        // stay queued; 10 s of real time at most.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * Runs the main looper until the home's first asks are answered: the client features, the show
     * on air, and the song on air that the home asks for with its show (a song that came while a
     * screen opened would show in place of the show).
     */
    public void awaitShowAndSongOnAir() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // The store's private maps are read directly: the song counts as answered once it is in
        // models and no new ask for it is pending.
        Map<String, ?> models = ReflectionHelpers.getField(store, "models");
        Set<String> pending = ReflectionHelpers.getField(store, "pending");
        await(() -> {
            // Holding the store's monitor keeps the store's synchronized methods from changing the
            // two sets between the checks.
            synchronized (store) {
                return store.getClientFeatures() != null && store.getCurrentShow() != null
                        && models.containsKey(SollavoDataStore.PLAYING_SONGS_NOTIFICATION)
                        && !pending.contains(SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
            }
        });
    }

    /**
     * What the server kept of the given kind (play, end, record, push, upload, client).
     */
    public JSONArray received(String kind) throws Exception {
        // The base URL ends in a slash, and kind goes in unencoded, so it must be a plain word.
        try (InputStream in = new URL(server.getBaseUrl() + "received?kind=" + kind).openStream()) {
            // "\\A" makes the whole body one token; an empty body makes next() throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("items");
        }
    }
}
