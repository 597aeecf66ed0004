/*
 * Runs ExpandedPlayerActivity under Robolectric against the ServerRule server, usually after
 * startApp has taken a fresh station from the splash screen to the tabbed home. Most tests never
 * run the playback service: they read the service intents the player starts and report back a
 * state by broadcasting MESSAGE_PLAYBACK_STATE_CHANGED, then idling the main looper. The tests
 * cover live play and pause with a rotation, a past episode's preroll and dead-link handling, the
 * speed, share and swipe-down controls, the player as the second station's home, and the video
 * mode that steps through the video posts.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.sollavo.core.player.PlaybackService.PREROLL_URL_KEY;
import static com.sollavo.core.player.PlaybackService.STREAM_URL_KEY;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackService.PlaybackState;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The full player: live, a past show after the server's preroll, as the home, as the video player.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandedPlayerTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service, keeping the speed the player hands it. */
    public static class SpeedService extends PlaybackService {
        /**
         * Static so the test can read the last speed passed on, without holding the instance the
         * player reaches.
         */
        static float speed;

        @Override
        public void setPlayerSpeed(float speed, float pitch) {
            SpeedService.speed = speed;
            super.setPlayerSpeed(speed, pitch);
        }
    }

    /** The app started afresh on the station, up to its home. */
    private ActivityController<TabsBaseActivity> startApp(String station) throws Exception {
        // Resets the store the same way the download tests do, so the splash screen starts from a
        // station change and an empty played show.
        SollavoDataStore.getInstance().setCurrentStation(null);
        SollavoDataStore.getInstance().setCurrentStation(station);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        // The splash screen is run only until it starts its next activity; that intent is then
        // used to build the home, and the splash is closed.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        server.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        close(splash);
        return Robolectric.buildActivity(TabsBaseActivity.class, home).setup();
    }

    /** A past episode (the first one's stream is the live stream's: the player would take it as live). */
    private ShowModel podcastShow() throws Exception {
        // The podcast posts are fetched once startApp has run, so the wait covers that fetch;
        // index 1 is taken for the reason given above.
        server.await(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts().get(1).getShow();
    }

    /** The player opened on a show as the recent shows open it. */
    private ActivityController<ExpandedPlayerActivity> open(ShowModel show, boolean autoplay) {
        // Adds continuousPlay on top of the extras the download tests use.
        return player(new Intent(app, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show).putExtra(ExpandedPlayerActivity.AUTOPLAY, autoplay)
                .putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false).putExtra("continuousPlay", true)
                .putExtra("source", "podcasts"));
    }

    private static ActivityController<ExpandedPlayerActivity> player(Intent intent) {
        return Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
    }

    /**
     * Closes in the order given, so callers pass the player before the home it was opened from.
     */
    private static void close(ActivityController<?>... controllers) {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Peeks first so that the wait does not use up the intent, then takes it from the queue.
     */
    private Intent awaitServiceIntent() throws Exception {
        server.await(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Idling right after the broadcast lets receivers on the main looper update the player before
     * the next assertion.
     */
    private void broadcast(PlaybackState state) {
        app.sendBroadcast(new Intent(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED)
                .putExtra(PlaybackService.PLAYBACK_STATE_KEY, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fromTheMiniPlayerTheFullPlayerShowsAndPlaysTheLiveShow() throws Exception {
        ActivityController<TabsBaseActivity> home = startApp(ServerRule.STATION);
        server.awaitShowAndSongOnAir();
        ShowModel live = SollavoDataStore.getInstance().getCurrentShow();
        // The click only records the started activity; the player is built from that intent.
        home.get().getMiniPlayerView().performClick();
        ActivityController<ExpandedPlayerActivity> controller = player(shadowOf(home.get()).getNextStartedActivity());
        ExpandedPlayerActivity player = controller.get();
        assertTrue(StartTest.visibleTexts(player).contains(live.getName()));
        assertEquals(View.VISIBLE, player.findViewById(R.id.media_route_button).getVisibility());

        // Not playing, so the click sends ACTION_PLAY with the live stream; after the PLAYING
        // broadcast the same button sends ACTION_PAUSE.
        player.findViewById(R.id.mini_player_play).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.ACTION_PLAY, play.getAction());
        assertTrue(play.getStringExtra(STREAM_URL_KEY).endsWith("audio/live.mp3"));
        broadcast(PlaybackState.PLAYING);
        player.findViewById(R.id.mini_player_play).performClick();
        assertEquals(PlaybackService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());

        Timer timer = player.heroAdTimer; // the hero/ad slot's, stopped when a rotation destroys the screen
        controller.recreate();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this proves
        // the old screen cancelled its timer on recreate.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        player = controller.get();
        // Opened from the mini player rather than as the home, so back finishes it.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        close(controller, home);
    }

    @Test
    public void aPastShowPlaysAfterTheServersPrerollAndItsImage() throws Exception {
        ActivityController<TabsBaseActivity> home = startApp(ServerRule.STATION);
        ShowModel past = podcastShow();
        ActivityController<ExpandedPlayerActivity> controller = open(past, true);
        Intent play = awaitServiceIntent();
        assertEquals(past.getStreamUrl(), play.getStringExtra(STREAM_URL_KEY));
        assertTrue(play.getStringExtra(PREROLL_URL_KEY).endsWith("audio/preroll.mp3"));
        // The play event sent to the server carries the episode's id and a preroll flag of true.
        JSONObject event = server.received("play").getJSONObject(0);
        assertEquals("nc-evening-ep1", event.getString("showID"));
        assertTrue(event.getBoolean("preroll"));
        View speed = controller.get().findViewById(R.id.speed_button);
        // While the preroll is due the speed button has zero width; after the PAUSED broadcast
        // below it becomes WRAP_CONTENT.
        assertEquals(0, speed.getLayoutParams().width);

        broadcast(PlaybackState.PLAYING);
        // The PLAYING broadcast opens the image dialog, which closes again within two seconds of
        // main looper time.
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(image.isShowing());
        broadcast(PlaybackState.PAUSED);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, speed.getLayoutParams().width);
        close(controller, home);
    }

    @Test
    public void withinThePrerollIntervalTheShowsLinkIsCheckedAndADeadOneOpensItsWebLink() throws Exception {
        ActivityController<TabsBaseActivity> home = startApp(ServerRule.STATION);
        ShowModel past = podcastShow();
        // A preroll stamped just now is still inside the interval, so the play intent carries the
        // stream and no preroll URL.
        PreferenceSettings.getInstance().setPreviousPrerollTime(System.currentTimeMillis());
        ActivityController<ExpandedPlayerActivity> controller = open(past, true);
        Intent play = awaitServiceIntent();
        assertEquals(past.getStreamUrl(), play.getStringExtra(STREAM_URL_KEY));
        assertNull(play.getStringExtra(PREROLL_URL_KEY));
        close(controller);

        // A copy whose stream path is changed so it no longer resolves, with lawStreamUrl as the
        // link the player opens in WebActivity instead.
        ShowModel dead = new ShowModel(new JSONObject(past.getJSONObject().toString())
                .put("streamUrl", past.getStreamUrl().replace("live", "gone")).put("lawStreamUrl", "https://example.com/show"));
        ActivityController<ExpandedPlayerActivity> deadController = open(dead, true);
        server.await(() -> shadowOf(deadController.get()).peekNextStartedActivity() != null);
        assertEquals("https://example.com/show", shadowOf(deadController.get()).getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));
        close(deadController, home);
    }

    @Test
    public void aShowsSpeedShareAndSwipeDown() throws Exception {
        ActivityController<TabsBaseActivity> home = startApp(ServerRule.STATION);
        ShowModel past = podcastShow();
        ActivityController<ExpandedPlayerActivity> controller = open(past, false);
        ExpandedPlayerActivity player = controller.get();
        // With the static instance cleared, the first speed pick below finds no service; the loop
        // then picks again once a SpeedService exists.
        ReflectionHelpers.setStaticField(PlaybackService.class, "instance", null); // no service has run
        player.findViewById(R.id.speed_button).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.speed_list)).performItemClick(null, 6, 6);
        ServiceController<SpeedService> service = Robolectric.buildService(SpeedService.class).create();
        for (int row : new int[]{6, 3}) {
            player.findViewById(R.id.speed_button).performClick();
            ListView speeds = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.speed_list);
            assertEquals("Normal", speeds.getAdapter().getItem(3));
            speeds.performItemClick(null, row, row);
            // Row 6 gives a speed of 2 and row 3, labelled Normal, gives 1; both reach the
            // service's setPlayerSpeed.
            assertEquals(row == 6 ? 2f : 1f, SpeedService.speed, 0f);
        }

        player.findViewById(R.id.share_button).performClick();
        // The share click starts a chooser whose EXTRA_INTENT holds the actual share intent, and
        // its text must contain the download URL.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(past.getDownloadURL()));

        View hero = player.findViewById(R.id.expanded_hero_container);
        long now = SystemClock.uptimeMillis();
        // a swipe up, then a touch above where it lifted, moving: the player stays
        hero.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 110, 0));
        assertFalse(player.isFinishing());
        // A press at y 100 lifted at y 500 is a 400 px swipe down, which closes the player.
        hero.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(player.isFinishing());
        close(controller, home);
        service.destroy();
    }

    @Test
    public void asTheHomeItFollowsTheLiveShowAndStays() throws Exception {
        // The second station opens the player as its home, so the first activity the home starts
        // is the player.
        ActivityController<TabsBaseActivity> home = startApp(ServerRule.SECOND_STATION);
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<ExpandedPlayerActivity> controller = player(opened);
        ExpandedPlayerActivity player = controller.get();
        assertTrue(player.isMainScreen());
        // As the home the share button is given zero width.
        assertEquals(0, player.findViewById(R.id.share_button).getLayoutParams().width);

        // Passing a new current show straight to the player's store callback stands in for the
        // live show changing.
        player.onModelFetched(SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                new ShowModel(new JSONObject().put("id", "vj-late").put("name", "Late Set")));
        assertTrue(StartTest.visibleTexts(player).contains("Late Set"));
        // As the home, back does not finish the player.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        close(controller, home);
    }

    @Test
    public void theVideoPlayerWalksTheVideoPostsAndFallsBackToTheWeb() throws Exception {
        ActivityController<TabsBaseActivity> home = startApp(ServerRule.STATION);
        server.await(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, null, false) != null);
        List<PostModel> videos = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, null, false).getPosts();
        // Video mode built from the first video post; forward and backward step to the next and
        // the previous post.
        ActivityController<ExpandedPlayerActivity> controller = player(ExpandedPlayerActivity.getVideoIntent(home.get(),
                videos.get(0).getClickURL(), videos.get(0).getTitle(), videos.get(0).getSummary(), false, false, false));
        ExpandedPlayerActivity player = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StartTest.visibleTexts(player).contains("North Coast FM")); // the video's, not the station's
        player.findViewById(R.id.mini_player_forward).performClick();
        assertTrue(StartTest.visibleTexts(player).contains(videos.get(1).getTitle()));
        player.findViewById(R.id.mini_player_backward).performClick();
        assertTrue(StartTest.visibleTexts(player).contains(videos.get(0).getSummary()));
        // Paging forward must still work after the video player is hidden and shown again.
        controller.pause().stop().restart().start().resume(); // the video player hidden and back
        player.findViewById(R.id.mini_player_forward).performClick();
        assertTrue(StartTest.visibleTexts(player).contains(videos.get(1).getTitle()));
        close(controller);

        // The same video URL with a t parameter starts playing as soon as the main looper has run.
        ActivityController<ExpandedPlayerActivity> timed = player(ExpandedPlayerActivity.getVideoIntent(home.get(),
                videos.get(0).getClickURL() + "&t=42s", null, null, false, false, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(timed.get().isPlaying());
        close(timed);

        // A video id with spaces cannot play, so the player finishes and starts WebActivity
        // instead.
        ActivityController<ExpandedPlayerActivity> bad = player(ExpandedPlayerActivity.getVideoIntent(home.get(),
                "https://www.youtube.com/watch?v=no such video", null, null, false, false, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bad.get().isFinishing());
        assertEquals(WebActivity.class.getName(), shadowOf(bad.get()).getNextStartedActivity().getComponent().getClassName());
        close(bad, home);
    }
}
