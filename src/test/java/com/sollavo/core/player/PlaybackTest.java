/*
 * Exercises the player as the screens drive it: openHome resets the played show and station,
 * reloads the client features and opens the home. Each test then plays through the mini player,
 * PlaybackServiceHelper intents, media button broadcasts or notification actions.
 * PlaybackServiceDriver.await polls until the service reaches the expected state, and the tests
 * check the player wrapper class, notifications, saved positions and the play, end and record
 * events the ServerRule received. Singletons shared across tests (SollavoDataStore,
 * PlaybackDataStore, PreferenceSettings, the ShadowMediaPlayer create listener) are reset in
 * openHome or close.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService.PlaybackState;
import com.sollavo.testing.PlaybackServiceDriver;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The player as the screens drive it: the home's mini player, the helper's intents, the service
 * and its players (ExoPlayer on real HTTP from the server replacement; MediaPlayer a shadow that
 * plays what it is given media info for).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SollavoDataStore store = SollavoDataStore.getInstance();
    private ActivityController<TabsBaseActivity> home;
    private final PlaybackServiceDriver playback = new PlaybackServiceDriver();

    @After
    public void close() {
        // Every test calls openHome, so home is never null here.
        home.pause().stop().destroy();
        playback.destroy();
        // Clears the listener the preroll test installs, so later players are not captured into
        // that test's array.
        ShadowMediaPlayer.setCreateListener(null);
        // Resets the flag the ExoPlayer test sets, so later stops end the service again.
        store.setIsStationSwitching(false);
    }

    @Test
    public void playsTheStationLiveFromTheHome() throws Exception {
        openHome(ServerRule.STATION);
        // Kept from before playback so events can be matched against its id later.
        ShowModel onAir = store.getCurrentShow();
        tapPlay();
        playback.await(PlaybackServiceHelper::isPlaying);
        assertEquals(base() + "audio/live.mp3", server.received("play").getJSONObject(0).getString("streamUrl"));
        assertEquals(onAir.getName(), ((TextView) home.get().findViewById(R.id.mini_player_title)).getText().toString());
        // The notification's title and text, joined as notificationText does: the show's name,
        // then the station's name.
        assertEquals(onAir.getName() + " / North Coast FM", notificationText());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service is expected to have asked for audio focus as its own listener.
        assertSame(PlaybackService.getInstance(), shadowOf(audio).getLastAudioFocusRequest().listener);
        // Raising the volume by 3 steps is expected to post a volume record with delta 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 3, 0);
        playback.await(() -> volumeChange() != null);
        assertEquals(3, volumeChange().getInt("delta"));

        tapPlay();
        playback.await(() -> state() == PlaybackState.PAUSED);
        tapPlay();
        playback.await(PlaybackServiceHelper::isPlaying);
        home.get().onStopTapped();
        // A full stop removes the service; getInstance still answers, with INITIAL.
        playback.await(() -> playback.service() == null);
        assertEquals(PlaybackState.INITIAL, PlaybackService.getInstance().getPlaybackState());
        assertNull(notificationText());
        // Tap play, tap pause, tap play, then stop: two plays and two ends for the show on air.
        playback.await(() -> events("play", onAir) == 2 && events("end", onAir) == 2);
    }

    @Test
    public void playsShowsOnDemandFromTheSavedPosition() throws Exception {
        openHome(ServerRule.STATION);
        playback.await(() -> store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        List<PostModel> posts = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts();
        ShowModel episode = posts.get(0).getShow();
        ShowModel nextEpisode = posts.get(1).getShow();
        for (ShowModel show : new ShowModel[]{episode, nextEpisode}) {
            // Both episodes get 600000 ms of media info, so the first plays long enough and the
            // skip has a playable next show.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(show.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        PlaybackServiceHelper.play(app, episode, "podcasts");
        // Waits for 2000 ms of play, so the saved position is clearly not zero.
        playback.await(() -> PlaybackService.getInstance().getPosition() >= 2000);
        assertSame(NativePlayerWrapper.class, PlaybackService.getInstance().getPlayerClass());
        tapPlay();
        playback.await(() -> state() == PlaybackState.PAUSED);
        // Pausing saves the position, keyed by the episode's stream URL.
        int saved = PreferenceSettings.getInstance().getShowPosition(episode.getStreamUrl());
        assertTrue(saved >= 2000);
        home.get().onStopTapped();
        playback.await(() -> playback.service() == null);

        PlaybackServiceHelper.play(app, episode, "podcasts");
        playback.await(PlaybackServiceHelper::isPlaying);
        // Playing it again resumes at or after the saved position instead of from zero.
        assertTrue(PlaybackService.getInstance().getPosition() >= saved);
        // Next here means the next post in the podcasts list, posts.get(1).
        PlaybackServiceHelper.skipToNext(app);
        playback.await(() -> PlaybackServiceHelper.isPlaying() && events("play", nextEpisode) == 1);
        assertEquals(nextEpisode, PlaybackDataStore.getInstance().getPlayedShow());
        // the session's metadata (what Android Auto and the lock screen show; Robolectric's controllers don't read it)
        MediaSessionUtils session = ReflectionHelpers.getField(PlaybackService.getInstance(), "mMediaSessionUtils");
        // Reads the support session's private mImpl.mMetadata, since Robolectric's controllers
        // don't expose it.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mImpl"), "mMetadata");
        assertEquals(nextEpisode.getName(), metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // Across its two plays, the first episode is expected to end with two play and two end
        // events.
        playback.await(() -> events("play", episode) == 2 && events("end", episode) == 2);
    }

    @Test
    public void theLastShowOnDemandEndsPausedAndOfflineAShowPlayedTwiceStopsAfter30s() throws Exception {
        openHome(ServerRule.STATION);
        playback.await(() -> store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        List<PostModel> posts = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts();
        ShowModel last = posts.get(posts.size() - 1).getShow();
        // Only 3000 ms long, so it reaches its end within the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(last.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        PlaybackDataStore.getInstance().setPlayedShow(last);
        PlaybackServiceHelper.play(app, last, "podcasts");
        playback.await(PlaybackServiceHelper::isPlaying);
        // no show comes after it: the notification offers to play again
        playback.await(() -> state() == PlaybackState.PAUSED);
        // The first action turns into play once the show has ended paused.
        playback.await(() -> app.getString(R.string.player_play).equals(notification().actions[0].title.toString()));
        // Nothing after the last show, so the played show stays the same.
        assertEquals(last, PlaybackDataStore.getInstance().getPlayedShow());

        // the network is watched once however often a show is played
        ShowModel episode = posts.get(0).getShow();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        PlaybackServiceHelper.play(app, episode, "podcasts");
        playback.await(PlaybackServiceHelper::isPlaying);
        PlaybackServiceHelper.play(app, episode, "podcasts");
        // Waits until every queued service start has been consumed, so the second play has been
        // handled.
        playback.await(() -> shadowOf(app).peekNextStartedService() == null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // 20 s without a network: no stop yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(app).peekNextStartedService());
        // 11 s more makes 31 s in all, past 30 s, so the service is expected to receive
        // ACTION_STOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aStationThatAsksForExoPlayerTakesMediaButtons() throws Exception {
        openHome(ServerRule.SECOND_STATION);
        playback.await(() -> store.getPosts(PostsModel.Type.PODCASTS, null, false) != null);
        tapPlay();
        playback.await(PlaybackServiceHelper::isPlaying);
        assertSame(ExoPlayerWrapper.class, PlaybackService.getInstance().getPlayerClass());
        // The player's first action is play/pause; sending it pauses.
        notification().actions[0].actionIntent.send();
        playback.await(() -> state() == PlaybackState.PAUSED);
        // The key event is delivered through MediaButtonReceiver, as the system would send a
        // headset or car button.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        playback.await(PlaybackServiceHelper::isPlaying);
        ShowModel podcast = store.getPosts(PostsModel.Type.PODCASTS, null, false).getPosts().get(0).getShow();
        // Next from the station is expected to start the station's first podcast post.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        playback.await(() -> podcast.equals(PlaybackDataStore.getInstance().getPlayedShow()) && events("play", podcast) == 1
                && PlaybackServiceHelper.isPlaying());

        // a stop during a station switch keeps the service (and its session) for the next station
        store.setIsStationSwitching(true);
        PlaybackServiceHelper.stop(app, true);
        playback.await(() -> state() == PlaybackState.INITIAL);
        // The service and its session stay, but the notification is removed.
        assertNotNull(playback.service());
        assertNull(notificationText());
    }

    @Test
    public void aPrerollPlaysFirstAStreamThatFailsShowsTheErrorOneThatBreaksOffIsRetried() throws Exception {
        openHome(ServerRule.STATION);
        // A copy of the show on air with a preroll added; the other fields stay as the server sent
        // them.
        ShowModel show = new ShowModel(store.getCurrentShow().getJSONObject()
                .put("prerollUrl", base() + "audio/preroll.mp3").put("prerollUrlType", 2));
        PlaybackServiceHelper.play(app, show, null);
        // Two waits in order: first the preroll plays, then the show's own stream once the preroll
        // is done.
        playback.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackService.getInstance().isPlayingPreroll());
        playback.await(() -> PlaybackServiceHelper.isPlaying() && !PlaybackService.getInstance().isPlayingPreroll());

        ShowModel missing = liveShow("missing", base() + "audio/missing.mp3", 2);
        PlaybackDataStore.getInstance().setPlayedShow(missing);
        PlaybackServiceHelper.play(app, missing, null);
        // The test expects this URL to fail, leaving the service in ERROR.
        playback.await(() -> state() == PlaybackState.ERROR);
        // The mini player's subtitle shows the general error text.
        assertEquals(app.getString(R.string.player_error_general),
                ((TextView) home.get().findViewById(R.id.mini_player_subtitle)).getText().toString());
        playback.await(() -> events("end", missing) == 1); // the report goes in the background
        JSONArray ends = server.received("end");
        // The last end event is flagged as an error.
        assertTrue(ends.getJSONObject(ends.length() - 1).getBoolean("error"));

        // an HLS live stream plays on MediaPlayer: it breaks off after it played, and is tried again
        final MediaPlayer[] player = new MediaPlayer[1];
        // The array lets the lambda record each MediaPlayer the shadow creates; the newest one is
        // what plays.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        ShowModel hls = liveShow("hls", base() + "audio/live.m3u8", 4);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hls.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        PlaybackServiceHelper.play(app, hls, null);
        playback.await(PlaybackServiceHelper::isPlaying);
        MediaPlayer broken = player[0];
        shadowOf(broken).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Checked without waiting: right after the error the service is already back to LOADING.
        assertEquals(PlaybackState.LOADING, state());
        // A retry is expected to create a new MediaPlayer and play again.
        playback.await(() -> PlaybackServiceHelper.isPlaying() && player[0] != broken);
    }

    private void openHome(String station) throws Exception {
        // The current features object is kept, so the wait below notices the reload by identity.
        Object features = store.getClientFeatures();
        PlaybackDataStore.getInstance().setPlayedShow(null); // the app's first start
        // Cleared first, so the station is set afresh from null rather than from whatever an
        // earlier test left.
        store.setCurrentStation(null);
        store.setCurrentStation(station);
        // The true argument asks for a reload; the wait compares the result against the captured
        // object.
        store.getClientFeatures(true);
        home = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        playback.await(() -> store.getClientFeatures() != features && store.getCurrentShow() != null);
    }

    private ShowModel liveShow(String id, String url, int type) throws Exception {
        // Live and endless, with no start or end time.
        return new ShowModel(new JSONObject().put("id", id).put("name", id).put("streamUrl", url)
                .put("streamUrlType", type).put("isLive", true).put("isEndless", true));
    }

    private String base() {
        return PreferenceSettings.getInstance().getServerUrl();
    }

    private void tapPlay() {
        home.get().findViewById(R.id.mini_player_play).performClick();
    }

    private void pressMediaButton(int keyCode) {
        // Only a key-down event is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private PlaybackState state() {
        return PlaybackService.getInstance().getPlaybackState();
    }

    private int events(String kind, ShowModel show) throws Exception {
        JSONArray items = server.received(kind);
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            // optString gives "" for a missing key, so a show without an id would count records
            // that lack a showID.
            count += items.getJSONObject(i).optString("showID").equals(show.getJSONObject().optString("id")) ? 1 : 0;
        }
        return count;
    }

    /**
     * Takes the first notification that has actions, the player's; returns null when there is
     * none.
     */
    private Notification notification() { // the player's (with its play/pause action)
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions != null) {
                return notification;
            }
        }
        return null;
    }

    private String notificationText() {
        Notification notification = notification();
        // Null when the player's notification is gone, which the tests use to check that it was
        // removed.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The volume change the server received (the station's playback logs come as records too). */
    private JSONObject volumeChange() throws Exception {
        // Returns the first volume record, or null until one arrives, so await can poll for it.
        JSONArray records = server.received("record");
        for (int i = 0; i < records.length(); i++) {
            if ("volume".equals(records.getJSONObject(i).optString("event"))) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }
}
