/*
 * Drives a lazily built ExoPlayer from the state machine of PlayerWrapper. prepareAsync loads
 * dataSource, and the player's callbacks map its buffering, ready and ended states onto the
 * wrapper's states through setState. start, pause, stop and isPlaying decide from the tracked
 * _currentState rather than by asking the player. One player instance serves every prepare until
 * release drops it. While no player exists, getters answer -1 or false and setters do nothing,
 * except setVolume, which stores the value for the next prepare.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sollavo.v2.utils.ServerLogHelper;

/**
 * Player on ExoPlayer (progressive streams and files); the default when the client features are
 * missing.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements Player.Listener {

    private SimpleExoPlayer player;

    public ExoPlayerWrapper(Context context) {
        super(context);
    }

    @Override
    public void prepareAsync() {
        if (dataSource == null) {
            return;
        }
        if (player == null) {
            player = new SimpleExoPlayer.Builder(_context).build();
            // the service reads position and duration off the main thread too (its position
            // timer)
            player.setThrowsWhenUsingWrongThread(false);
            player.addListener(this);
            // the builder's default buffering
            ServerLogHelper.getInstance(_context).sendExoplayerLog(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                    DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
        }
        // Applies the volume that setVolume stored, which may have been set before the player
        // existed.
        player.setVolume(volume);
        player.setMediaItem(MediaItem.fromUri(dataSource));
        setState(State.PREPARING);
        // Setting play-when-ready before prepare makes playback begin as soon as the player is
        // ready, with no separate start call.
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_BUFFERING) {
            setState(State.PREPARING);
        } else if (playbackState == Player.STATE_READY) {
            // PREPARED is emitted on the way out of PREPARING, which also happens after a mid-play
            // rebuffer. STARTED or PAUSED then follows from play-when-ready. STATE_IDLE changes
            // nothing but is still logged below.
            if (_currentState == State.PREPARING) {
                setState(State.PREPARED);
            }
            setState(player.getPlayWhenReady() ? State.STARTED : State.PAUSED);
        } else if (playbackState == Player.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE);
        }
        ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog(_currentState.name());
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The error is logged before setState, so the log records the state in which the error
        // happened.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(_currentState, error);
        setState(State.ERROR, error.getMessage());
    }

    @Override
    public void start() {
        // Only a PAUSED player resumes in place. In any other state, including STARTED, STOPPED or
        // before any prepare, start prepares dataSource again.
        if (player != null && _currentState == State.PAUSED) {
            player.setPlayWhenReady(true);
            setState(State.STARTED);
        } else {
            prepareAsync();
        }
    }

    @Override
    public void pause() {
        if (player != null && _currentState == State.STARTED) {
            player.setPlayWhenReady(false);
            setState(State.PAUSED);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            // The player is stopped but kept, so a later prepareAsync reuses it. An IDLE wrapper
            // stays IDLE.
            player.stop();
        }
        if (_currentState != State.IDLE) {
            setState(State.STOPPED);
        }
    }

    @Override
    public void release() {
        if (player != null) {
            // The listener is removed first, so no callback reaches this wrapper after release,
            // and the next prepareAsync builds a fresh player. The tracked state is left
            // unchanged.
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && _currentState == State.STARTED;
    }

    @Override
    public void setVolume(float volume, boolean changeVolumeInAndroid) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public int getPosition() {
        return player != null ? (int) player.getCurrentPosition() : -1;
    }

    @Override
    public int getDuration() {
        long duration = player != null ? player.getDuration() : -1;
        // ExoPlayer reports an unknown duration, as for a live stream, as a negative value, which
        // becomes -1 just like the no-player case.
        return duration < 0 ? -1 : (int) duration;
    }

    @Override
    public void seekTo(int msec) {
        if (player != null) {
            // Negative targets clamp to 0, so seekTo(-5000) seeks to the start.
            player.seekTo(Math.max(0, msec));
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return player != null && player.isCurrentWindowSeekable();
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed, pitch));
        }
    }

    /**
     * The player loads on the main thread.
     */
    @Override
    public void changePlayedUrl(String streamUrl) {
        if (streamUrl != null && !streamUrl.isEmpty()) {
            // dataSource changes at once on the calling thread, while the prepare is only posted.
            // If several calls come quickly, each posted prepare reads the latest URL.
            dataSource = streamUrl;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    prepareAsync();
                }
            });
        }
    }
}
