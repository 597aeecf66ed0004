/*
 * Runs the app's launch path (splash, home tabs, news feed) and reads back the events Mixpanel
 * queued in its own SQLite database named "mixpanel". The first test resets the MixpanelAnalytics
 * singleton, the current station and the client state so that the launch starts afresh. It then
 * taps play, the news tile and a video post, and checks the queued events' station, user and type
 * properties. The second test removes the client model and calls tracking methods with null
 * arguments; it passes if none of them throws.
 */
package com.sollavo.core.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.activities.NewsFeedActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mixpanel, with the token of the station's client features: what the user does is queued in
 * Mixpanel's own database (its sending to Mixpanel needs a network).
 */
@RunWith(RobolectricTestRunner.class)
public class MixpanelAnalyticsTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each queued event's properties, by the event's name.
     */
    private Map<String, JSONObject> queued() throws Exception {
        Map<String, JSONObject> events = new HashMap<String, JSONObject>();
        File file = app.getDatabasePath("mixpanel");
        // Before any event is queued there is no database file, so an empty map is returned.
        if (file.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT data FROM events", null)) {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    // Events with the same name overwrite each other, so only the last of each is
                    // kept.
                    events.put(event.getString("event"), event.getJSONObject("properties"));
                }
            }
            db.close();
        }
        return events;
    }

    @Test
    public void theLaunchAndTheUsersTapsAreQueuedWithTheStation() throws Exception {
        // the client is made once, with the features of the first launch
        Field instance = MixpanelAnalytics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the private static instance, so the next getInstance builds a client from the
        // current features.
        instance.set(null, null);
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.setCurrentStation(null);
        // Setting null first makes setting STATION a change, so its data is loaded afresh.
        store.setCurrentStation(ServerRule.STATION);
        // INITIAL makes the splash screen run its start-up work again.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen starts the home tabs once its data is ready; that intent is used to
        // build TabsBaseActivity.
        server.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        // The current show and songs must be loaded so the play tap and the later video event have
        // a live show and a current song.
        server.await(() -> store.getCurrentShow() != null && store.getPlayingSongs() != null);
        home.get().findViewById(R.id.mini_player_play).performClick();
        // the news page's tile
        RecyclerView tiles = (RecyclerView) home.get().findViewById(R.id.home_list);
        // Only the tiles the RecyclerView has laid out are searched; any tile whose text includes
        // "Coast news" is clicked.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            tiles.getChildAt(i).findViewsWithText(found, "Coast news", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                tiles.getChildAt(i).performClick();
            }
        }
        // The tile's click started the news feed; its intent builds NewsFeedActivity.
        ActivityController<NewsFeedActivity> news = Robolectric.buildActivity(NewsFeedActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        server.await(() -> store.getPosts(PostsModel.Type.NEWSFEED, "news", false) != null);
        List<PostModel> posts = store.getPosts(PostsModel.Type.NEWSFEED, "news", false).getPosts();
        int video = 0;
        // Index of the first video post; the feed must contain one, or the loop runs past the end
        // of the list.
        while (posts.get(video).getType() != PostModel.Type.VIDEO) {
            video++;
        }
        news.get().onFeedItemClick(posts.get(video), video);
        news.pause().stop().destroy();
        home.pause().stop().destroy();

        // Waits until "Posts closed" is in the database before the other events are read.
        server.await(() -> queued().containsKey("Posts closed"));
        Map<String, JSONObject> events = queued();
        String clientId = store.getClientModel(false).getClientId();
        for (String event : new String[]{"Launching Application", "Play button clicked", "Switched to activity"}) {
            JSONObject properties = events.get(event);
            assertEquals(event, ServerRule.STATION, properties.getString("stationId"));
            assertEquals("North Coast FM", properties.getString("stationName"));
            // the user: the stored id, and the client's id
            assertEquals(PreferenceSettings.getInstance().getMixPanelIdentify(), properties.getString("distinct_id"));
            assertEquals(clientId, properties.getString("userID"));
        }
        // The play tap was made during the live show, so isLive is true.
        assertTrue(events.get("Play button clicked").getBoolean("isLive"));
        assertEquals("NEWSFEED", events.get("Posts opened").getString("type"));
        assertEquals("VIDEO", events.get("Post opened").getString("type"));
        // The position reported is the post's index in the feed.
        assertEquals(video, events.get("Post opened").getInt("position"));
        assertEquals(store.getPlayingSongs().getCurrentSong().getTitle(),
                events.get("Video button clicked").getString("playlistSongName"));
    }

    @Test
    public void tapsBeforeTheClientIsKnownDoNotCrash() {
        // the server has not registered this installation yet: no client model
        ReflectionHelpers.<Map<String, ?>>getField(SollavoDataStore.getInstance(), "models")
                .remove(SollavoDataStore.CLIENT_NOTIFICATION);
        MixpanelAnalytics analytics = MixpanelAnalytics.getInstance(app);
        // Each of these calls gets a null argument or no client; the test only checks that nothing
        // throws.
        analytics.trackOnStopButtonClick(null, true);
        analytics.trackOnTabSwitched("activity");
        analytics.trackOnVideoButtonClick(null);
    }
}
