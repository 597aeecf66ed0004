package com.sollavo.core.player;

import android.content.Context;

/**
 * Base of the players the service drives (Cast, Native, Streamer, ExoPlayer): keeps the state and
 * reports each change to the one state listener.
 */
public abstract class PlayerWrapper {

    public enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper playerWrapper, PlayerWrapper.State newState, String extra);
    }

    protected Context _context;
    /**
     * Every player starts IDLE; reset brings it back there.
     */
    protected PlayerWrapper.State _currentState = State.IDLE;
    protected boolean internetGone;
    protected String dataSource;
    protected float volume = 1f;
    /**
     * One listener only; setting another replaces it.
     */
    private StateListener _stateListener;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public void setStateListener(PlayerWrapper.StateListener listener) {
        _stateListener = listener;
    }

    public PlayerWrapper.State getState() {
        return _currentState;
    }

    public void setState(PlayerWrapper.State state) {
        setState(state, null);
    }

    /**
     * @param extra what the state carries to the listener, e.g. the redirect of REDIRECT
     */
    public void setState(PlayerWrapper.State state, String extra) {
        // Stored before the listener runs, so getState inside it returns the new state; each call
        // is reported, even a repeated state.
        _currentState = state;
        if (_stateListener != null) {
            _stateListener.onStateChanged(this, state, extra);
        }
    }

    public void setDataSource(String url) {
        dataSource = url;
    }

    public String getDataSource() {
        return dataSource;
    }

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public void forcedStop() {
        stop();
    }

    /**
     * Releases first, then reports IDLE.
     */
    public void reset() {
        release();
        setState(State.IDLE);
    }

    public abstract void release();

    public abstract boolean isPlaying();

    public abstract void setVolume(float volume, boolean changeVolumeInAndroid);

    public float getVolume() {
        return volume;
    }

    public void setPosition(int milliseconds) {
        seekTo(milliseconds);
    }

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract void seekTo(int msec);

    public abstract boolean isSeekEnabled();

    /**
     * @param speed tempo (1 = normal)
     * @param pitch pitch (1 = normal)
     */
    public abstract void setPlayingSpeed(float speed, float pitch);

    /**
     * A player that cannot play backwards steps back one second times the rate on each call.
     */
    public void rewinds(float playbackRate) {
        // Position 10000 at rate 2 seeks to 8000; rate 1.5 steps 1500 ms. With no position (-1)
        // the target is negative.
        seekTo(getPosition() - (int) (1000 * playbackRate));
    }

    public void changePlayedUrl(String streamUrl) {
        // A null or empty URL leaves the source and the player unchanged.
        if (streamUrl != null && !streamUrl.isEmpty()) {
            dataSource = streamUrl;
            prepareAsync();
        }
    }

    public void setInternetLost(boolean isInternetLost) {
        internetGone = isInternetLost;
    }

    public void bufferingOnLooseConnection() {
        internetGone = true;
    }

    public void connectionBack() {
        internetGone = false;
    }
}
