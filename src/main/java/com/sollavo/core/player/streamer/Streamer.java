package com.sollavo.core.player.streamer;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays a continuous stream: a reading thread (IncrementalHttpInputStreamThread) opens and decodes
 * it into the circular PCM buffer, and a playing thread writes that buffer to the AudioTrack.
 */
public class Streamer {

    public enum UiState {
        IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, ERROR
    }

    /**
     * Told of each UI state; extra is the error text for ERROR and the redirect for REDIRECTED.
     */
    public interface Listener {
        void onStreamerStateChanged(Streamer streamer, UiState state, String extra);

        void onStreamerRedirected(Streamer streamer);
    }

    /**
     * 2 s of 48 kHz stereo PCM: more than one decode call writes at a time.
     */
    private static final int BUFFER_SIZE = 512 * 1024;
    /**
     * Indexed by the decoder's code, so the order must stay. The 13 entries take codes 0 to 12;
     * any other code gives 0.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * The native decoder is one for the process: one streamer's reading runs at a time.
     */
    private static final Object DECODER = new Object();

    volatile boolean reading;
    volatile boolean runout;
    volatile boolean audioTrackWriteDone;
    InputStream stream;
    final StreamerBytesManager bytesManager = new StreamerBytesManager();
    int kPerSecond;
    int minBufferSize;
    int playMode;
    OutputStream cbbOut;
    CircularByteBuffer cbb;

    private final Listener listener;
    private volatile UiState uiState = UiState.IDLE;
    private AudioTrack audioTrack;
    private float volume = 1f;

    public Streamer(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts reading the stream on a new thread, once for each streamer; the reading begins when a
     * stopped streamer's reading has ended.
     */
    public void start(String url, StreamingConsts.StreamType type) {
        // audioTrackWriteDone is never cleared, so a stopped streamer stays stopped. A later start
        // reports nothing, and its thread skips the reading.
        setUiState(UiState.BUFFERING, null);
        new Thread(new StreamThread(this, url, type), "Streamer").start();
    }

    public void pause() {
        // Pause acts only from PLAYING, and resume only from PAUSED. Any other state is left as it
        // is.
        if (audioTrack != null && uiState == UiState.PLAYING) {
            audioTrack.pause();
            setUiState(UiState.PAUSED, null);
        }
    }

    public void resume() {
        if (audioTrack != null && uiState == UiState.PAUSED) {
            audioTrack.play();
            setUiState(UiState.PLAYING, null);
        }
    }

    /**
     * Ends both threads and releases the AudioTrack; the listener hears nothing more (STOPPED only
     * when the stream runs out by itself).
     */
    public synchronized void stop() {
        // Set first, so that setUiState drops every later state, setAudioTrack releases a track
        // that arrives late, and the playing loop ends.
        audioTrackWriteDone = true;
        if (cbbOut != null) {
            try {
                cbbOut.close();
            } catch (IOException e) {
                Logger.logW("Streamer: closing buffer", e);
            }
            cbbOut = null;
        }
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                Logger.logW("Streamer: stopping track", e);
            }
            // The track is released even when stopping it threw.
            audioTrack.release();
            audioTrack = null;
        }
        // Set directly, because setUiState ignores every call once audioTrackWriteDone is true.
        uiState = UiState.STOPPED;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    public UiState getUiState() {
        return uiState;
    }

    private void setUiState(UiState state, String extra) {
        // After stop, no state reaches the listener, so a late ERROR, PLAYING or STOPPED from the
        // threads is dropped.
        if (audioTrackWriteDone) {
            return;
        }
        uiState = state;
        if (listener != null) {
            listener.onStreamerStateChanged(this, state, extra);
        }
    }

    void onRedirectError() {
        if (listener != null) {
            listener.onStreamerRedirected(this);
        }
    }

    void onError(ErrorInfo errorInfo) {
        Logger.logE("Streamer error: " + errorInfo);
        // The listener gets the user message when there is one, and the whole error text
        // otherwise.
        setUiState(UiState.ERROR, errorInfo.userMessage != null ? errorInfo.userMessage : errorInfo.toString());
    }

    void onBufferingUpdate(int percent) {
        Logger.logV("Streamer buffering " + percent + "%");
    }

    void onPrepare() {
        Logger.logD("Streamer: decoder ready");
    }

    /**
     * The decoder's sample-rate code (the MPEG-4 sampling frequency index) in Hz; 0 if unknown.
     */
    int samplerate(int code) {
        return code >= 0 && code < SAMPLE_RATES.length ? SAMPLE_RATES[code] : 0;
    }

    /**
     * Mono when the stream has one channel or is downmixed (play mode 101).
     */
    int channelconfig(int channels) {
        return channels == 1 || playMode == 101 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    /**
     * The decoder writes signed 16-bit samples (code 1) and nothing else.
     */
    int format(int code) {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * Makes the PCM buffer and starts the thread that plays it on the track.
     */
    synchronized void setAudioTrack(final AudioTrack track) {
        // A track made while stop ran can't be seen by stop, so it is released here.
        if (audioTrackWriteDone) {
            track.release();
            return;
        }
        audioTrack = track;
        // A volume set before the track existed applies now.
        audioTrack.setStereoVolume(volume, volume);
        cbb = new CircularByteBuffer(BUFFER_SIZE);
        cbbOut = cbb.getOutputStream();
        final InputStream pcm = cbb.getInputStream();
        audioTrack.play();
        setUiState(UiState.PLAYING, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writes at least 4096 bytes at a time, even when minBufferSize is smaller or 0.
                byte[] chunk = new byte[Math.max(minBufferSize, 4096)];
                try {
                    int n;
                    // A read that gives 0 or -1 also ends playing.
                    while (!audioTrackWriteDone && (n = pcm.read(chunk, 0, chunk.length)) > 0) {
                        track.write(chunk, 0, n);
                    }
                } catch (Exception e) {
                    // A failed read or write ends like a run-out stream: STOPPED, unless stop came
                    // first.
                    Logger.logW("Streamer: playing stopped", e);
                }
                if (!audioTrackWriteDone) {
                    // the stream ran out
                    setUiState(UiState.STOPPED, null);
                }
            }
        }, "StreamerPlayback").start();
    }

    private static class StreamThread extends IncrementalHttpInputStreamThread {
        StreamThread(Streamer streamer, String streamURL, StreamingConsts.StreamType streamType) {
            super(streamer, streamURL, streamType);
        }

        @Override
        public void run() {
            // The lock is held for the whole reading, so a new streamer's reading waits for the
            // last one to return. It is skipped if stop came while waiting.
            synchronized (DECODER) {
                if (!_streamer.audioTrackWriteDone) {
                    super.run();
                }
            }
        }

        @Override
        protected InputStream prepareStream() throws IOException {
            return openStream(_streamURL);
        }

        /**
         * A continuous stream has no known duration.
         */
        @Override
        public float getDuration() {
            return -1;
        }
    }
}
