/*
 * Stand-in (stubs/) of the YouTube player API's YouTubePlayerFragment (not served): the platform
 * fragment of the player; the app only names the type (it uses YouTubePlayerSupportFragment).
 */
package com.google.android.youtube.player;

import android.app.Fragment;

public class YouTubePlayerFragment extends Fragment {
}
