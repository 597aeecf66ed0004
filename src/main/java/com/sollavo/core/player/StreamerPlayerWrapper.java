/*
 * Drives a Streamer for one live stream and turns its reports into PlayerWrapper states. Each
 * prepareAsync stops the running Streamer and starts a fresh one with the saved volume and stream
 * type. The streamer's callbacks are moved to the main thread and dropped when they come from a
 * streamer that has already been replaced. PREPARING, PREPARED, STARTED and PAUSED arrive only
 * through those reports, while stop sets STOPPED directly.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.player.streamer.Streamer;
import com.sollavo.core.player.streamer.StreamingConsts;

/**
 * Player of continuous (live, non-HLS) streams through the app's own streamer and its native
 * decoder. A live stream has no position, duration or speed.
 */
public class StreamerPlayerWrapper extends PlayerWrapper implements Streamer.Listener {

    /**
     * Replaced on every prepareAsync with a data source; the callbacks compare against this field
     * to drop reports from older streamers.
     */
    private Streamer streamer = new Streamer(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays AAC unless setStreamType supplies another type; a null argument keeps the current one.
     */
    private StreamingConsts.StreamType streamType = StreamingConsts.StreamType.AAC;

    public StreamerPlayerWrapper(Context context) {
        super(context);
    }

    public void setStreamType(StreamingConsts.StreamType streamType) {
        if (streamType != null) {
            this.streamType = streamType;
        }
    }

    /**
     * The streamer's threads report here; the state goes on to the service on the main thread,
     * unless a newer streamer has taken over.
     */
    @Override
    public void onStreamerStateChanged(final Streamer from, final Streamer.UiState state, final String extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs on the main thread, after any newer prepareAsync, so a late
                // report from a stopped streamer cannot change the state.
                if (from == streamer) {
                    applyStreamerState(state, extra);
                }
            }
        });
    }

    private void applyStreamerState(Streamer.UiState state, String extra) {
        switch (state) {
            case BUFFERING:
                setState(State.PREPARING);
                break;
            case PLAYING:
                // PREPARED is reported between buffering and playing, so the listener sees
                // PREPARED before STARTED, as it does from the MediaPlayer-based player.
                if (_currentState == State.PREPARING) {
                    setState(State.PREPARED);
                }
                setState(State.STARTED);
                break;
            case PAUSED:
                setState(State.PAUSED);
                break;
            case ERROR:
                setState(State.ERROR, extra);
                break;
            case STOPPED:
                // The streamer stopping on its own means the stream ended, so it is reported as
                // PLAYBACK_COMPLETE, unlike stop(), which reports STOPPED.
                setState(State.PLAYBACK_COMPLETE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStreamerRedirected(final Streamer from) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (from == streamer) {
                    // The REDIRECT state carries the current dataSource to the listener.
                    setState(State.REDIRECT, dataSource);
                }
            }
        });
    }

    @Override
    public void prepareAsync() {
        // With no dataSource nothing changes, and the old streamer keeps running.
        if (dataSource != null) {
            streamer.stop();
            streamer = new Streamer(this);
            streamer.setVolume(volume);
            streamer.start(dataSource, streamType);
        }
    }

    @Override
    public void start() {
        if (_currentState == State.PAUSED) {
            // Only a paused stream resumes in place; any other state connects anew.
            streamer.resume();
        } else {
            prepareAsync();
        }
    }

    @Override
    public void pause() {
        // No state is set here; PAUSED comes back through the streamer's report.
        streamer.pause();
    }

    @Override
    public void stop() {
        streamer.stop();
        if (_currentState != State.IDLE) {
            setState(State.STOPPED);
        }
    }

    @Override
    public void release() {
        // Stops the streamer but keeps the object, so a later start or prepareAsync can still call
        // it.
        streamer.stop();
    }

    @Override
    public boolean isPlaying() {
        return _currentState == State.STARTED;
    }

    @Override
    public void setVolume(float volume, boolean changeVolumeInAndroid) {
        this.volume = volume;
        streamer.setVolume(volume);
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public int getDuration() {
        return -1;
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public boolean isSeekEnabled() {
        return false;
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {
    }
}
