/*
 * Runs EmbeddedVideoActivity under Robolectric, after each setup has the ServerRule server stream
 * the station live without end and the store has loaded the current show and the features. One
 * test starts the real PlaybackService on the live stream, plays the YouTube player through its
 * private field, and checks that the activity sends ACTION_STOP, which takes the service back to
 * INITIAL. The other opens a URL whose video id cannot play and checks that the activity passes
 * the URL and title to WebActivity, shows a toast and finishes.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.youtube.player.YouTubePlayer;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.ServerRule;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * A YouTube video in the embedded player under the station's mini player: playing it stops the
 * stream; one that cannot play opens on the web.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedVideoTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain activity used only as the context for building the video intent; created in setUp
     * and destroyed in tearDown.
     */
    private ActivityController<Activity> from;

    @Before
    public void setUp() throws Exception {
        // An endless live stream keeps the service playing until something stops it, so a stopped
        // state can only come from the video.
        server.endlessLiveStream(ServerRule.STATION);
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.setCurrentStation(null);
        store.setCurrentStation(ServerRule.STATION);
        store.getClientFeatures(true);
        server.await(() -> store.getCurrentShow() != null && store.getClientFeatures() != null);
        from = Robolectric.buildActivity(Activity.class).create();
    }

    @After
    public void tearDown() {
        from.destroy();
    }

    private ActivityController<EmbeddedVideoActivity> open(String url) throws Exception {
        Intent intent = EmbeddedVideoActivity.getEmbeddedActivityIntent(from.get(), url, "Harbour Lights", "The Tide", false, false, false);
        ActivityController<EmbeddedVideoActivity> video = Robolectric.buildActivity(EmbeddedVideoActivity.class, intent).setup();
        server.await(() -> true);
        return video;
    }

    @Test
    public void playingTheVideoStopsTheStream() throws Exception {
        // the service's own streamer plays the live stream (it runs on ARM)
        String arch = System.setProperty("os.arch", "arm");
        // playLive only queues a service intent; the service is then built from that intent and
        // started by hand.
        PlaybackServiceHelper.playLive(app);
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        try {
            ActivityController<EmbeddedVideoActivity> video = open("https://www.youtube.com/watch?v=nc-video-1&t=42s");
            assertTrue(StartTest.visibleTexts(video.get()).contains("The Tide"));
            // The YouTube player is private, so it is read by reflection and played directly, as a
            // tap in its view would do.
            Field field = EmbeddedVideoActivity.class.getDeclaredField("mYouTubePlayer");
            field.setAccessible(true);
            // Waiting for the stream to play first means the stop intent seen afterwards can only
            // come from the video starting.
            server.await(() -> service.get().isPlaying());
            ((YouTubePlayer) field.get(video.get())).play();
            server.await(() -> shadowOf(app).peekNextStartedService() != null);
            Intent stop = shadowOf(app).getNextStartedService();
            assertEquals(PlaybackService.ACTION_STOP, stop.getAction());
            // Robolectric does not deliver started-service intents by itself, so the stop is fed
            // to the running service with start id 1.
            service.withIntent(stop).startCommand(0, 1);
            assertEquals(PlaybackService.PlaybackState.INITIAL, service.get().getPlaybackState());
            video.pause().stop().destroy();
        } finally {
            service.destroy();
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void aVideoThatCannotPlayOpensOnTheWeb() throws Exception {
        // An id with slashes in it, which the activity cannot play and sends to the browser
        // instead.
        String url = "https://www.youtube.com/watch?v=not/a/video";
        ActivityController<EmbeddedVideoActivity> video = open(url);
        Intent web = shadowOf(video.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra(WebActivity.URL_KEY));
        assertEquals("Harbour Lights", web.getStringExtra(WebActivity.TITLE_KEY));
        assertTrue(video.get().isFinishing());
        assertEquals("The video cannot be played here. Opening it in the browser…", ShadowToast.getTextOfLatestToast());
        video.pause().stop().destroy();
    }
}
