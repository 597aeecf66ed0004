/*
 * Tests voice commands by pressing a screen's voice control, checking that it asks the speech
 * recogniser with request code 100, and answering with a fixed phrase through the shadow activity.
 * say waits on ServerRule until the store holds the podcasts, so commands that search them see
 * loaded data; sayPlay expects a podcast search to open the results screen and builds it. openHome
 * resets the shared store to a chosen station and waits for its features and show on air before
 * building the home. Each test then reads the started activity, service intent or toast that the
 * phrase produced.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Voice commands as a user gives them: the screen's voice button starts the recogniser, whose
 * answer comes back as the screen's activity result.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The shared data-store singleton, which the helpers poll for loaded data.
     */
    private final SollavoDataStore store = SollavoDataStore.getInstance();

    @Test
    public void onTheHomeAPageOpensByItsCaptionAndAShowByItsName() throws Exception {
        ActivityController<TabsBaseActivity> controller = openHome(ServerRule.STATION);
        TabsBaseActivity home = controller.get();
        // The first station offers voice search, so the toolbar shows its item.
        assertTrue(home.getToolbar().getMenu().findItem(R.id.speech_recognition).isVisible());
        // A page opens by the caption the drawer shows for it.
        say(home, "open page Coast news");
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsFeedActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("news", news.getStringExtra("source"));

        // the news page finds the station's podcasts too
        ActivityController<NewsFeedActivity> newsPage = Robolectric.buildActivity(NewsFeedActivity.class, news).setup();
        // On a page screen, a play command searches the station's podcasts and opens results
        // holding only the named show.
        ActivityController<PodcastsResultActivity> results = sayPlay(newsPage.get(), "Play Morning Drive");
        List<String> texts = StartTest.visibleTexts(results.get());
        assertTrue(texts.toString(), texts.contains("Morning Drive, yesterday") && !texts.contains("Evening Talk, two days ago"));
        RecyclerView list = (RecyclerView) results.get().findViewById(R.id.podcasts_list);
        // Laying the list out creates its rows so the first one can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.getChildAt(0).performClick();
        Intent tapped = shadowOf(results.get()).getNextStartedActivity();
        ShowModel episode = tapped.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY);
        ActivityController<ExpandedPlayerActivity> player = Robolectric.buildActivity(ExpandedPlayerActivity.class, tapped).setup();
        // The full player starts playback asynchronously, so the test polls for the service
        // intent, whose stream is the episode's own.
        server.await(() -> shadowOf(player.get()).peekNextStartedService() != null);
        Intent play = shadowOf(player.get()).getNextStartedService();
        assertEquals(PlaybackService.ACTION_PLAY, play.getAction());
        assertEquals(episode.getStreamUrl(), play.getStringExtra(PlaybackService.STREAM_URL_KEY));
        player.pause().stop().destroy();
        results.pause().stop().destroy();
        newsPage.pause().stop().destroy();

        // the first results left the station's podcasts whole
        results = sayPlay(home, "play evening talk");
        assertTrue(StartTest.visibleTexts(results.get()).contains("Evening Talk, two days ago"));
        results.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void whilePlayingStopInTheFullPlayerStopsPlayback() throws Exception {
        server.endlessLiveStream(ServerRule.STATION);
        // setProperty returns the previous value, which the finally block restores so later tests
        // see the original property.
        String arch = System.setProperty("os.arch", "arm");
        try {
            // nothing played before: the mini player plays the station live
            PlaybackDataStore.getInstance().setPlayedShow(null);
            ActivityController<TabsBaseActivity> controller = openHome(ServerRule.STATION);
            TabsBaseActivity home = controller.get();
            home.getMiniPlayerView().findViewById(R.id.mini_player_play).performClick();
            // Robolectric doesn't run started services, so the service is built from the intent
            // the mini player sent and started with start id 0.
            ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class,
                    shadowOf(home).getNextStartedService()).create().startCommand(0, 0);
            // Polls until the service, fed by the endless live stream, reports playing.
            server.await(() -> service.get().getPlaybackState() == PlaybackService.PlaybackState.PLAYING);
            home.getMiniPlayerView().performClick();
            ActivityController<ExpandedPlayerActivity> player = Robolectric.buildActivity(ExpandedPlayerActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup();

            // Saying Stop both sends ACTION_STOP to the service and stops the service.
            say(player.get(), "Stop");
            Intent stop = shadowOf(player.get()).getNextStartedService();
            assertEquals(PlaybackService.ACTION_STOP, stop.getAction());
            assertEquals(PlaybackService.class.getName(), shadowOf(player.get()).getNextStoppedService().getComponent().getClassName());
            // The stop intent is delivered by hand with start id 1; afterwards the full player no
            // longer reports playing.
            service.withIntent(stop).startCommand(0, 1);
            assertFalse(player.get().isPlaying());
            service.destroy();
            player.pause().stop().destroy();
            controller.pause().stop().destroy();
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void aPhraseThatMatchesNothingOrThatTheScreenRefusesIsNotRecognised() throws Exception {
        ActivityController<TabsBaseActivity> controller = openHome(ServerRule.STATION);
        for (String phrase : Arrays.asList("sing me a song", "play the shipping forecast")) {
            // Each phrase shows the not-understood toast and starts no activity; resetting first
            // makes the latest toast this phrase's own.
            ShadowToast.reset();
            say(controller.get(), phrase);
            assertEquals("Sorry, that was not understood. Please try again.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
        // the screen turned while the user spoke: the new one, which asked nothing, leaves the answer
        shadowOf(controller.get()).clickMenuItem(R.id.speech_recognition);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Calling onActivityResult directly on the rebuilt instance delivers the answer with
        // request code 100; anything the old instance started is cleared first.
        shadowOf(controller.get()).clearNextStartedActivities();
        ShadowToast.reset();
        controller.get().onActivityResult(100, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("sing me a song"))));
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // car mode takes live, stop and close only
        ActivityController<CarModeActivity> car = Robolectric.buildActivity(CarModeActivity.class).setup();
        ShadowToast.reset();
        // A page command is refused in car mode.
        say(car.get(), "open page Coast news");
        assertEquals("Sorry, that was not understood. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(car.get()).getNextStartedActivity());
        car.pause().stop().destroy();

        // a station without voice shows no voice search
        controller = openHome(ServerRule.SECOND_STATION);
        // The second station has no voice feature, so the toolbar hides the voice item.
        assertFalse(controller.get().getToolbar().getMenu().findItem(R.id.speech_recognition).isVisible());
        controller.pause().stop().destroy();
    }

    private ActivityController<TabsBaseActivity> openHome(String station) throws Exception {
        // Setting null before the station drops what the store held; getClientFeatures(true)
        // forces a fresh load, and the home is built only after features and the show on air are
        // present.
        store.setCurrentStation(null);
        store.setCurrentStation(station);
        store.getClientFeatures(true);
        server.await(() -> store.getClientFeatures() != null && store.getCurrentShow() != null);
        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        // Runs the home's posted tasks so its menu and views are ready.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * The screen's voice button, and the recogniser's answer; the user speaks while the podcasts
     * load.
     */
    private void say(Activity screen, String phrase) throws Exception {
        // Screens with their own voice button use it; others offer voice through the toolbar menu
        // item.
        View button = screen.findViewById(R.id.voice_recognition_button);
        if (button != null) {
            button.performClick();
        } else {
            shadowOf(screen).clickMenuItem(R.id.speech_recognition);
        }
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(100, asked.requestCode);
        // The recogniser intent is also queued among started activities; popping it here leaves
        // the queue to whatever the answer opens, which callers read next.
        shadowOf(screen).getNextStartedActivity();
        // Play commands search the podcasts, so they must be loaded before the answer arrives.
        server.await(() -> store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        // receiveResult hands the phrase to the screen's onActivityResult as the recogniser's only
        // result.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrase))));
    }

    private ActivityController<PodcastsResultActivity> sayPlay(Activity screen, String phrase) throws Exception {
        say(screen, phrase);
        // The answer must have opened the results screen, which is built here and left for the
        // caller to destroy.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastsResultActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(PodcastsResultActivity.class, opened).setup();
    }
}
