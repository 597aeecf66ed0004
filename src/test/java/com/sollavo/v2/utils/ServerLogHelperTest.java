/*
 * Robolectric tests of ServerLogHelper's playback log. Two taps on the mini player's play button
 * send "log" records of both taps and of player states, each carrying stream, show and connection.
 * A station with logs off sends none. A tap made offline is sent once a network is back, still
 * with the offline connection it had. Each test opens a station's home through openHome and reads
 * back what the test server received through logs and log. The helper singleton is cleared by
 * reflection before and after each test, and its executor shut down, so no helper or pending send
 * carries over to another test.
 */
package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The playback log: the player's taps and states reach the server when the station's client
 * features ask for logs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLogHelperTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openHome, which every test calls, so tearDown destroys it without a null check.
     */
    private ActivityController<TabsBaseActivity> home;
    /**
     * Only the first test builds the service, hence tearDown's null check.
     */
    private ServiceController<PlaybackService> service;

    @Before
    public void setUp() throws Exception {
        // the helper reads the station's flag once, when it is made, as at the app's start
        dropHelper();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        home.pause().stop().destroy();
        dropHelper();
    }

    /**
     * Reaches the private static instance and its executor field by reflection. shutdownNow stops
     * its queued and running work so none of it reaches the server during the next test, and
     * nulling the instance leaves no helper behind for the next test.
     */
    private static void dropHelper() throws Exception {
        Field instance = ServerLogHelper.class.getDeclaredField("instance");
        Field handler = ServerLogHelper.class.getDeclaredField("handler");
        instance.setAccessible(true);
        handler.setAccessible(true);
        Object helper = instance.get(null);
        if (helper != null && handler.get(helper) != null) {
            ((ExecutorService) handler.get(helper)).shutdownNow();
        }
        instance.set(null, null);
    }

    /**
     * The station's home, with its features and show on air from this test's server; its mini
     * player's play button.
     */
    private View openHome(String station) throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.setCurrentStation(null);
        store.setCurrentStation(station);
        store.getClientFeatures(true);
        // The activity is built only once both the features and the show on air are in the store.
        server.await(() -> store.getClientFeatures() != null && store.getCurrentShow() != null);
        home = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        return home.get().findViewById(R.id.mini_player_play);
    }

    /**
     * Returns the details of each received "record" event whose event is "log", in the order the
     * server received them; other record events are left out.
     */
    private List<JSONObject> logs() throws Exception {
        List<JSONObject> logs = new ArrayList<JSONObject>();
        JSONArray received = server.received("record");
        for (int i = 0; i < received.length(); i++) {
            if ("log".equals(received.getJSONObject(i).getString("event"))) {
                logs.add(received.getJSONObject(i).getJSONObject("details"));
            }
        }
        return logs;
    }

    /**
     * Returns the first log whose key has this value. optString gives an empty string for a
     * missing key, so such a log matches no non-empty value. Returns null when none matches, which
     * is what the await calls poll on.
     */
    private JSONObject log(String key, String value) throws Exception {
        for (JSONObject log : logs()) {
            if (value.equals(log.optString(key))) {
                return log;
            }
        }
        return null;
    }

    @Test
    public void playAndStopOnThePlayerAreLoggedWithStreamShowAndConnection() throws Exception {
        View play = openHome(ServerRule.STATION);
        play.performClick();
        // Robolectric records the service start without running it, so the service is built from
        // that intent and given a start command.
        service = Robolectric.buildService(PlaybackService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 0);
        server.await(() -> home.get().isPlaying());
        // Once playing, the second tap pauses.
        play.performClick();

        // Waits for the second tap's log; the loop below reads the logs of both taps.
        server.await(() -> log("player_action", "action_pause") != null);
        // the player's states too (ExoPlayer plays the live stream on a CPU other than 32-bit ARM)
        server.await(() -> log("exoplayer_state_changed", "PREPARING") != null);
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        for (String action : new String[]{"action play", "action_pause"}) {
            JSONObject log = log("player_action", action);
            // Both logs come from taps, so the owner is "manually".
            assertEquals("manually", log.getString("action_owner"));
            assertEquals(show.getStreamUrl(), log.getString("stream"));
            assertEquals(show.getName(), log.getString("show_song_name"));
            assertTrue(log.getBoolean("is_live"));
            assertTrue(log.getJSONObject("connection").getBoolean("is_connected"));
        }
    }

    @Test
    public void aStationWithLogsOffSendsNone() throws Exception {
        openHome(ServerRule.SECOND_STATION).performClick();
        // A fixed wait, since nothing marks the end of logs that never come; any log sent in that
        // time fails the count.
        Thread.sleep(2000);
        assertEquals(0, logs().size());
    }

    @Test
    public void aLogMadeOfflineIsSentOnceTheConnectionIsBack() throws Exception {
        View play = openHome(ServerRule.STATION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the connection later; a null active network is offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        play.performClick();
        Thread.sleep(2000);
        // While offline the tap's log is held, not sent.
        assertEquals(0, logs().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Exactly one log is expected: the single tap, sent after the network returns.
        server.await(() -> logs().size() == 1);
        // as the connection was when the user tapped
        JSONObject connection = logs().get(0).getJSONObject("connection");
        assertFalse(connection.getBoolean("is_connected"));
        assertEquals("NONE", connection.getString("connection_type"));
    }
}
