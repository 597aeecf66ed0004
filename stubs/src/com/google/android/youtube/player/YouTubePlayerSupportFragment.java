/*
 * Stand-in (stubs/) of the YouTube player API's YouTubePlayerSupportFragment (not served): a
 * support fragment with an empty player view. initialize() hands the listener a stand-in player
 * once the fragment has started (at once if it already has). The player accepts loads, cues, play,
 * pause and seeks and reports them to its listeners on the main looper, but plays nothing: its
 * position moves only by seeks and its duration is 0. A video or playlist id that is not made of
 * letters, digits, '-' and '_' is not playable. A released player throws IllegalStateException.
 */
package com.google.android.youtube.player;

import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Gives the listener a new in-memory player once the fragment has started. developerKey is ignored
 * here, while the YouTube service checks it, and wasRestored is always false. A second initialize
 * before start replaces the pending listener without telling the first one.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener pendingListener;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        pendingListener = listener;
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        deliver();
    }

    private void deliver() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        pendingListener = null;
        if (listener != null) {
            listener.onInitializationSuccess(this, new Player(), false);
        }
    }

    private static class Player implements YouTubePlayer {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;
        private String loadedId;
        private boolean playing;
        private int position;
        private boolean released;

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        /**
         * The style is ignored and the view stays empty; in the YouTube player, CHROMELESS hides
         * the player controls.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
            checkNotReleased();
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            checkNotReleased();
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            checkNotReleased();
            stateListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            load(videoId, true);
        }

        @Override
        public void loadPlaylist(String playlistId) {
            load(playlistId, true);
        }

        @Override
        public void cueVideo(String videoId) {
            load(videoId, false);
        }

        @Override
        public void cuePlaylist(String playlistId) {
            load(playlistId, false);
        }

        /**
         * Only onLoading, onLoaded, onVideoStarted, onError and onPlaying are ever sent. The
         * YouTube player also reports buffering and the end of a video, and neither is sent by
         * this stub.
         */
        private void load(final String id, final boolean start) {
            checkNotReleased();
            final boolean playable = id != null && id.matches("[A-Za-z0-9_-]+");
            loadedId = playable ? id : null;
            playing = playable && start;
            position = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                        if (!playable) {
                            stateListener.onError(ErrorReason.NOT_PLAYABLE);
                            return;
                        }
                        stateListener.onLoaded(id);
                        if (start) {
                            stateListener.onVideoStarted();
                        }
                    }
                    if (start && playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                }
            });
        }

        @Override
        public void play() {
            checkNotReleased();
            if (loadedId != null && !playing) {
                playing = true;
                post(true);
            }
        }

        @Override
        public void pause() {
            checkNotReleased();
            if (playing) {
                playing = false;
                post(false);
            }
        }

        private void post(final boolean nowPlaying) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        if (nowPlaying) {
                            playbackListener.onPlaying();
                        } else {
                            playbackListener.onPaused();
                        }
                    }
                }
            });
        }

        @Override
        public void seekToMillis(final int milliseconds) {
            checkNotReleased();
            position = milliseconds;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onSeekTo(milliseconds);
                    }
                }
            });
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
            checkNotReleased();
            return position;
        }

        @Override
        public int getDurationMillis() {
            checkNotReleased();
            return 0;
        }

        @Override
        public void release() {
            released = true;
            playing = false;
            playbackListener = null;
            stateListener = null;
        }
    }
}
