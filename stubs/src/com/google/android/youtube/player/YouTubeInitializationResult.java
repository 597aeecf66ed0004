/*
 * Stand-in (stubs/) of the YouTube player API's YouTubeInitializationResult (not served): why a
 * player could not be initialised. The stand-in player always initialises; SERVICE_MISSING is for
 * a caller that reports a failure to an OnInitializedListener.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * The real enum has more results, SUCCESS among them.
     */
    SERVICE_MISSING
}
