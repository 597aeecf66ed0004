/*
 * Drives a Streamer directly against audio files on the test server, with the test itself as the
 * listener. Each state change is added to heard as "STATE" or "STATE extra" and each redirect as
 * "redirected". PCM written to ShadowAudioTrack is counted in bytes and channels. These holders
 * are copy-on-write lists and an atomic counter because the callbacks add to them while the test
 * thread reads them. Only the AAC test registers the PCM listener; tearDown removes it after every
 * test.
 */
package com.sollavo.core.player.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StreamerTest implements Streamer.Listener {
    @Rule
    public final ServerRule server = new ServerRule();

    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private final AtomicInteger bytes = new AtomicInteger();
    private final List<Integer> channels = new CopyOnWriteArrayList<Integer>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> {
        bytes.addAndGet(data.length);
        channels.add(format.getChannelMask());
    };

    @Override
    public void onStreamerStateChanged(Streamer streamer, Streamer.UiState state, String extra) {
        // A null extra adds nothing, so plain states read e.g. "PLAYING".
        heard.add(state + (extra != null ? " " + extra : ""));
    }

    @Override
    public void onStreamerRedirected(Streamer streamer) {
        heard.add("redirected");
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(pcm);
    }

    private void play(String url, StreamingConsts.StreamType type) {
        // Each call makes a new Streamer, so no state carries over from an earlier play.
        new Streamer(this).start(url, type);
    }

    private String audio(String file) {
        // The audio file's URL on the test server, built from the configured server URL.
        return PreferenceSettings.getInstance().getServerUrl() + "audio/" + file;
    }

    @Test
    public void anAacStreamPlaysToItsEnd() throws Exception {
        ShadowAudioTrack.addAudioDataListener(pcm);
        play(audio("live.aac"), StreamingConsts.StreamType.AAC);

        server.await(() -> heard.contains("STOPPED"));
        // The exact order matters: one buffering phase, playback, then a stop at the end of the
        // file.
        assertEquals("[BUFFERING, PLAYING, STOPPED]", heard.toString());
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, (int) channels.get(0));
        // 5 s of 16-bit mono at 22050 Hz is 220500 bytes; anything below 5.1 s (224910 bytes)
        // passes.
        assertTrue(bytes.toString(), bytes.get() >= 5 * 22050 * 2 && bytes.get() < 5.1 * 22050 * 2);
    }

    @Test
    public void streamsThatCannotPlayReportAnError() throws Exception {
        // not audio of the type
        play(PreferenceSettings.getInstance().getServerUrl() + "images/ff0000.png", StreamingConsts.StreamType.MP3);
        // Waits for a second state and checks only that one, which must be a fatal error.
        server.await(() -> heard.size() == 2);
        assertTrue(heard.get(1), heard.get(1).startsWith("ERROR SEVERITY_FATAL"));

        // no WMA decoder
        heard.clear();
        // A real MP3 declared as WMA fails because there is no decoder for the declared type.
        play(audio("live.mp3"), StreamingConsts.StreamType.WMA);
        server.await(() -> heard.size() == 2);
        assertTrue(heard.get(1), heard.get(1).startsWith("ERROR SEVERITY_FATAL"));
    }
}
