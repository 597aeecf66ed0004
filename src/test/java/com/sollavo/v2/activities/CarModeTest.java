/*
 * Tests car mode, the big-button player, against the real playback service and ServerRule's
 * server. PlaybackServiceDriver turns the app's service start and stop intents into the service's
 * lifecycle while stepping the main looper 50 ms at a time, so tests wait with playback.await
 * whenever the service must react. openHome builds the splash screen and then home, and waits
 * until the show and song on air are known. home, car and the driver are shared between the tests,
 * the helpers and the @After method: leave clears car, and close tears down car, then home, then
 * the service.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackService.PlaybackState;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.PlaybackServiceDriver;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Car mode, the big-button player, on the real playback service (as PlaybackTest drives it).
 */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * close calls home without a null check, so each test must reach openHome.
     */
    private ActivityController<TabsBaseActivity> home;
    private ActivityController<CarModeActivity> car;
    private final PlaybackServiceDriver playback = new PlaybackServiceDriver();

    @After
    public void close() {
        // A test that already left car mode has set car to null, so it is not torn down twice.
        if (car != null) {
            leave();
        }
        home.pause().stop().destroy();
        playback.destroy();
    }

    @Test
    public void fromTheDrawerCarModePlaysTheShowOnAirPausesStopsByVoiceAndStopsTheServiceWhenLeftPaused() throws Exception {
        openHome();
        ShowModel onAir = SollavoDataStore.getInstance().getCurrentShow();
        // The home menu item opens the drawer, which is then laid out so its rows exist as
        // children.
        shadowOf(home.get()).clickMenuItem(android.R.id.home);
        RecyclerView drawer = (RecyclerView) home.get().findViewById(R.id.drawer_list);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 480, 1600);
        // The eighth drawer row must be Car mode; the screen is built from the intent that its
        // click started.
        assertEquals("Car mode", ((TextView) drawer.getChildAt(7)).getText().toString());
        drawer.getChildAt(7).performClick();
        car = Robolectric.buildActivity(CarModeActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        // Before anything plays, the screen shows the show on air: its name as both titles, its
        // summary on the song line, and the play icon.
        assertEquals(onAir.getName(), text(R.id.hero_title));
        assertEquals(onAir.getName(), text(R.id.radio_show_name));
        assertEquals(onAir.getSummary(), text(R.id.radio_song_name));
        assertEquals(R.drawable.ic_player_play, icon());

        tap(R.id.car_play_stop_icon);
        // playback.await is needed here rather than server.await, because only the driver hands
        // the started intent to the service.
        playback.await(PlaybackServiceHelper::isPlaying);
        // The server keeps a record of each play request, and the first one carries the on-air
        // show's stream URL.
        assertEquals(onAir.getStreamUrl(), server.received("play").getJSONObject(0).getString("streamUrl"));
        assertEquals(R.drawable.ic_player_pause, icon());
        tap(R.id.car_play_stop_icon);
        playback.await(() -> state() == PlaybackState.PAUSED);
        assertEquals(R.drawable.ic_player_play, icon());
        tap(R.id.car_play_stop_icon);
        playback.await(PlaybackServiceHelper::isPlaying);

        say("stop");
        // The voice stop makes the app stop the service, which the driver sees as a stopped
        // service and destroys.
        playback.await(() -> playback.service() == null);
        assertEquals(PlaybackState.INITIAL, state());

        tap(R.id.car_play_stop_icon);
        playback.await(PlaybackServiceHelper::isPlaying);
        tap(R.id.car_play_stop_icon);
        playback.await(() -> state() == PlaybackState.PAUSED);
        // Closing while paused finishes the screen, and the driver then sees the service stopped.
        tap(R.id.close_car_mode);
        assertTrue(car.get().isFinishing());
        leave();
        playback.await(() -> playback.service() == null);
    }

    @Test
    public void aPodcastPlayingKeepsItsShowAndIconLiveAndClosePageByVoiceAndPlaysOnWhenLeft() throws Exception {
        openHome();
        ShowModel episode = episode();
        // Registers a 600000 ms (10 min) duration with no preparation delay for the episode's URL,
        // so the shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        PlaybackServiceHelper.play(app, episode, "podcasts");
        playback.await(PlaybackServiceHelper::isPlaying);

        car = Robolectric.buildActivity(CarModeActivity.class, new Intent(app, CarModeActivity.class)).setup();
        assertEquals(R.drawable.ic_player_pause, icon());
        // A one-element array lets the anonymous listener set a flag that the lambda passed to
        // await can read.
        final boolean[] songOnAir = {false};
        SollavoDataStore.getInstance().registerListener(new DataStore.ModelsListener() {
            public void onModelFetched(String name, Object model) {
                songOnAir[0] = true;
            }

            public void onModelFetchFailed(String name, Throwable t) {
            }
        }, PlayerBaseActivity.PLAYING_SONGS_NOTIFICATION);
        tap(R.id.car_play_stop_icon); // the tap asks for the song on air: the podcast stays
        // Waiting for both the pause and the song's arrival makes the following checks prove the
        // episode stays shown after the song is fetched.
        playback.await(() -> state() == PlaybackState.PAUSED && songOnAir[0]);
        assertEquals(episode.getName(), text(R.id.hero_title));
        assertEquals(episode.getSummary(), text(R.id.radio_song_name));

        // "play live" replaces the episode with the show on air as the played show.
        say("play live");
        playback.await(PlaybackServiceHelper::isPlaying);
        ShowModel onAir = SollavoDataStore.getInstance().getCurrentShow();
        assertEquals(onAir, PlaybackDataStore.getInstance().getPlayedShow());
        assertEquals(onAir.getName(), text(R.id.radio_show_name));
        say("close page");
        assertTrue(car.get().isFinishing());
        leave();
        // A single 50 ms step lets the driver act on any stop intent, so the service surviving
        // afterwards shows that leaving while playing keeps it running.
        playback.await(() -> true);
        assertNotNull(playback.service());
    }

    @Test
    public void autoplayPlaysALiveShowLiveAndAShowOnDemandWhoseLinkAnswersElseOpensItsWebLink() throws Exception {
        // with no show given, played or on air, the screen closes and plays nothing
        car = Robolectric.buildActivity(CarModeActivity.class, new Intent(app, CarModeActivity.class)
                .putExtra(CarModeActivity.AUTOPLAY, true)).setup();
        // With no show given and none played or on air, the screen finishes at once and queues a
        // service start with ACTION_STOP.
        assertTrue(car.get().isFinishing());
        leave();
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        openHome();
        ShowModel onAir = SollavoDataStore.getInstance().getCurrentShow();
        ShowModel episode = episode();
        // The copy is made through the JSON text, so changing its stream and web link leaves the
        // episode itself unchanged.
        ShowModel gone = new ShowModel(new JSONObject(episode.getJSONObject().toString())
                .put("streamUrl", PreferenceSettings.getInstance().getServerUrl() + "audio/missing.mp3")
                .put("lawStreamUrl", "https://northcoast.example/evening"));
        for (ShowModel show : new ShowModel[]{onAir, episode, gone}) {
            car = Robolectric.buildActivity(CarModeActivity.class, new Intent(app, CarModeActivity.class)
                    .putExtra(CarModeActivity.SHOW_MODEL_KEY, show).putExtra(CarModeActivity.AUTOPLAY, true)).setup();
            // server.await is used because the test reads the raw queued intent; the driver's
            // await would take service intents off the queue and start the service.
            server.await(() -> shadowOf(app).peekNextStartedService() != null || shadowOf(app).peekNextStartedActivity() != null);
            if (show == gone) {
                // A stream that does not answer makes the screen open the show's web link in
                // WebActivity instead of playing.
                assertEquals("https://northcoast.example/evening",
                        shadowOf(app).getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));
            } else {
                Intent play = shadowOf(app).getNextStartedService();
                assertEquals(show.getStreamUrl(), play.getStringExtra(PlaybackService.STREAM_URL_KEY));
                // Only the live show asks for a continuous notification; the episode's intent must
                // carry false.
                assertEquals(show == onAir, play.getBooleanExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false));
                assertEquals(show, PlaybackDataStore.getInstance().getPlayedShow());
            }
            leave();
        }
    }

    private void openHome() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen routes to home only after its loading, so the test waits for the
        // started intent before building home from it.
        server.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        home = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        server.awaitShowAndSongOnAir();
    }

    /** A past episode that streams on demand (AAC, on MediaPlayer). */
    private ShowModel episode() throws Exception {
        // Waits until the podcasts posts are loaded, then takes the second post's show.
        server.await(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts().get(1).getShow();
    }

    /** The recogniser the voice button starts answers with the phrase. */
    private void say(String phrase) {
        tap(R.id.voice_recognition_button);
        // The voice button must start a recognition activity for a result; the test answers that
        // request with RESULT_OK and the phrase as the only entry in EXTRA_RESULTS.
        ShadowActivity.IntentForResult asked = shadowOf(car.get()).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        shadowOf(car.get()).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase))));
    }

    private void leave() {
        car.pause().stop().destroy();
        // Clearing car tells close that the screen is already gone.
        car = null;
    }

    private void tap(int id) {
        car.get().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) car.get().findViewById(id)).getText().toString();
    }

    private int icon() {
        // Compares icons by the resource id the drawable was created from.
        return shadowOf(((ImageView) car.get().findViewById(R.id.car_play_stop_icon)).getDrawable()).getCreatedFromResId();
    }

    private PlaybackState state() {
        // Reads the state through the service's static instance, not through the driver's
        // controller.
        return PlaybackService.getInstance().getPlaybackState();
    }
}
