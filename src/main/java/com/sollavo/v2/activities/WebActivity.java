/*
 * Shows a web page inside the player screen of PlayerBaseActivity, taking its URL, title and
 * options from intent extras. getWebActivityIntent packs the extras. onCreate reads them back to
 * fix the orientation, set up the WebView and load the URL, and getToolbarTitle and
 * getNavigationResId read them again for the toolbar. Back steps through the page history before
 * it leaves the screen, and a retry reloads the page.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.analytics.AnalyticsHelper;

/**
 * A web page (a post's link, a show's web stream, a video that the player cannot play) in the
 * app, with the mini player below it.
 */
public class WebActivity extends PlayerBaseActivity {
    /**
     * Keys of the intent extras. Nothing is copied into fields; every use reads the value again
     * from getIntent().
     */
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";
    protected static final String IS_VIDEO_KEY = "com.sollavo.kiss.WebActivity.IS_VIDEO_KEY";

    private WebView webView;
    private View progress;

    /**
     * @param title    null: the page's own title
     * @param isVideo  the page plays a video: it may start without a tap
     */
    public static Intent getWebActivityIntent(Activity context, String url, String title, boolean allowsLandscape,
                                              boolean showMenuButton, boolean isVideo) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        intent.putExtra(IS_VIDEO_KEY, isVideo);
        // The title is left out when null, so a later getStringExtra(TITLE_KEY) returning null
        // tells the page to show the page's own title.
        if (title != null) {
            intent.putExtra(TITLE_KEY, title);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false, so an intent without it is held in portrait; this is
        // requested before the layout is set.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.web_activity);
        progress = findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The gesture rule is the inverse of the video flag: a video page gets false and may play
        // at once, while any other page, or an intent without the flag, needs a tap first.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!getIntent().getBooleanExtra(IS_VIDEO_KEY, false));
        // Every load, including links followed inside the WebView, shows the progress view when it
        // starts and hides it when it finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // With no title from the intent, the toolbar follows whichever page finished
                // loading last.
                if (getIntent().getStringExtra(TITLE_KEY) == null) {
                    setToolbarTitle(view.getTitle());
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    @Override
    protected String getToolbarTitle() {
        return getIntent().getStringExtra(TITLE_KEY);
    }

    @Override
    protected int getNavigationResId() {
        return getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false) ? R.drawable.ic_drawer : 0;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reports the intent's URL, not the page now shown, and each pause reports a
        // close, so a visit broken by pauses reports several opens.
        AnalyticsHelper.reportOpenWebActivity(getIntent().getStringExtra(URL_KEY));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.reportCloseWebActivity();
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press that comes before onCreate has set the WebView.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The page shows nothing of the playing show or of fetched models, so these callbacks are
     * empty.
     */
    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    @Override
    protected void retryMainModelRequest() {
        webView.reload();
    }
}
