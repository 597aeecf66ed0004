/*
 * Plays a YouTube video or playlist, chosen by a URL in the launching intent, on a screen that
 * also has a toolbar title, a description text and the app's mini player. onCreate and onNewIntent
 * both go through manageIntent. It reads the extras, fills the views, stores mUrl and swaps in a
 * fresh player fragment initialised with this activity as listener. onInitializationSuccess then
 * keeps the player and cues content parsed from mUrl. The player and the radio playback service
 * are kept apart: a playing video stops the service, and tapping play on the mini player pauses
 * the video. A NOT_PLAYABLE error hands the same URL to WebActivity and closes this screen.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

public class EmbeddedVideoActivity extends PlayerBaseActivity implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlaybackEventListener,
        YouTubePlayer.PlayerStateChangeListener {

    /**
     * Intent extra keys, written by getEmbeddedActivityIntent and read by onCreate, manageIntent
     * and onError; writer and reader must use the same strings.
     */
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";
    protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";
    /**
     * Set from the intent in manageIntent, replaced by a fallback in onInitializationSuccess when
     * null or empty, and also sent to analytics and to WebActivity.
     */
    protected String mUrl;
    /**
     * Read once in onCreate. It picks the navigation icon and decides whether the home button
     * finishes the activity; onNewIntent does not update it.
     */
    protected boolean mShowDrawerButton;
    private YouTubePlayerFragment mYouTubePlayerFragment;
    private static final String TAG = EmbeddedVideoActivity.class.getSimpleName();
    private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
    private KissActionBar actionBar;
    private TextView descriptionTextView;
    /**
     * Null until initialisation succeeds and again after onDestroy releases it, so callers
     * null-check it.
     */
    private YouTubePlayer mYouTubePlayer;

    /**
     * Only non-null title and summary are stored, so manageIntent reads a missing one as null. The
     * banner flag goes under a literal key rather than one of the constants above.
     */
    public static Intent getEmbeddedActivityIntent(Activity context, String url, String title, String summary, boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
        Intent intent = new Intent(context, EmbeddedVideoActivity.class);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        if (title != null) {
            intent.putExtra(TITLE_KEY, title);
        }

        if (summary != null) {
            intent.putExtra(SUMMARY_KEY, summary);
        }
        intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners);
        return intent;
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void retryMainModelRequest() {
    }

    @Override
    protected void showErrorMessage(String message) {
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
    }

    /**
     * Drawer mode shows the drawer icon; otherwise the theme's homeAsUpIndicator is resolved,
     * following references, and 0 is returned if the theme lacks that attribute.
     */
    @Override
    protected int getNavigationResId() {

        int resId;
        if (mShowDrawerButton) {
            resId = R.drawable.ic_drawer;
        } else {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.homeAsUpIndicator, tv, true)) {
                resId = tv.resourceId;
            } else {
                resId = 0;
            }
        }
        return resId;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home closes the screen only in back-arrow mode; in drawer mode the press goes to the
        // base class.
        if (!mShowDrawerButton && item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        try {
            mYouTubePlayer = youTubePlayer;
            mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            mYouTubePlayer.setPlaybackEventListener(this);
            mYouTubePlayer.setPlayerStateChangeListener(this);
            if (mUrl == null || TextUtils.isEmpty(mUrl)) {
                mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
            }
            // When the player restored its own state, nothing is cued again, so its restored
            // content is kept. Cueing prepares content without starting playback.
            if (!wasRestored) {
                // A "list=" parameter takes precedence and everything after its last occurrence is
                // the playlist ID; otherwise everything after the last "v=" is the video ID, each up
                // to the next parameter. Example: "...watch?v=abc&list=PL1" cues playlist "PL1",
                // "watch?v=abc&t=42s" video "abc". A URL with neither marker passes the whole URL
                // but its first character, because lastIndexOf returns -1 and -1 + 2 gives 1.
                if (mUrl.lastIndexOf("list=") != -1) {
                    String playlistID = mUrl.substring(mUrl.lastIndexOf("list=") + "list=".length()).split("&")[0];
                    mYouTubePlayer.cuePlaylist(playlistID);
                } else {
                    String videoID = mUrl.substring(mUrl.lastIndexOf("v=") + "v=".length()).split("&")[0];
                    mYouTubePlayer.cueVideo(videoID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Logger.logD("Error to init youtube player");
    }

    @Override
    public void onPlayTapped() {
        super.onPlayTapped();
        try {
            if (mYouTubePlayer != null) {
                mYouTubePlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that getNavigationResId already sees the intent's value if
        // the base class asks for it during its own setup.
        mShowDrawerButton = this.getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embedded_video_activity);
        actionBar = findViewById(R.id.embeddedVideoKissActionBar);
        descriptionTextView = findViewById(R.id.embeddedVideoTextView);
        // Must come after the views are found, because manageIntent writes descriptionTextView.
        manageIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground reports an open with the current URL; onPause reports the
        // matching close.
        AnalyticsHelper.reportOpenWebActivity(mUrl);
        MiniPlayerView player = getMiniPlayerView();
        player.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
        player.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.reportCloseWebActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        manageIntent();
    }

    private void manageIntent() {
        // Only forces portrait. When landscape is allowed, no orientation request is made, so any
        // earlier one stays in effect.
        boolean allowLandscape = getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false);
        if (!allowLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String title = getIntent().getStringExtra(TITLE_KEY);
        setToolbarTitle(title);

        String summary = getIntent().getStringExtra(SUMMARY_KEY);
        // An empty or missing summary falls back to the title, which may itself be null.
        if (!TextUtils.isEmpty(summary)) {
            descriptionTextView.setText(summary);
        } else {
            descriptionTextView.setText(title);
        }

        mUrl = getIntent().getStringExtra(URL_KEY);
        Logger.logE(String.format("Web activity url [%s]", mUrl));
        Log.d(TAG, "url: " + mUrl);
        PlayerYouTubeFrag playerFrag = PlayerYouTubeFrag.newInstance(mUrl);
        // commitAllowingStateLoss keeps the swap from throwing if state was already saved. init
        // then starts initialisation, which ends in onInitializationSuccess or
        // onInitializationFailure.
        getSupportFragmentManager().beginTransaction().replace(R.id.youtube_container, playerFrag).commitAllowingStateLoss();
        playerFrag.init(this);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy and nulled, so no callback can reach a released player.
        if (mYouTubePlayer != null) {
            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPlaying() {
        try {
            // If getInstance returned null, the call would throw; the exception is printed and the
            // video keeps playing.
            if (PlaybackService.getInstance().isPlaying()) {
                PlaybackServiceHelper.stop(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onBuffering(boolean isBuffering) {
    }

    @Override
    public void onSeekTo(int newPositionMillis) {
    }

    /**
     * YouTubePlayerSupportFragment subclass. newInstance stores the URL in its arguments under
     * "url". init is private, but the outer activity can call it because the class is nested, and
     * it passes the class-level API key.
     */
    public static class PlayerYouTubeFrag extends YouTubePlayerSupportFragment {
        public static PlayerYouTubeFrag newInstance(String url) {
            PlayerYouTubeFrag playerYouTubeFrag = new PlayerYouTubeFrag();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            playerYouTubeFrag.setArguments(bundle);
            return playerYouTubeFrag;
        }

        private void init(YouTubePlayer.OnInitializedListener listener) {
            initialize(YOUTUBE_API_KEY, listener);
        }
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onLoaded(String videoId) {
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoEnded() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // Only NOT_PLAYABLE is handled; other reasons leave the screen as it is.
        if (errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
            String redirectMessage = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);
            Toast.makeText(this, redirectMessage, Toast.LENGTH_SHORT).show();
            Intent intent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().getStringExtra(TITLE_KEY), false, false, false);

            // The activity is finished before the WebActivity intent, built with the same URL and
            // title, is started through the base class's five-argument startActivity.
            finish();
            startActivity(intent, null, true, false, false);
        }
    }
}
