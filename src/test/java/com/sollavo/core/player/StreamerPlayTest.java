/*
 * Plays the station's live stream through PlaybackService with os.arch set to "arm" and checks two
 * things: what the service's own streamer writes to Robolectric's ShadowAudioTrack, and which
 * playback-state broadcasts it sends. setUp registers the PCM listener and the broadcast receiver.
 * It then waits until the test server has supplied the current show and client features with
 * ExoPlayer off, so every test starts from that state. tearDown undoes each step and restores the
 * previous architecture. Each test starts the service from the intent that PlaybackServiceHelper
 * produced and then checks the audio, the broadcasts or the error state.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The station's live stream through the service and its own streamer (on ARM, the streamer's CPU).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerPlayTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Byte totals per AudioTrack, kept in insertion order so the first value iterated belongs to
     * the first track. The map is synchronized because the listener adds to it while the test
     * reads it, and iterating it needs the synchronized block used in the first test.
     */
    private final Map<AudioTrack, Integer> written = Collections.synchronizedMap(new LinkedHashMap<AudioTrack, Integer>());
    private final List<String> formats = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Adds each write's length to its track's total (merge starts a new track at data.length) and
     * records the write's format as "<rate> Hz <channel mask>".
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> {
        written.merge(track, data.length, Integer::sum);
        formats.add(format.getSampleRate() + " Hz " + format.getChannelMask());
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records each broadcast as "<state> <extra>"; a missing extra is printed as "null",
            // which is why the first test looks for "PLAYING null".
            broadcasts.add(intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY) + " "
                    + intent.getStringExtra(PlaybackService.PLAYBACK_STATE_EXTRA_KEY));
        }
    };
    private String arch;
    private ServiceController<PlaybackService> service;

    @Before
    public void setUp() throws Exception {
        // setProperty returns the previous value, which is kept so tearDown can put it back.
        arch = System.setProperty("os.arch", "arm");
        ShadowAudioTrack.addAudioDataListener(pcm);
        app.registerReceiver(receiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        SollavoDataStore store = SollavoDataStore.getInstance();
        // what earlier tests' servers gave is dropped; the station's features turn ExoPlayer off
        store.setCurrentStation(null);
        store.setCurrentStation(ServerRule.STATION);
        // Passing true asks for the features again instead of reusing the ones already held.
        store.getClientFeatures(true);
        server.await(() -> store.getCurrentShow() != null && store.getClientFeatures() != null
                && !store.getClientFeatures().getShouldUseExoPlayer());
    }

    @After
    public void tearDown() {
        // A service exists only when a test built one, so destroy is skipped otherwise.
        if (service != null) {
            service.destroy();
        }
        app.unregisterReceiver(receiver);
        ShadowAudioTrack.removeAudioDataListener(pcm);
        System.setProperty("os.arch", arch);
    }

    /**
     * The helper only asks for the service to start; Robolectric records that intent without
     * running the service, so it is taken back here and passed to buildService.
     */
    private Intent playLive() {
        PlaybackServiceHelper.playLive(app);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void theLiveStreamIsDecodedToTheAudioTrack() throws Exception {
        // create and then startCommand(flags 0, startId 0) run the service with the play intent
        // under the test's control.
        service = Robolectric.buildService(PlaybackService.class, playLive()).create().startCommand(0, 0);

        // the 5 s stream runs out and the live stream starts again on a new track
        server.await(() -> written.size() > 1);
        assertEquals(StreamerPlayerWrapper.class, service.get().getPlayerClass());
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYING null"));
        // The format of the very first PCM write, e.g. "22050 Hz " followed by the mono channel
        // mask.
        assertEquals("22050 Hz " + AudioFormat.CHANNEL_OUT_MONO, formats.get(0));
        // 16-bit mono: 5 s and the encoder's first and last frames
        synchronized (written) {
            // Total bytes of the first track only; a second track appears when the stream
            // restarts.
            int bytes = written.values().iterator().next();
            // 16-bit mono at 22050 Hz is 44100 bytes a second, so 5 s gives at least 220500 bytes;
            // the upper bound of 5.1 s, 224910 bytes, leaves room for the extra encoder frames.
            assertTrue(String.valueOf(bytes), bytes >= 5 * 22050 * 2 && bytes < 5.1 * 22050 * 2);
        }
    }

    @Test
    public void aStreamThatCannotBeOpenedIsNotAvailable() throws Exception {
        Intent play = playLive();
        String url = play.getStringExtra(PlaybackService.STREAM_URL_KEY);
        // Replacing "live" with "gone" in the stream URL points the service at a stream that
        // cannot be opened.
        service = Robolectric.buildService(PlaybackService.class, play.putExtra(PlaybackService.STREAM_URL_KEY,
                url.replace("live", "gone"))).create().startCommand(0, 0);
        awaitNotAvailable();
        // with no reconnect to come, the reading stops the service
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        // Cleared so the next wait needs a fresh ERROR broadcast and is not met by the earlier
        // one.
        broadcasts.clear();
        // The same service gets a second start (startId 1) with a host under the .invalid domain,
        // which never resolves.
        service.withIntent(play.putExtra(PlaybackService.STREAM_URL_KEY, "http://no-such-host.invalid/live.mp3")).startCommand(0, 1);
        awaitNotAvailable();
        // Neither failure reached an AudioTrack, so no PCM was ever written.
        assertTrue(written.isEmpty());
    }

    private void awaitNotAvailable() throws Exception {
        server.await(() -> broadcasts.contains("ERROR This station is currently not available in your area"));
        assertEquals(PlaybackService.PlaybackState.ERROR, service.get().getPlaybackState());
    }
}
