/*
 * Stand-in (stubs/) of the YouTube player API's YouTubePlayer (not served): the player that
 * YouTubePlayerSupportFragment.initialize hands over. The stand-in accepts loads, cues, play,
 * pause and seeks and reports them to its listeners, but plays nothing.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        /**
         * The real enum also has DEFAULT and MINIMAL.
         */
        CHROMELESS
    }

    enum ErrorReason {
        NOT_PLAYABLE
    }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    void loadPlaylist(String playlistId);

    void cueVideo(String videoId);

    void cuePlaylist(String playlistId);

    void play();

    void pause();

    void seekToMillis(int milliseconds);

    boolean isPlaying();

    int getCurrentTimeMillis();

    int getDurationMillis();

    void release();
}
