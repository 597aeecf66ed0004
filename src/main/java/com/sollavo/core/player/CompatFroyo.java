/*
 * Keeps one static audio focus listener, the PlaybackService instance, to request and drop
 * permanent focus on the music stream. createAudioFocus must run first, because until it sets a
 * non-null listener, request and abandon do nothing.
 */
package com.sollavo.core.player;

import android.media.AudioManager;

/**
 * Audio focus of the playback service: the service itself hears the focus changes.
 */
public class CompatFroyo {
    private static AudioManager.OnAudioFocusChangeListener focusListener;

    public static void createAudioFocus() {
        focusListener = PlaybackService.getInstance();
    }

    public static void requestAudioFocus(AudioManager am) {
        if (focusListener != null) {
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public static void abandonAudioFocus(AudioManager am) {
        if (focusListener != null) {
            am.abandonAudioFocus(focusListener);
        }
    }
}
