/*
 * Drives playback from the home's mini player while a Cast session is connected, and from a media
 * browser bound to PlaybackService. Each step taps play, uses PlaybackServiceHelper, the
 * RemoteMediaClient or the session callback, then waits with PlaybackServiceDriver.await until the
 * device and the service agree. It checks which player wrapper the service uses, what MediaInfo
 * the device loaded, and the play and end events the ServerRule recorded. The tests share
 * singletons (SollavoDataStore, PlaybackService.getInstance, the shared CastContext), so close
 * tears down the home and then the service after each test.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.bralevio.v2.rc.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService.PlaybackState;
import com.sollavo.testing.PlaybackServiceDriver;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.activities.TabsBaseActivity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playing on the stand-in Cast device from the home, and a media browser (Android Auto) that binds
 * the playback service.
 */
@RunWith(RobolectricTestRunner.class)
public class CastAndBrowserTest {
    /**
     * Serves the app's HTTP at the preferences' server URL; received(kind) returns, as a
     * JSONArray, what the app posted for that kind.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SollavoDataStore store = SollavoDataStore.getInstance();
    /**
     * Stays null in the media browser test, which never opens the home; close checks for that.
     */
    private ActivityController<TabsBaseActivity> home;
    private final PlaybackServiceDriver playback = new PlaybackServiceDriver();

    @After
    public void close() {
        // Torn down in lifecycle order before the service is destroyed, so the next test starts
        // with neither.
        if (home != null) {
            home.pause().stop().destroy();
        }
        playback.destroy();
    }

