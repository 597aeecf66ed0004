/*
 * Wraps one android.media.MediaPlayer at a time behind the PlayerWrapper states. prepareAsync
 * releases any old player, then builds and configures a new one for dataSource; onPrepared starts
 * it. The MediaPlayer's callbacks report prepared, error and completion as state changes. Start,
 * stop, seek, position, duration and speed act on the player only in the LOADED states; otherwise
 * they do nothing or return -1, except start, which prepares again.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.PowerManager;

import com.sollavo.core.utils.Logger;

import java.util.EnumSet;

/**
 * Player on Android's MediaPlayer: prerolls, HLS and on-demand content (and everything when
 * ExoPlayer is off and the stream is not continuous).
 */
public class NativePlayerWrapper extends PlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * These are the states in which the MediaPlayer has been prepared, so start, stop, seek,
     * position and duration are valid.
     */
    private static final EnumSet<State> LOADED = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE);

    private MediaPlayer mediaPlayer;

    public NativePlayerWrapper(Context context) {
        super(context);
    }

    @Override
    public void prepareAsync() {
        // Releasing first leaves at most one player after each call; with no data source, none is
        // left.
        release();
        if (dataSource == null) {
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(dataSource);
            // The saved volume is applied to the new player, because setVolume may have been
            // called before the player existed.
            mediaPlayer.setVolume(volume, volume);
            setState(State.PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.logE("NativePlayerWrapper: cannot open " + dataSource, e);
            setState(State.ERROR, e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(State.PREPARED);
        // Only the current player is started, so a callback from a player that was replaced
        // meanwhile starts nothing.
        if (mp == mediaPlayer) {
            mp.start();
            setState(State.STARTED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(State.ERROR, what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.PLAYBACK_COMPLETE);
    }

    @Override
    public void start() {
        if (mediaPlayer != null && LOADED.contains(_currentState)) {
            mediaPlayer.start();
            setState(State.STARTED);
        } else {
            // From IDLE, STOPPED, ERROR or PREPARING the player is built anew, because a stopped
            // MediaPlayer must be prepared again before it can start.
            prepareAsync();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && _currentState == State.STARTED) {
            mediaPlayer.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null && (LOADED.contains(_currentState))) {
            mediaPlayer.stop();
        }
        // STOPPED is reported even when there is no player, except when the state is IDLE.
        if (_currentState != State.IDLE) {
            setState(State.STOPPED);
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && _currentState == State.STARTED;
    }

    @Override
    public void setVolume(float volume, boolean changeVolumeInAndroid) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public int getPosition() {
        return mediaPlayer != null && LOADED.contains(_currentState) ? mediaPlayer.getCurrentPosition() : -1;
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null && LOADED.contains(_currentState) ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public void seekTo(int msec) {
        if (mediaPlayer != null && LOADED.contains(_currentState)) {
            // Negative targets clamp to 0. For example, at 800 ms, rewinds(1) asks for -200 and
            // seeks to the start.
            mediaPlayer.seekTo(Math.max(0, msec));
        }
    }

    @Override
    public boolean isSeekEnabled() {
        // Seeking is off before loading, when getDuration gives -1, and for media without a
        // positive length.
        return getDuration() > 0;
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {
        // PlaybackParams exist only from Android 6.0 (API 23); below that the speed is left
        // unchanged.
        if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && LOADED.contains(_currentState)) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
        }
    }

    /**
     * The network is back: the service plays the stream again.
     */
    public void internetGain() {
        internetGone = false;
    }
}