    @Test
    public void castsWhatPlaysAndBringsItBackToThePhone() throws Exception {
        SessionManager sessions = openHomeWithTheDeviceConnected();
        RemoteMediaClient device = sessions.getCurrentCastSession().getRemoteMediaClient();
        tapPlay();
        // The helper reads the service side, so both sides must report playing before the test
        // goes on.
        playback.await(() -> device.isPlaying() && PlaybackServiceHelper.isPlaying());
        // With a session up, playback is expected to go through the cast wrapper, not a local
        // player.
        assertSame(CastPlayerWrapper.class, PlaybackService.getInstance().getPlayerClass());
        // The station is loaded as a live stream with the station's name as title.
        assertLoaded(device.getMediaInfo(), base() + "audio/live.mp3", MediaInfo.STREAM_TYPE_LIVE, "North Coast FM",
                base() + "images/1e88e5.png");
        tapPlay();
        playback.await(() -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED && state() == PlaybackState.PAUSED);
        tapPlay();
        playback.await(() -> device.isPlaying() && PlaybackServiceHelper.isPlaying());
        // The pause comes from the device, not the app; the service is expected to follow it into
        // PAUSED.
        device.pause(); // on the device's own remote
        playback.await(() -> state() == PlaybackState.PAUSED);
        tapPlay();
        playback.await(() -> device.isPlaying() && PlaybackServiceHelper.isPlaying());

        // a show on demand starts at its own beginning, not where the device's live stream was
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The podcast posts load asynchronously after the looper advances, so the test waits
        // before reading them.
        playback.await(() -> store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        // Index 1 is the second post, so this is not the first episode.
        ShowModel episode = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts().get(1).getShow();
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        PlaybackServiceHelper.play(app, episode, "podcasts");
        // Until the load lands, the device still reports the live stream's content id, so the wait
        // includes the URL change.
        playback.await(() -> episode.getStreamUrl().equals(device.getMediaInfo().getContentId()) && PlaybackServiceHelper.isPlaying());
        assertLoaded(device.getMediaInfo(), episode.getStreamUrl(), MediaInfo.STREAM_TYPE_BUFFERED, episode.getName(),
                episode.getImageUrl());
        // Under 5000 ms means the episode started near its beginning; the live position was not
        // carried over.
        assertTrue(device.getApproximateStreamPosition() < 5000);
        assertEquals(2, server.received("end").length()); // one for each pause: the device answering it is no second

        // Ending the session with stopCasting true is expected to return the service to INITIAL,
        // not to move playback to the phone.
        sessions.endCurrentSession(true);
        playback.await(() -> state() == PlaybackState.INITIAL);
        // ShadowMediaPlayer only prepares sources it has media info for; this gives the episode a
        // 600000 ms duration so the phone can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The played show is still the episode, so this tap starts it on the phone, through
        // NativePlayerWrapper.
        tapPlay();
        playback.await(PlaybackServiceHelper::isPlaying);
        assertSame(NativePlayerWrapper.class, PlaybackService.getInstance().getPlayerClass());

        // connecting while the phone plays hands the show over to the device
        sessions.startSession();
        // A new session has its own remote client, so it is fetched again rather than reusing
        // device.
        RemoteMediaClient nextSession = sessions.getCurrentCastSession().getRemoteMediaClient();
        playback.await(() -> nextSession.isPlaying() && PlaybackServiceHelper.isPlaying());
        assertEquals(episode.getStreamUrl(), nextSession.getMediaInfo().getContentId());
        assertSame(CastPlayerWrapper.class, PlaybackService.getInstance().getPlayerClass());

        // the device has lost its media (its receiver started again): a pause loads the show there paused
        ReflectionHelpers.setField(nextSession, "mediaInfo", null);
        tapPlay();
        playback.await(() -> nextSession.hasMediaSession() && state() == PlaybackState.PAUSED);
        // Runs any pending main-looper work, so the checks below prove the paused state holds
        // after late callbacks too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, nextSession.getPlayerState());
        assertEquals(PlaybackState.PAUSED, state());
    }

    @Test
    public void withCastOffTheDeviceIsLeftAlone() throws Exception {
        // Set directly on the config singleton before the home opens, so the app sees Cast as off
        // from the start.
        ReflectionHelpers.setField(AppConfigDataStore.getInstance(), "chromecastEnabled", false);
        SessionManager sessions = openHomeWithTheDeviceConnected();
        tapPlay();
        playback.await(PlaybackServiceHelper::isPlaying);
        assertNotSame(CastPlayerWrapper.class, PlaybackService.getInstance().getPlayerClass());
        // The session is still connected, yet nothing was loaded on the device.
        assertNull(sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo());
    }

    @Test
    public void aMediaBrowserListsTheStationsAndPlaysTheOneChosen() throws Exception {
        // Only the service is created; no activity is involved in this test.
        ServiceController<PlaybackService> service = playback.create();
        ComponentName component = new ComponentName(app, PlaybackService.class);
        // Tells Robolectric to hand back the service's own onBind binder when anything binds this
        // component, which lets MediaBrowserCompat connect.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        // Connecting completes asynchronously, hence the await.
        browser.connect();
        playback.await(browser::isConnected);
        final List<MediaBrowserCompat.MediaItem> stations = new ArrayList<>();
        // The callback fills a list captured by the anonymous class; the await below polls it
        // until children arrive.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                stations.addAll(children);
            }
        });
        playback.await(() -> !stations.isEmpty());
        // Two stations, in order; the second is expected to be SECOND_STATION with its name, icon
        // and playable flag.
        assertEquals(2, stations.size());
        MediaBrowserCompat.MediaItem jazz = stations.get(1);
        assertEquals(ServerRule.SECOND_STATION, jazz.getMediaId());
        assertEquals("Valley Jazz", jazz.getDescription().getTitle());
        assertEquals(base() + "images/8e24aa.png", jazz.getDescription().getIconUri().toString());
        assertTrue(jazz.isPlayable());

        // Robolectric's controllers don't reach a session: its callback is told what the system tells it
        MediaSession session = (MediaSession) ReflectionHelpers.<MediaSessionUtils>getField(service.get(), "mMediaSessionUtils")
                .getMediaSession().getMediaSession();
        // Unwraps the session's callback holder twice to reach the app's MediaSession.Callback, so
        // calls below arrive as if the system made them.
        MediaSession.Callback car = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        // Playing the second station by media id is expected to post a play event with that
        // station id and its own stream URL.
        car.onPlayFromMediaId(jazz.getMediaId(), null);
        playback.await(PlaybackServiceHelper::isPlaying);
        JSONObject play = server.received("play").getJSONObject(0);
        assertEquals(ServerRule.SECOND_STATION, play.getString("stationID"));
        assertEquals(base() + "audio/live.aac", play.getString("streamUrl"));

        // with the app in the background, the car's stop stops what plays
        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(behind));
        // In that state the car's stop is expected to stop playback fully, back to INITIAL.
        car.onStop();
        playback.await(() -> state() == PlaybackState.INITIAL);
        browser.disconnect();

        // the car app gets a root, an app the validator doesn't know gets none
        assertNotNull(service.get().onGetRoot("com.google.android.projection.gearhead", 10123, null));
        assertNull(service.get().onGetRoot("com.example.stranger", 10124, null));
    }

    /**
     * setup() takes the activity through create, start and resume. The wait ensures features and
     * the current show have loaded before the Cast session starts.
     */
    private SessionManager openHomeWithTheDeviceConnected() throws Exception {
        home = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        playback.await(() -> store.getClientFeatures() != null && store.getCurrentShow() != null);
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        sessions.startSession();
        return sessions;
    }

    /**
     * Both the live station and the episode are expected to load as audio/mpeg; only the first
     * image is checked.
     */
    private void assertLoaded(MediaInfo info, String url, int streamType, String title, String image) {
        assertEquals(url, info.getContentId());
        assertEquals("audio/mpeg", info.getContentType());
        assertEquals(streamType, info.getStreamType());
        assertEquals(title, info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(image, info.getMetadata().getImages().get(0).getUrl().toString());
    }

    /**
     * Asset URLs are built on the server URL in preferences, which the ServerRule serves.
     */
    private String base() {
        return PreferenceSettings.getInstance().getServerUrl();
    }

    /**
     * The same button both plays and pauses, as the test's alternating taps show.
     */
    private void tapPlay() {
        home.get().findViewById(R.id.mini_player_play).performClick();
    }

    private PlaybackState state() {
        return PlaybackService.getInstance().getPlaybackState();
    }
}
