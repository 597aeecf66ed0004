/*
 * Drives the full-screen player screen. It shows the played show in a hero view, alternating with
 * a native ad on a timer, or, when the intent carries a URL, an embedded YouTube player. It also
 * offers download, share, contact, speed, reminder and voice controls. onCreate reads the intent
 * extras, then setupExpandedPlayer picks the player type and collapses unneeded buttons to zero
 * width. A fresh launch with AUTOPLAY then goes through invokePlay, which may request a preroll
 * through mOnPlayHandler before play starts. Download status arrives as broadcasts, registered in
 * onResume and dropped in onPause, and setDownloadState turns each change into button visibility;
 * in VIDEOPLAYER mode the transport overrides drive mYouTubePlayer instead of the base class
 * playback.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.clockbyte.admobadapter.AdViewHelper;
import com.clockbyte.admobadapter.AdmobFetcher;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.CastPlayerWrapper;
import com.sollavo.core.player.NativePlayerWrapper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.SpeedListAdapter;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives click, native-ad, YouTube initialization, playback-event, player-state and
 * reminder-schedule callbacks on this one instance, so all those callbacks read and write the same
 * fields below (mShow, mUrl, mYouTubePlayer, playerType) rather than keeping state of their own.
 */
public class ExpandedPlayerActivity extends DrawerBaseActivity implements View.OnClickListener, AdmobFetcher.AdmobListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener, RemindersManager.Listener
{
    private static final String TAG = "ExpandedPlayerActivity";

    private static final int DELETE_BUTTON = 68473421;

    /**
     * Intent extra keys. onCreate reads SHOW_MODEL_KEY as a parcelable ShowModel, copies
     * BY_SHOWS_KEY into the preference settings, uses SHAREDNAME_KEY to decide on autoplay, and
     * reads ISPLAYABLE (default true) to mark a scheduled show that cannot be played yet. URL_KEY,
     * TITLE_KEY, SUMMARY_KEY and ALLOW_LANDSCAPE_KEY are written by getVideoIntent and read back
     * when setting up the video player.
     */
    public static final String SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY";
    public static final String BY_SHOWS_KEY = "com.sollavo.activities.expanded.BYSHOWS";
    public static final String SHAREDNAME_KEY = "com.sollavo.activities.expanded.SHAREDNAME";
    public static final String ISPLAYABLE = "com.sollavo.activities.expanded.ISPLAYABLE";
    protected static final String TITLE_KEY = "com.sollavo.activities.expanded.WEB_TITLE_KEY";
    protected static final String SUMMARY_KEY = "com.sollavo.activities.expanded.WEB_SUMMARY_KEY";
    protected static final String URL_KEY = "com.sollavo.activities.expanded.WEB_URL_KEY";
    /**
     * getToolbarTitle reads AS_HOME_KEY with a default of true, so only an intent that sets it
     * false keeps the screen out of home mode; getVideoIntent does this. CLOSE_OPENED_KEY makes
     * closeIfNeeded finish the screen, both on creation and on onNewIntent.
     */
    public static final String AS_HOME_KEY = "com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME";
    public static final String FROM_DEEP_LINK = "com.sollavo.activities.expanded.FROMDEEPLINK";
    public static final String CLOSE_OPENED_KEY = "com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.expanded.SHOW_MENU_BUTTON_KEY";

    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.expanded.ALLOW_LANDSCAPE_KEY";

    /**
     * AUTOPLAY starts playback, but only on a fresh creation. ENDLESS_KEY makes invokePlay take
     * the on-demand path, with its preroll and stream checks, even for a show whose tense is not
     * PAST.
     */
    public static final String AUTOPLAY = "com.sollavo.activities.expanded.AUTOPLAY";
    public static final String ENDLESS_KEY = "com.sollavo.activities.expanded.ENDLESS";

    /*
     * API key used to initialize the YouTube player; replace with your own key.
     */
    private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    private MediaRouteButton mMediaRouteButton;


    public static final String AUTOOPENPLAYER = "com.sollavo.activities.expanded.AUTOOPENPLAYER";

    /**
     * closePlayer gets its own listener in onCreate and downloadedShow gets none; the other
     * buttons are bound to this class's onClick in setupExpandedPlayer. Buttons are hidden by
     * setting their layout width to 0, while the download views switch visibility in
     * setDownloadState.
     */
    private ImageView closePlayer, contactUs, shareBtn, downloadShow, downloadedShow, deleteDownloadedShow, voiceButton;
    private ImageView speedButton, reminderButton;

    private DonutProgress downloadProgress;
    private MiniPlayerView mMiniPlayer;
    private ShowModel mShow;
    private HeroView mHeroView;
    private ActionBarListener _actionListener;
    /**
     * Last download status applied by setDownloadState, starting at the int default 0. Each
     * incoming status is compared with it, so the view switch runs only when the status actually
     * changes.
     */
    private int _previousDownloadState;
    /**
     * True when onCreate got no saved state, meaning a fresh launch rather than a re-creation.
     * Autoplay and stored-position handling happen only then, so re-creating the screen does not
     * start playback again.
     */
    private boolean isNotSavedInstanceExists;
    private BroadcastReceiver _downloadManagerBroadcastReceiver;


    private boolean isPlayable;
    /**
     * Set to POSTPLAYER in onCreate, then setupExpandedPlayer may switch it. It becomes
     * VIDEOPLAYER when a URL extra is present, and LIVEPLAYER when the show is the station's
     * current show or when home mode has no show. It is pushed into the mini player and decides
     * the ad timer, reminder loading and the speed-button width.
     */
    private MiniPlayerView.PlayerType playerType;

    /**
     * firstTimerStart guards heroAdTimer.schedule in onAdFetched. A java.util.Timer throws
     * IllegalStateException when the same TimerTask is scheduled twice, and onAdFetched runs again
     * after every prefetchNewAd.
     */
    boolean firstTimerStart = true;
    Timer heroAdTimer;
    TimerTask timerTask;

    /**
     * youtubeContainer hosts PlayerYouTubeFrag. mYouTubePlayer is set only in
     * onInitializationSuccess and cleared whenever it is released, so every use checks it for null
     * first.
     */
    private FrameLayout youtubeContainer;
    private YouTubePlayer mYouTubePlayer;
    protected String mUrl;
    private boolean isFromDeepLink = false;
    private boolean isFullPlayerAsHome = false;
    /**
     * Mirrors AS_HOME_KEY. handleShowOnExit uses it to stop playback when the page config asks for
     * a full-player home but this intent opted out of it.
     */
    private boolean reallyUseFull = true;

    /**
     * Set by playNow(PrerollModel) when a preroll was passed. The first PAUSED state after that
     * clears it and restores the speed button in onPlaybackStateChanged.
     */
    private boolean playedPreroll;

    /**
     * False when the intent's shared name is "hero", which blocks autoplay in onCreate.
     */
    private boolean shouldStartPlay;

    /**
     * Hero bitmap captured when the download button is tapped. It is written to preferences under
     * the show's stream URL once the download completes.
     */
    Bitmap downloadedShowBmp = null;

    private AlertDialog.Builder prerollAdBuilder;

    /**
     * WebView shown inside the iFrame preroll dialog. It is set back to null when the timed
     * dismissal runs.
     */
    private WebView prerollAdView;

    /**
     * Cleared when the preroll page opens a tel: link, so the timed dismissal skips playNow(). It
     * is reset to true after each dismissal.
     */
    private boolean shouldContinuePlayAfterPreroll = true;

    /**
     * Y coordinate of the last ACTION_DOWN and ACTION_UP on the hero container. 0 means no
     * coordinate has been recorded, and the close gesture compares the two values.
     */
    private float touchDownY;

    private float touchUpY;

    /**
     * Records whether the hero view or the native ad is showing at the top. The timer task flips
     * it and sets the visibility of the two views to match.
     */
    TopContainerType topContainerType = TopContainerType.HEROVIEW;

    private enum TopContainerType
    {HEROVIEW, AD}

    ;

    /**
     * Ad view bound by onAdFetched; it is one of two containers, chosen by ad format. The timer
     * task shows and hides whichever container was bound last.
     */
    NativeAdView adView;

    /**
     * Created only when the client features carry an ads model, and set to fetch one ad at a time.
     * It is asked for a new ad each time the timer switches back to the hero view.
     */
    AdmobFetcher admobFetcher;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {

        // Let the content be laid out behind the system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // These flags let content draw under the status and navigation bars on KitKat and
            // later, with a layout that stays stable as the bars show and hide.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }

        getWindow().getAttributes().format = PixelFormat.RGBA_8888;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.expanded_player_activity);
        // closeIfNeeded can call finish() here but does not return, so the setup below still runs.
        // The isFinishing() check later in this method keeps a closed screen from starting
        // playback.
        closeIfNeeded();
        mHeroView = (HeroView) findViewById(R.id.showDetailsHeroView);
        youtubeContainer = (FrameLayout) findViewById(R.id.youtube_container);

        mMiniPlayer = getMiniPlayerView();

        if (mMiniPlayer != null)
        {
            // isFullPlayerAsHome is assigned only in getToolbarTitle, so this reads whatever that
            // override has computed by this point. In home mode the mini player's buttons are
            // disabled.
            mMiniPlayer.setButtonsEnabling(!isFullPlayerAsHome);
        }

        configureHeroView(mHeroView);
        playerType = MiniPlayerView.PlayerType.POSTPLAYER;

        mUrl = getIntent().getStringExtra(URL_KEY);

        // mShow may be null here. setupExpandedPlayer then falls back to the played show, and
        // after that to the last played show or the station's current show.
        mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);


        // Stored in the preference singleton rather than on this screen, so the BY_SHOWS_KEY
        // choice outlives the activity.
        PreferenceSettings.getInstance().setSwitchByShows(getIntent().getBooleanExtra(BY_SHOWS_KEY, false));

        closePlayer = (ImageView) findViewById(R.id.close_player_button);

        voiceButton = (ImageView) findViewById(R.id.voice_recognition_button);

        downloadShow = (ImageView) findViewById(R.id.download_button);
        downloadedShow = (ImageView) findViewById(R.id.downloaded_indicator);
        downloadProgress = (DonutProgress) findViewById(R.id.content_loading);
        deleteDownloadedShow = (ImageView) findViewById(R.id.remove_downloaded_button);

        mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        // The cast button appears only when the app config enables Chromecast and the cast
        // framework sets it up without throwing. Any failure hides the button instead of ending
        // onCreate.
        if (AppConfigDataStore.getInstance().isChromecastEnabled())
        {
            try
            {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mMediaRouteButton.setVisibility(View.GONE);
            }
        }
        else
        {
            mMediaRouteButton.setVisibility(View.GONE);
        }

        // In home mode this screen acts as the app's main page. It runs full screen, the close
        // button becomes the drawer icon and opens the drawer, and the drawer is unlocked; in any
        // other mode the drawer stays locked.
        if (isFullPlayerAsHome)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            closePlayer.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_drawer));
            unlockDrawer();
        }
        else
        {
            lockDrawer();
        }

        closePlayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {

                if (!isFullPlayerAsHome)
                {
                    closeExpandedPlayer();
                }
                else
                {
                    openDrawer();
                }
            }
        });

        contactUs = (ImageView) findViewById(R.id.contact_us_button);
        shareBtn = (ImageView) findViewById(R.id.share_button);
        speedButton = (ImageView) findViewById(R.id.speed_button);
        reminderButton = (ImageView) findViewById(R.id.show_reminder_button);

        // The speed button starts at wrap-content width. setupExpandedPlayer sets it to 0 for
        // video or live playback, and playNow and onPlaybackStateChanged change it around a
        // preroll.
        ViewGroup.LayoutParams params = speedButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        speedButton.setLayoutParams(params);

        // The action listener performs share, contact and download actions for a show.
        // setupHeroView keeps its show in step with the hero view.
        _actionListener = new ActionBarListener(this);

        // The screen watches the downloads from its creation to its destruction (onDestroy), so
        // a download goes on while the screen is hidden.
        try
        {
            ShowsDownloadManager.getInstance(this).register();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        isNotSavedInstanceExists = savedInstanceState == null;

        // Swipe down on the hero area to close the player. The gesture is ignored in home mode,
        // where this screen has nothing to close to.
        findViewById(R.id.expanded_hero_container).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {

                if (!isFullPlayerAsHome)
                {

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            touchDownY = event.getY();
                            // the lift point of an earlier gesture is no part of this one
                            touchUpY = 0;

                            // Returning true claims the gesture; Android delivers the later
                            // ACTION_UP of the same gesture only to a view that took its
                            // ACTION_DOWN.
                            return true;
                        case MotionEvent.ACTION_UP:
                            touchUpY = event.getY();
                            break;
                        default:
                            break;
                    }

                    // A value of 0 is treated as "no coordinate recorded yet". A down at y=120 and
                    // an up at y=480 gives touchDownY < touchUpY, a downward swipe, and closes the player.
                    if (touchDownY != 0 && touchUpY != 0 && touchDownY < touchUpY)
                    {
                        closeExpandedPlayer();
                    }

                }

                // Every event except ACTION_DOWN, and every event in home mode, is passed on to
                // the activity's own onTouchEvent, and its result is returned.
                return ExpandedPlayerActivity.super.onTouchEvent(event);
            }
        });

        // Must run after the views and mShow above are set. It reads the URL and the show to
        // choose playerType, and may call finish() when no show can be found.
        setupExpandedPlayer();

        // Video mode has no hero view to swap with, so the ad rotation is only prepared for the
        // other player types. The timer is created here but not started; onAdFetched starts it
        // once an ad has arrived.
        if (playerType != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {

            heroAdTimer = new Timer();
            timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // TimerTask.run executes on the timer's background thread. The view changes
                    // are posted to the UI thread because Android views may only be touched from
                    // that thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            // Each tick flips the top area. HEROVIEW to AD shows the ad and makes
                            // the hero invisible while keeping its space; AD to HEROVIEW hides the
                            // ad and prefetches the next one, so a fresh ad is ready for the
                            // following switch.
                            switch (topContainerType)
                            {
                                case HEROVIEW:
                                    topContainerType = TopContainerType.AD;
                                    adView.setVisibility(View.VISIBLE);
                                    mHeroView.setVisibility(View.INVISIBLE);
                                    break;
                                case AD:
                                    topContainerType = TopContainerType.HEROVIEW;
                                    adView.setVisibility(View.GONE);
                                    mHeroView.setVisibility(View.VISIBLE);
                                    admobFetcher.prefetchNewAd();
                                    break;
                            }
                        }
                    });
                }

            };

            // The fetcher exists only when client features with an ads model are loaded. Without
            // it onAdFetched never runs and the timer is never scheduled.
            ClientFeaturesModel clientFeature = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeature != null)
            {
                AdsModel adsModel = clientFeature.getFeatureAds();
                if (adsModel != null)
                {

                    firstTimerStart = true;

                    String adId = adsModel.getAdvancedNativeAd();

                    admobFetcher = new AdmobFetcher();
                    admobFetcher.addListener(this);
                    admobFetcher.setAdmobReleaseUnitId(adId);
                    // Single-ad mode, and prefetchAds starts the first request. Results come back
                    // through onAdFetched, because this activity was added as the listener.
                    admobFetcher.setSingleAd(true);
                    admobFetcher.prefetchAds(this);
                }
            }
        }

        boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY, false);
        isFromDeepLink = getIntent().getBooleanExtra(FROM_DEEP_LINK, false);
        // ISPLAYABLE defaults to true; false switches the mini player into its scheduled-show
        // setup.
        isPlayable = getIntent().getBooleanExtra(ISPLAYABLE, true);
        if (mMiniPlayer != null && !isPlayable)
        {
            mMiniPlayer.setupScheduledShow(isPlayable);
        }

        String sharedName = getIntent().getStringExtra(SHAREDNAME_KEY);
        // Example: a shared name of "hero" gives false, so autoplay is skipped; null or any other
        // name gives true.
        shouldStartPlay = sharedName == null || !sharedName.equals("hero");

        Log.d(TAG, "ExpandedPlayerActivity savedInstanceState=" + isNotSavedInstanceExists + " autoPlay=" + autoPlay);

        // A screen that setupExpandedPlayer (no show) or closeIfNeeded finished plays nothing.
        if (isNotSavedInstanceExists && !isFinishing())
        {
            // Both flags must be true. Then the reload flag is forced on and invokePlay runs.
            // Otherwise a stored position above 0 only turns the reload flag off, and nothing is
            // played here.
            if (shouldStartPlay & autoPlay)
            {
                PlaybackService.setShouldReload(true);
                Log.d(TAG, "should start autoplay selected show");
                invokePlay();
            }
            else if (getStoredPosition() > 0)
            {
                PlaybackService.setShouldReload(false);
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        // onNewIntent does not replace the intent returned by getIntent(), so only
        // CLOSE_OPENED_KEY of the new intent is acted on. Every other extra keeps its value from
        // the intent that created the screen.
        super.onNewIntent(intent);
        closeIfNeeded(intent);
    }

    private void closeIfNeeded(final Intent intent)
    {
        if (intent.getBooleanExtra(CLOSE_OPENED_KEY, false))
        {
            finish();
        }
    }

    private void closeIfNeeded()
    {
        closeIfNeeded(getIntent());
    }

    @Override
    protected String getToolbarTitle()
    {
        // Besides returning an empty title, this method computes isFullPlayerAsHome. The flag is
        // true only when the page config lists the full-player home type and the intent's
        // AS_HOME_KEY (default true) is also true. Example: the config lists the type but
        // getVideoIntent set AS_HOME_KEY to false, so the flag ends up false.
        isFullPlayerAsHome = isFullPlayerHome();
        reallyUseFull = getIntent().getBooleanExtra(ExpandedPlayerActivity.AS_HOME_KEY, true);
        isFullPlayerAsHome &= reallyUseFull;

        return "";
    }

    private boolean isFullPlayerHome()
    {
        // Returns true when the client-features pages or the page-features pages contain this
        // screen's type, as decided by searchForFullPlayerType. A missing model, pages model or
        // pages list on one side only skips that side, and both sides missing give false.
        boolean result = true;
        PageModel.Type type = getDrawerItemType();

        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        PageFeatureModel pagesFeatures = SollavoDataStore.getInstance().getPageFeatures();
        boolean isCFNotNull = clientFeatures != null && clientFeatures.getPagesModel() != null && clientFeatures.getPagesModel().getPages() != null;
        boolean isPFNotNull = pagesFeatures != null && pagesFeatures.getPagesModel() != null && pagesFeatures.getPagesModel().getPages() != null;

        if ((isCFNotNull && searchForFullPlayerType(clientFeatures.getPagesModel().getPages(), type)) || (isPFNotNull && searchForFullPlayerType(pagesFeatures.getPagesModel().getPages(), type)))
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public int getStoredPosition()
    {
        // For on-demand-only apps this is the last played podcast's stored position. Otherwise it
        // is the position saved under the played show's stream URL. An endless live show has no
        // position and gives 0, and so does the case with no played show.
        int position = 0;
        if (isOnDemandOnly)
        {
            PodcastOnlyModel storedShow = PreferenceSettings.getInstance().getLastPlayedShow();
            if (storedShow != null)
            {
                position = storedShow.getPlayedPosition();
            }
        }
        else
        {
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

            if (playedShow != null)
            {
                boolean isEndlessLive = playedShow.isLive() && playedShow.isEndless();
                if (!isEndlessLive)
                {
                    position = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
                }
            }
        }
        return position;
    }

    @Override
    protected boolean isMainScreen()
    {
        // In home mode this screen reports itself as the main screen.
        return isFullPlayerAsHome;
    }

    @Override
    protected PageModel.Type getDrawerItemType()
    {
        // Fixed type; isFullPlayerHome looks for it in the page lists.
        return PageModel.Type.FULLPLAYERHOME;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The toolbar's home arrow closes the player by the same path as the back key, including
        // the confirmation asked while a download is running.
        if (item.getItemId() == android.R.id.home)
        {
            closeExpandedPlayer();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean shouldInflateMenu()
    {
        return false;
    }

    @Override
    protected void onContentViewSet()
    {
        super.onContentViewSet();
    }

    private void configureHeroView(final HeroView hero)
    {
        // Prepares the hero view with no blurred background and no show info before any show is
        // bound; setupHeroView supplies the show later.
        hero.setBlurBackground(false);
        hero.setShowInfoVisibility(false);
        hero.configureHeroImage();
        hero.invalidate();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered here and removed in onStop, so played-show changes reach notifiedModelFetched
        // only while the screen is visible. The reminder schedule is loaded only for a live player
        // in an app that has a reminders page.
        PlaybackDataStore.getInstance().registerListener(this,
                PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);

        RemindersManager.getInstance().setOnScheduleReadyListener(this);
        if (playerType == MiniPlayerView.PlayerType.LIVEPLAYER && checkForRemindersPage())
        {
            RemindersManager.getInstance().loadSchedule();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each resume rebinds the hero view to mShow. For a past show in an app with downloads
        // enabled, it also refreshes the download buttons and listens for download broadcasts,
        // which onPause stops again.
        if (mShow == null)
        {
            Log.e(TAG, "onResume. Show is null. Closing activity.");
        }
        else
        {
            Logger.logE("ERROR: in OnCreate heroview success found " + (mHeroView != null));
            setupHeroView();
            ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
            boolean isDownloadsEnabled = clientFeaturesModel.isDownloadsEnabled(false);
            boolean showPassed = mShow.getTense() == DateHelper.Tense.PAST;
            // Example: downloads enabled and the show's tense PAST give true. A show with any
            // other tense never observes downloads.
            boolean shouldObserveDownload = isDownloadsEnabled && showPassed;

            if (shouldObserveDownload)
            {
                refreshDownloadState();
                observeDownloadNotifications();
            }

            // Station name and logo are set on every resume, so changes to them while the screen
            // was hidden show up.
            mMiniPlayer.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
            mMiniPlayer.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());

            // Re-applies this screen's player type, continuous-play flag and seek controls when
            // the mini player reports a different type from the one this screen chose.
            if (playerType != mMiniPlayer.getPlayerType())
            {
                boolean isContinuous = getIntent().getBooleanExtra("continuousPlay", false);
                mMiniPlayer.setPlayerType(playerType);
                mMiniPlayer.setContinuousPlay(isContinuous);
                mMiniPlayer.setSeekControlsVisibility();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops the download broadcasts registered in onResume. In video mode the YouTube position
        // is saved under mUrl. The video counts as finished only when the current time equals the
        // duration exactly, for example 120000 of 120000 ms. Exceptions from the player are
        // printed and ignored.
        stopObservingDownloadNotifications();

        try
        {
            if (playerType == MiniPlayerView.PlayerType.VIDEOPLAYER && mYouTubePlayer != null)
            {
                PreferenceSettings.getInstance().saveShowPosition(mUrl, mYouTubePlayer.getCurrentTimeMillis(), mYouTubePlayer.getDurationMillis());
                PreferenceSettings.getInstance().setShowFinished(mUrl, mYouTubePlayer.getCurrentTimeMillis() == mYouTubePlayer.getDurationMillis());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "Activity lifecycle. onStop called");

        // Clears the reminders listener and the played-show registration made in onStart, so no
        // callback reaches a stopped screen.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);

        PlaybackDataStore.getInstance().unregisterListener(this,
                PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);

        getMiniPlayerView().volumeMonitoring(false);

        // For a non-playable scheduled show whose played entry has an empty stream URL, the played
        // show is set back to the previous one.
        if (!isPlayable && PlaybackDataStore.getInstance().getPlayedShow() != null && TextUtils.isEmpty(PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl()))
        {
            PlaybackDataStore.getInstance().returnPreviousShow();
        }

        if (playerType == MiniPlayerView.PlayerType.LIVEPLAYER && checkForRemindersPage())
        {
            RemindersManager.getInstance().unregisterScheduleListener();
        }

        // Only a screen that is really closing decides whether to stop playback. A stop caused by
        // going to the background leaves playback alone.
        if (isFinishing())
        {
            handleShowOnExit();
        }

    }

    private void handleShowOnExit()
    {
        // Stops the service when nothing is playing or buffering and the last service action was
        // not PLAY. Live apps pass false when the screen was opened from a notification, and clear
        // that flag; otherwise they pass true. On-demand-only apps pass false. While something
        // plays, the service is stopped only when the config wants a full-player home but this
        // intent opted out.
        if (!PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering() && !TextUtils.equals(PlaybackServiceHelper.getLastAction(), "com.sollavo.core.player.action.PLAY"))
        {
            Logger.logE("ERROR: ExpandedPlayerActivity will stop service");
            if (!isOnDemandOnly)
            {
                if (PreferenceSettings.getInstance().getOpenedFromNotification())
                {

                    PlaybackServiceHelper.stop(this, false);
                    PreferenceSettings.getInstance().setOpenedFromNotification(false);
                }
                else
                {
                    PlaybackServiceHelper.stop(this, true);
                }
            }
            else
            {
                PlaybackServiceHelper.stop(this, false);
            }
        }
        else
        {
            if (isFullPlayerHome() && !reallyUseFull)
            {
                PlaybackServiceHelper.stop(this, true);
            }
        }
    }

    private void setupExpandedPlayer()
    {
        Log.d(TAG, "setup expanded player.");

        // With a URL extra the screen becomes a YouTube player. Otherwise it resolves mShow, may
        // call finish() when there is no show outside home mode, and then chooses LIVEPLAYER or
        // keeps POSTPLAYER.
        if (!TextUtils.isEmpty(mUrl))
        {
            playerType = MiniPlayerView.PlayerType.VIDEOPLAYER;

            // The speed control does not apply to the YouTube player, so its button is collapsed
            // to zero width.
            ViewGroup.LayoutParams params = speedButton.getLayoutParams();
            params.width = 0;
            speedButton.setLayoutParams(params);

            Log.d(TAG, "Current player type is VIDEOPLAYER");

            if (mMediaRouteButton != null)
            {
                mMediaRouteButton.setVisibility(View.GONE);
            }

            if (mHeroView != null)
            {
                mHeroView.setVisibility(View.GONE);
            }

            if (youtubeContainer != null)
            {
                youtubeContainer.setVisibility(View.VISIBLE);
            }

            // The returned model is not kept here. onForwardTapped and onBackwardTapped repeat
            // this call to get the video list they step through.
            SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(), false);

            manageIntent();
        }
        else
        {

            // Fallback order when the intent carried no show: first the played show, then the last
            // played show in on-demand-only apps, or the station's current show in other apps.
            if (mShow == null)
            {
                mShow = PlaybackDataStore.getInstance().getPlayedShow();

                if (mShow == null)
                {
                    if (isOnDemandOnly)
                    {
                        mShow = getLatestPlayedShow();
                    }
                    else
                    {
                        mShow = SollavoDataStore.getInstance().getCurrentShow();
                    }
                }
            }

            // Outside home mode a missing show closes the screen. The return skips the rest of the
            // setup, and onCreate then sees isFinishing() and plays nothing.
            if (mShow == null && !isFullPlayerAsHome)
            {
                Log.e(TAG, "onCreate. Show is null. Closing activity.");
                finish();
                return;
            }

            // Home mode with no show still gets the live player.
            if (mShow == null && isFullPlayerAsHome)
            {
                playerType = MiniPlayerView.PlayerType.LIVEPLAYER;
            }

            if (!isOnDemandOnly)
            {
                // A show whose stream URL equals the current show's URL is treated as live, and
                // live playback has no speed control. Example: both URLs name the same stream,
                // giving LIVEPLAYER; a past episode with its own URL stays POSTPLAYER.
                if (SollavoDataStore.getInstance().getCurrentShow() != null && mShow != null && mShow.getStreamUrl() != null
                        && mShow.getStreamUrl().equals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl()))
                {
                    playerType = MiniPlayerView.PlayerType.LIVEPLAYER;
                    ViewGroup.LayoutParams params = speedButton.getLayoutParams();
                    params.width = 0;
                    speedButton.setLayoutParams(params);
                }

                // The download button is offered only for a show with a download URL. The
                // connectivity block below can still collapse it.
                if (mShow != null && !TextUtils.isEmpty(mShow.getDownloadURL()))
                {
                    downloadShow.setVisibility(View.VISIBLE);
                }
                else
                {
                    downloadShow.setVisibility(View.GONE);
                }
            }

        }

        // The "continuousPlay" extra (default false) is handed to the mini player together with
        // the chosen type, before the mini player configures its seek controls.
        boolean isContinuous = getIntent().getBooleanExtra("continuousPlay", false);

        mMiniPlayer.setPlayerType(playerType);
        mMiniPlayer.setContinuousPlay(isContinuous);
        mMiniPlayer.setSeekControlsVisibility();

        // When online, contact needs the show's get-in-touch data, download needs a download URL
        // and a passing checkWifiEnabled, and share is hidden in home mode. When offline, both
        // share and contact are collapsed.
        if (ConnectionListener.getInstance(this).checkConnection())
        {
            if (mShow == null || mShow.getGetInTouch() == null)
            {
                contactUs.getLayoutParams().width = 0;
            }

            boolean hasDownloadUrl = mShow != null && !TextUtils.isEmpty(mShow.getDownloadURL());

            if (mShow == null || !hasDownloadUrl || !checkWifiEnabled())
            {
                downloadShow.getLayoutParams().width = 0;
            }

            if (isFullPlayerAsHome)
            {
                shareBtn.getLayoutParams().width = 0;
            }
        }
        else
        {
            shareBtn.getLayoutParams().width = 0;
            contactUs.getLayoutParams().width = 0;
        }

        // In an app with a reminders page, the reminder button is kept only for the live player.
        // onScheduleLoaded restores its width once the schedule is in.
        if (playerType != MiniPlayerView.PlayerType.LIVEPLAYER && checkForRemindersPage())
        {
            reminderButton.getLayoutParams().width = 0;
        }

        shareBtn.setOnClickListener(this);
        contactUs.setOnClickListener(this);
        downloadShow.setOnClickListener(this);
        deleteDownloadedShow.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        reminderButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);

        // && binds tighter than ||, so the voice button is collapsed when features are loaded and
        // voice is disabled, or in video mode. Example: features not loaded and a live player
        // leave it visible.
        if (SollavoDataStore.getInstance().getClientFeatures() != null && !SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled() || playerType == MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceButton.getLayoutParams();
            params.width = 0;
            voiceButton.setLayoutParams(params);
        }
    }

    private boolean checkForRemindersPage()
    {
        // True when the client features list a page of type REMINDERS. No features, or no pages
        // model, gives false.
        boolean result = false;

        ClientFeaturesModel cfm = SollavoDataStore.getInstance().getClientFeatures();

        if (cfm != null && cfm.getPagesModel() != null)
        {
            List<PageModel> pages = cfm.getPagesModel().getPages();

            for (PageModel page : pages)
            {
                if (page.getType() == PageModel.Type.REMINDERS)
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private boolean checkWifiEnabled()
    {
        // Returns true when the Wi-Fi-only download preference is off. With the preference on,
        // Lollipop and later return the connected state of the first network whose type is Wi-Fi,
        // or false when no network is Wi-Fi. Older versions ask for the Wi-Fi network info
        // directly.
        boolean result = false;
        if (PreferenceSettings.getInstance().getDownloadViaWifi())
        {
            ConnectivityManager connManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Network[] allNetWorks = connManager.getAllNetworks();
                for (Network network : allNetWorks)
                {
                    NetworkInfo networkInfo = connManager.getNetworkInfo(network);
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        return networkInfo.isConnected();
                    }
                }
            }
            else
            {
                NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                result = wifiInfo.isConnected();
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    @Override
    public void closeExpandedPlayer()
    {
        // 1 = download in progress
        if (mShow != null && ShowsDownloadManager.getInstance(this).getStatus(mShow) == ShowsDownloadManager.STATUS_RUNNING)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case AlertDialog.BUTTON_POSITIVE:
                            ExpandedPlayerActivity.super.closeExpandedPlayer();
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            };

            builder.setTitle(LocaleUtils.getInstance().getString(R.string.download_dialog_title));

            builder.setMessage(LocaleUtils.getInstance().getString(R.string.download_dialog_message));

            builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.download_dialog_positive), listener);
            builder.setNegativeButton(LocaleUtils.getInstance().getString(R.string.download_dialog_negative), listener);

            if (!isFinishing())
            {
                builder.show();
            }
        }
        else
        {
            super.closeExpandedPlayer();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back takes the same close path instead of the default back handling, so a running
        // download still asks for confirmation.
        closeExpandedPlayer();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            if (mYouTubePlayer != null)
            {
                // The YouTube player is kept across a stop (manageIntent() builds it only when
                // the activity is created) and released with the activity.
                mYouTubePlayer.release();
                mYouTubePlayer = null;
            }

            // The hero/ad timer keeps running across a plain stop and is cancelled when the
            // activity is destroyed, also when it is made again (a rotation).
            if (heroAdTimer != null)
            {
                heroAdTimer.cancel();
                heroAdTimer.purge();
                heroAdTimer = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {

            // Only a closed screen drops its show's unfinished download.
            if (mShow != null && isFinishing())
            {
                // 2 = download completed
                if (ShowsDownloadManager.getInstance(this).getStatus(mShow) != ShowsDownloadManager.STATUS_DONE)
                {
                    ShowsDownloadManager.getInstance(this).remove(mShow);
                }
            }

            // Paired with register() in onCreate. It runs on every destroy, including a
            // re-creation.
            ShowsDownloadManager.getInstance(this).release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onAdCountChanged()
    {

    }

    /**
     * A content ad is bound to the content container; any other ad is bound as an app-install ad.
     * The first fetched ad starts the timer: the first toggle comes after 15 s and then one every
     * 30 s, so ad and hero view take 30-second turns. Later fetches only rebind adView.
     */
    @Override
    public void onAdFetched(final NativeAd ad)
    {

        if (ad instanceof NativeContentAd)
        {
            adView = (NativeContentAdView) findViewById(R.id.content_ad_container);
            AdViewHelper.bindContentAdView((NativeContentAdView) adView, (NativeContentAd) ad, true, false);
        }
        else
        {
            adView = (NativeAppInstallAdView) findViewById(R.id.install_ad_container);
            AdViewHelper.bindInstallAdView((NativeAppInstallAdView) adView, (NativeAppInstallAd) ad, true, false);
        }

        if (firstTimerStart)
        {
            if (heroAdTimer != null && timerTask != null)
            {
                heroAdTimer.schedule(timerTask, 15000, 30000);
                firstTimerStart = false;
            }
        }
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model)
    {

        // The comparison is by identity (!=), so only a different ShowModel object rebinds the
        // hero view. The current-show notification is applied only in home mode.
        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)
                && model != null && mShow != model)
        {

            mShow = (ShowModel) model;
            setupHeroView();
        }

        if (notificationName.equals("CURRENT_SHOW_NOTIFICATION") && isFullPlayerAsHome && model != null && mShow != model)
        {
            mShow = (ShowModel) model;
            setupHeroView();
        }
    }

    @Override
    protected void notifiedModelFetchFailed(final String notificationName,
                                            final Throwable error)
    {
        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION))
        {
            Logger.logE("Failed to get current show from data store");
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState)
    {
        // After a preroll, the first PAUSED state ends it. The speed button stays collapsed for
        // live and video players and returns to wrap-content width for POSTPLAYER.
        if (playbackState == PlaybackService.PlaybackState.PAUSED && playedPreroll)
        {
            playedPreroll = false;
            ViewGroup.LayoutParams layoutParams = speedButton.getLayoutParams();
            if (playerType != MiniPlayerView.PlayerType.POSTPLAYER)
            {
                layoutParams.width = 0;
            }
            else
            {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            speedButton.setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        return true;
    }

    @Override
    protected void refreshPage(final ShowModel show, final SongModel song, final boolean isLive)
    {
        // For a live, playable player that is not POSTPLAYER, the hero shows the current song when
        // there is one, otherwise the given show. In every other case it shows mShow. Nothing is
        // shown before mShow is known.
        if (mShow != null)
        {

            if (isLive && isPlayable && playerType != MiniPlayerView.PlayerType.POSTPLAYER)
            {
                if (song != null)
                {
                    mHeroView.setSong(song);
                }
                else if (show != null)
                {
                    mHeroView.setShow(show);
                }
            }
            else
            {
                mHeroView.setShow(mShow);
            }
        }
    }

    /**
     * Retry, error message and error container are not used on this screen, so these base hooks do
     * nothing.
     */
    @Override
    protected void retryMainModelRequest()
    {
    }

    @Override
    protected void showErrorMessage(final String message)
    {
    }

    @Override
    protected void hideErrorContainer()
    {
    }

    private void setupHeroView()
    {
        // Keeps the hero view and the action listener on the same show. setDownloadState later
        // reads the listener's show to get the bitmap key.
        mHeroView.setShow(mShow);
        _actionListener.setShow(mShow);
    }

    private void play(final ShowModel show)
    {

        // Unless the screen was opened from a deep link, this starts playback. It prefers a
        // completed download whose local file still exists, played as AAC, over streaming. The
        // played show is recorded and the mini player refreshed in both cases, so a deep-link
        // launch shows the show without starting it here.
        if (!isFromDeepLink)
        {
            // The loading state is shown only when the player class is not the cast player.
            if (PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlayerClass() != CastPlayerWrapper.class)
            {
                updateMiniPlayerUI(PlaybackService.PlaybackState.LOADING);
            }

            boolean canOpenLocalShow = false;
            if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false))
            {
                ShowsDownloadManager manager = ShowsDownloadManager.getInstance(this);
                if (manager.getStatus(show) == ShowsDownloadManager.STATUS_DONE)
                {
                    String localURL = manager.getLocalURI(show);

                    if (localURL != null)
                    {

                        File localStreamFile = new File(localURL);

                        if (localStreamFile.exists())
                        {
                            PlaybackServiceHelper.play(this, localURL, StreamingConsts.StreamType.AAC);
                            canOpenLocalShow = true;
                        }
                    }
                }
            }
            if (!canOpenLocalShow)
            {
                PlaybackServiceHelper.play(this, show, getPageSourceValue());
            }
        }

        PlaybackDataStore.getInstance().setPlayedShow(show);
        refreshMiniPlayer();
    }

    private void refreshDownloadState()
    {
        // Reads the current status from the download manager. Progress is asked for only while the
        // download runs; other states pass 0.
        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false))
        {
            ShowsDownloadManager manager = ShowsDownloadManager.getInstance(this);
            int state = manager.getStatus(mShow);
            float progress = 0;
            if (state == ShowsDownloadManager.STATUS_RUNNING)
            {
                progress = manager.getProgress(mShow);
            }
            setDownloadState(state, progress, null);
        }
    }

    private void captureHeroImage()
    {
        // Called on the download tap, so the hero image at that moment is the one stored with the
        // finished download.
        if (mHeroView != null)
        {
            downloadedShowBmp = mHeroView.getRelatedBitmap();
        }
    }

    /*
     * Download states: 0 = none, 1 = in progress, 2 = completed, 3 = failed
     */
    private void setDownloadState(int state, float progress, final String message)
    {
        // Does nothing when downloads are disabled in the client features.
        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false))
        {
            if (_previousDownloadState != state)
            {
                switch (state)
                {
                    // Failed shows an optional toast, then falls through into STATUS_NONE to reset
                    // the buttons to "not downloaded".
                    case ShowsDownloadManager.STATUS_FAILED:
                        if (message != null)
                        {
                            Toast toast = Toast.makeText(this, message,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        _previousDownloadState = ShowsDownloadManager.STATUS_NONE;
                        PreferenceSettings.getInstance().readShowBitmap("", true);
                    case ShowsDownloadManager.STATUS_NONE:
                        downloadShow.setVisibility(View.VISIBLE);
                        downloadedShow.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.GONE);
                        downloadProgress.setProgress(0);
                        deleteDownloadedShow.setVisibility(View.GONE);

                        PreferenceSettings.getInstance().readShowBitmap("", true);
                        break;
                    case ShowsDownloadManager.STATUS_RUNNING:
                        downloadShow.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                        // Progress arrives as a fraction from 0 to 1 and the ring shows percent:
                        // 0.374 gives Math.round(37.4) = 37.
                        int percentProgress = Math.round(progress * 100);
                        downloadProgress.setProgress(percentProgress);
                        break;
                    case ShowsDownloadManager.STATUS_DONE:
                        downloadProgress.setVisibility(View.GONE);
                        downloadProgress.setProgress(0);

                        if (_previousDownloadState == ShowsDownloadManager.STATUS_RUNNING)
                        {
                            downloadedShow.setVisibility(View.VISIBLE);
                            // A fresh completion shows the downloaded indicator for 2.5 s, then
                            // the delete button replaces it. A show that was already downloaded
                            // when the screen opened gets the delete button at once.
                            new android.os.Handler().postDelayed(
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            downloadedShow.setVisibility(View.GONE);
                                            deleteDownloadedShow.setVisibility(View.VISIBLE);
                                        }
                                    },
                                    2500);
                        }
                        else
                        {
                            deleteDownloadedShow.setVisibility(View.VISIBLE);
                            downloadShow.setVisibility(View.GONE);
                        }

                        // Uses the show's stream URL and the hero view's bitmap captured by
                        // captureHeroImage(); completion only writes it when that bitmap is non-null.
                        if (downloadedShowBmp != null)
                        {
                            PreferenceSettings.getInstance().writeShowBitmap(_actionListener.getShow().getStreamUrl(), downloadedShowBmp);
                        }

                        break;
                    default:
                        break;
                }
                // Recorded after the switch so STATUS_DONE can tell a fresh completion (previous state
                // STATUS_RUNNING) from an already-completed show.
                _previousDownloadState = state;
            }
            else
            {
                // For a repeated status, only a running download updates its ring; progress of 0.5
                // and then 0.62 moves the ring from 50 to 62.
                if (_previousDownloadState == ShowsDownloadManager.STATUS_RUNNING)
                {
                    int percentProgress = Math.round(progress * 100);
                    downloadProgress.setProgress(percentProgress);
                }
            }
        }
    }

    private void observeDownloadNotifications()
    {
        // The receiver is created on first use and kept until stopObservingDownloadNotifications
        // sets it to null. Each onResume registers a new one and onPause unregisters it, so every
        // registration is paired.
        if (_downloadManagerBroadcastReceiver == null)
        {
            _downloadManagerBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(final Context context, final Intent intent)
                {
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED.equals(intent
                            .getAction()))
                    {
                        long id = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE);
                        // An ID of Long.MIN_VALUE, meaning the broadcast carried no ID, applies to
                        // any show. Otherwise only a broadcast for this show's download identifier
                        // is applied. A missing status defaults to none and a missing progress to
                        // 0.
                        if (id == Long.MIN_VALUE ||
                                id == ShowsDownloadManager.getInstance(ExpandedPlayerActivity.this).identifier(mShow))
                        {
                            int status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, ShowsDownloadManager.STATUS_NONE);
                            float progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0);
                            String message = intent.getStringExtra("MESSAGE_KEY");

                            setDownloadState(status, progress, message);
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED);
        registerReceiver(_downloadManagerBroadcastReceiver, filter);
    }

    private void stopObservingDownloadNotifications()
    {
        // unregisterReceiver throws for a receiver that is not registered. The null check,
        // together with the reset, makes repeated onPause calls harmless.
        if (_downloadManagerBroadcastReceiver != null)
        {
            unregisterReceiver(_downloadManagerBroadcastReceiver);
            _downloadManagerBroadcastReceiver = null;
        }
    }

    private void invokePlay()
    {

        // The selected show is already playing, so auto play is skipped.
        if (mShow != null && mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) && PlaybackServiceHelper.isPlaying())
        {
            PlaybackService.setShouldReload(true);
            Log.d(TAG, "Current palyed show is the same as selected. Exit from auto play.");
        }
        else
        {
            ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();

            DateHelper.Tense tense = DateHelper.Tense.ONGOING;

            if (mShow != null)
            {
                tense = mShow.getTense();
            }

            if (tense == DateHelper.Tense.PAST || getIntent().getBooleanExtra(ENDLESS_KEY, false))
            {
                if (model != null && model.shouldWaitForPreRoll())
                {
                    // A preroll is requested only when the ad interval has passed since the last
                    // preroll and the service is not paused. Example: last preroll at 1,000,000
                    // ms, interval 600,000 ms and now 1,700,000 ms give 700,000 > 600,000, so a
                    // preroll is fetched. The time is saved when the request is made, so the next
                    // check counts from now.
                    long now = System.currentTimeMillis();
                    long restTime = AdsManager.getAdTimeInterval();
                    OnPlayRequest request = new OnPlayRequest();

                    boolean isPaused = PlaybackService.getInstance() != null && PlaybackService.getInstance().getIsPaused();

                    mLastPrerollRequestTime = PreferenceSettings.getInstance().getPreviousPrerollTime();

                    if (now - mLastPrerollRequestTime > restTime && !isPaused)
                    {
                        // mOnPlayHandler starts playback when the preroll answer arrives. Before
                        // that, a station that is playing or buffering is saved and mShow is
                        // recorded as the played show.
                        request.setHandler(mOnPlayHandler);
                        if (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()
                                || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering())
                        {
                            PlaybackService.getInstance().saveLatestPlayedStation();
                        }
                        PlaybackDataStore.getInstance().setPlayedShow(mShow);
                        PreferenceSettings.getInstance().setPreviousPrerollTime(now);
                    }
                    else
                    {
                        // Inside the interval playback starts at once. request.send() still runs
                        // afterwards, without a handler attached.
                        playWithSoundCloudCheck(tense);
                    }
                    request.send();
                }
                else
                {
                    playWithSoundCloudCheck(tense);
                }

            }
            else if (tense == DateHelper.Tense.ONGOING)
            {
                Log.d(TAG, "play live");
                PlaybackServiceHelper.playLive(this);
            }

        }
    }

    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler()
    {

        // An audio preroll plays through playNow(preroll); when it has both an image and a click
        // URL, preRollIntent is prepared with them and the duration. An iFrame preroll with a
        // positive duration shows in a web dialog for that many seconds before playNow(). Any
        // other answer, an exception or a failed request falls back to playShow().
        @Override
        public void onSuccess(ModelRequest request, Model model)
        {

            int prerollTime;
            String prerollUrl, iFrameURL = null;
            PrerollModel preroll = (PrerollModel) model;

            prerollUrl = (preroll != null) ? preroll.getAudioUrl() : null;
            iFrameURL = (preroll != null) ? preroll.getiFrameUrl() : null;

            if (!TextUtils.isEmpty(prerollUrl))
            {
                playNow(preroll);

                prerollTime = preroll.getDuration();

                Log.d("Preroll", "Preroll success response. Duration is " + String.valueOf(prerollTime) + " seconds");

                String prerollImage = preroll.getImageUrl();
                String prerollClick = preroll.getClickUrl();

                if (prerollImage != null &&
                        prerollClick != null)
                {
                    preRollIntent = new Intent("com.sollavo.playback.STATE_CHANGED");

                    preRollIntent.putExtra("IS_PREROLL_KEY", true);
                    preRollIntent.putExtra("PREROLL_IMAGE_URL_KEY", prerollImage);
                    preRollIntent.putExtra("PREROLL_CLICK_URL_KEY", prerollClick);
                    preRollIntent.putExtra("PREROLL_DURATION_KEY", prerollTime);
                }
            }
            else if (!TextUtils.isEmpty(iFrameURL))
            {
                try
                {
                    prerollTime = (preroll != null) ? preroll.getDuration() : 0;
                    if (prerollTime > 0)
                    {
                        prerollAdBuilder = new AlertDialog.Builder(ExpandedPlayerActivity.this);

                        // The dialog cannot be cancelled. The key listener uses back only to move
                        // back in the web page's history, when the page has history.
                        prerollAdBuilder.setCancelable(false);

                        prerollAdBuilder.setOnKeyListener(
                                new DialogInterface.OnKeyListener()
                                {

                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                                    {
                                        boolean ret = false;
                                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                                        {
                                            if (prerollAdView.canGoBack())
                                            {
                                                prerollAdView.goBack();
                                                ret = true;
                                            }
                                        }
                                        return ret;
                                    }
                                }
                        );

                        prerollAdView = new WebView(ExpandedPlayerActivity.this);
                        prerollAdView.getSettings().setJavaScriptEnabled(true);


                        prerollAdView.setWebViewClient(new WebViewClient()
                        {
                            // Links inside the ad load in the same WebView. A tel: link reloads
                            // the page, opens the dialer, and marks playback not to resume when
                            // the dialog closes. The request-based overload does this only on
                            // Lollipop and later; the string overload handles the same rule for
                            // older versions.
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                            {
                                boolean result;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    String url = request.getUrl().toString();
                                    if (url.startsWith("tel:"))
                                    {
                                        view.reload();
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                        startActivity(intent);
                                        shouldContinuePlayAfterPreroll = false;
                                    }
                                    else
                                    {
                                        view.loadUrl(url);
                                        shouldContinuePlayAfterPreroll = true;
                                    }
                                    result = true;
                                }
                                else
                                {
                                    result = super.shouldOverrideUrlLoading(view, request);
                                }

                                return result;
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url)
                            {
                                if (url.startsWith("tel:"))
                                {
                                    view.reload();
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                    startActivity(intent);
                                    shouldContinuePlayAfterPreroll = false;
                                }
                                else
                                {
                                    view.loadUrl(url);
                                    shouldContinuePlayAfterPreroll = true;
                                }

                                return true;
                            }
                        });

                        prerollAdView.loadUrl(iFrameURL);
                        prerollAdBuilder.setView(prerollAdView);

                        final AlertDialog dialog = prerollAdBuilder.show();

                        // Dismisses after the preroll duration: 15 s gives 15 × 1000 = 15000 ms.
                        // Playback then resumes unless a tel: link was opened, and the flag and
                        // the WebView are reset for the next preroll.
                        new Handler().postDelayed(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        dialog.dismiss();
                                        if (shouldContinuePlayAfterPreroll)
                                        {
                                            playNow();
                                        }

                                        shouldContinuePlayAfterPreroll = true;
                                        prerollAdView = null;
                                    }
                                },
                                prerollTime * 1000);
                    }
                    else
                    {
                        playNow();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    playShow();
                }
            }
            else
            {
                playShow();
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content)
        {
            Log.d("Preroll", "Failure getting the the preroll ad");
            playShow();
        }

    };

    private void playWithSoundCloudCheck(final DateHelper.Tense tense)
    {
        // When the client features do not use the web view, the stream URL is first validated with
        // LinkChecker if checkForChecker says so. In web-view mode a past show that has
        // getLawStreamUrl is recorded as played and opened through openSCLink, and any other show
        // plays normally.
        boolean isInWebView = SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();
        boolean shouldCallChecker = checkForChecker();

        if (!isInWebView)
        {

            if (shouldCallChecker)
            {
                // A valid stream plays through play(mShow); an invalid one opens getLawStreamUrl
                // through openSCLink instead.
                LinkChecker checker = new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener()
                {
                    @Override
                    public void valid()
                    {
                        play(mShow);
                    }

                    @Override
                    public void invalid()
                    {
                        openSCLink(mShow.getLawStreamUrl());
                    }
                });

                checker.execute();
            }
            else
            {
                play(mShow);
            }
        }
        else
        {
            if (tense == DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.getLawStreamUrl()))
            {
                PlaybackDataStore.getInstance().setPlayedShow(mShow);
                openSCLink(mShow.getLawStreamUrl());
            }
            else
            {
                play(mShow);
            }
        }
    }

    private boolean checkForChecker()
    {
        // True when the running service uses NativePlayerWrapper. Otherwise, with ExoPlayer off,
        // it is true for any show that is not endless live, or for an HLS stream. Example:
        // ExoPlayer off and an endless live non-HLS stream give false, so it plays without a
        // check; the same stream as HLS gives true.
        boolean result = false;

        if (PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlayerClass() == NativePlayerWrapper.class)
        {
            result = true;
        }
        else if (!SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer())
        {
            if (!(mShow.isEndless() && mShow.isLive()) || mShow.getStreamUrlType() == StreamingConsts.StreamType.HLS)
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onPlayerShareTapped()
    {
        // Share and contact forward to the action listener, which acts on the show set in
        // setupHeroView.
        Log.d(TAG, "Share show tapped");
        _actionListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null);
    }

    @Override
    public void onPlayerContactTapped()
    {
        Log.d(TAG, "Contact us tapped");
        _actionListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null);
    }

    public void onSpeedTapped()
    {
        // Shows a popup list of speeds below the speed button; its height wraps the list. The
        // fourth entry is replaced by the localized normal label, and the saved position is
        // preselected.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.speed_layout, null, false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 100 dp: on a 2.75 density screen the popup is 275 px wide.
        float density = displayMetrics.density;

        final PopupWindow speedVariants = new PopupWindow(v, (int) (100 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        ListView speedList = (ListView) v.findViewById(R.id.speed_list);
        String[] data = getResources().getStringArray(R.array.speed_list);
        String normalLabel = LocaleUtils.getInstance().getString(R.string.speed_normal);
        data[3] = normalLabel;

        SpeedListAdapter<String> speedListAdapter = new SpeedListAdapter<>(this, R.layout.speed_list_item, data);
        speedListAdapter.setSelectedPosition(PreferenceSettings.getInstance().getSpeedPosition());
        speedList.setAdapter(speedListAdapter);

        speedList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id)
            {
                // Labels become speeds. "1.5" parses to 1.5. A label of more than one character
                // with no dot, such as the normal label, becomes "1", giving 1.0. A single
                // character such as "2" parses to 2.0. Pitch stays 1.0, and the position is saved
                // before parsing.
                String value = (String) adapterView.getItemAtPosition(position);
                float speed = 1.0f;
                float pitch = 1.0f;
                PreferenceSettings.getInstance().setSpeedPosition(position);
                if (!value.toLowerCase().contains("."))
                {
                    if (value.length() > 1)
                    {
                        value = "1";
                    }
                }

                speed = Float.parseFloat(value);

                fastForwarding(speed, pitch);
                speedVariants.dismiss();
            }
        });

        speedVariants.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        speedVariants.showAsDropDown(speedButton);
    }

    @Override
    protected void playNow(PrerollModel prerollModel)
    {
        // A preroll hides the speed button until onPlaybackStateChanged sees the preroll pause. A
        // null model restores wrap-content width before the base class starts playing.
        playedPreroll = prerollModel != null;

        ViewGroup.LayoutParams layoutParams = speedButton.getLayoutParams();

        if (prerollModel != null)
        {
            layoutParams.width = 0;
        }
        else
        {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        speedButton.setLayoutParams(layoutParams);
        super.playNow(prerollModel);
    }

    public void onPlayerDownloadTapped()
    {
        // Download goes through the action listener; onClick then captures the hero bitmap stored
        // with the finished file.
        _actionListener.onActionTapped(KissActionBar.ActionBarItemType.Download, null);
    }

    public void onPlayerRemoveTapped()
    {

        // Stops any playing or buffering stream before removing the download, then applies the
        // manager's new status with zero progress.
        if (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()
                || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering())
        {
            PlaybackServiceHelper.stop(this, false);
        }

        ShowsDownloadManager manager = ShowsDownloadManager.getInstance(this);
        manager.remove(mShow);

        int state = manager.getStatus(mShow);

        setDownloadState(state, 0f, "");
    }

    @Override
    public void onScheduleLoaded()
    {

        // hasReminder runs on a background thread at background priority, and the icon is set on
        // the UI thread. The reminder button's width is restored right away in an app with a
        // reminders page, undoing the collapse from setupExpandedPlayer.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                final boolean reminderExists = RemindersManager.getInstance().hasReminder(mShow);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!reminderExists)
                        {
                            reminderButton.setImageResource(R.drawable.alarm_white);
                        }
                        else
                        {
                            reminderButton.setImageResource(R.drawable.ic_reminder_added);
                        }
                    }
                });
            }
        });
        thread.start();

        if (checkForRemindersPage())
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) reminderButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            reminderButton.setLayoutParams(params);
        }
    }

    @Override
    public void onScheduleLoadFailed()
    {
        // Reports a failed schedule load with the generic connection error text.
        Toast toast = Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.connection_error_message),
                Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches the buttons bound in setupExpandedPlayer by their view ID.
        switch (v.getId())
        {
            case R.id.voice_recognition_button:
                onVoiceButtonPressed();
                break;
            case R.id.speed_button:
                onSpeedTapped();
                break;
            case R.id.share_button:
                onPlayerShareTapped();
                break;
            case R.id.contact_us_button:
                onPlayerContactTapped();
                break;
            case R.id.show_reminder_button:

                // Checks for an existing reminder off the UI thread, then shows the remove or the
                // add dialog on the UI thread, so the button toggles the reminder.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        final boolean reminderExists = RemindersManager.getInstance().hasReminder(mShow);
                        if (!reminderExists)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    addReminderDialog();
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeReminderDialog();
                                }
                            });
                        }
                    }
                });
                thread.start();
                break;

            case R.id.download_button:
                onPlayerDownloadTapped();
                // The bitmap is captured right after the download starts; setDownloadState writes
                // it when it sees completion.
                captureHeroImage();
                break;

            case R.id.remove_downloaded_button:
                onPlayerRemoveTapped();
                // The same readShowBitmap("", true) call that setDownloadState makes when a
                // download is reset.
                PreferenceSettings.getInstance().readShowBitmap("", true);
                break;
        }
    }

    @Override
    protected String getTip()
    {
        // Builds the voice-dialog help text. A live or unknown played show gets live, stop and
        // close. An on-demand show gets show, then stop or resume depending on play state, then
        // close. Home mode gets live, stop and open-page. The text lists the same commands
        // isCommandAvailable accepts.
        boolean isPlaying = (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()
                || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering());

        String tip;
        if (!isFullPlayerAsHome)
        {
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            boolean isLive = show == null || (show.isEndless() && show.isLive());

            if (isLive)
            {
                tip = LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip) +
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page);
            }
            else
            {
                StringBuilder builder = new StringBuilder();

                builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip));
                builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_show));
                if (isPlaying)
                {
                    builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop));
                }
                else
                {
                    builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_resume));
                }
                builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page));

                tip = builder.toString();
            }
        }
        else
        {
            tip = LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                    LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_open_page);
        }

        return tip;
    }


    @Override
    public void playNext()
    {
        // Voice commands map onto the transport handlers, so in video mode they drive the YouTube
        // player.
        onForwardTapped();
    }

    @Override
    public void playPrevious()
    {
        onBackwardTapped();
    }

    @Override
    public void resumePlaying()
    {
        onPlayTapped();
    }

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command)
    {
        // Example: on a non-home screen with an on-demand show paused, RESUME is accepted and STOP
        // is not; while the show plays it is the other way round. A null played show counts as
        // live.
        boolean contains;
        if (!isFullPlayerAsHome)
        {
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            boolean isLive = show == null || (show.isEndless() && show.isLive());

            if (isLive)
            {
                contains = EnumSet.of(
                        SpeechToTextUtil.Command.LIVE,
                        SpeechToTextUtil.Command.STOP,
                        SpeechToTextUtil.Command.CLOSE_PAGE
                ).contains(command);
            }
            else
            {
                boolean isPlaying = PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()
                        || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();

                if (isPlaying)
                {
                    contains = EnumSet.of(
                            SpeechToTextUtil.Command.NEXT,
                            SpeechToTextUtil.Command.PREVIOUS,
                            SpeechToTextUtil.Command.STOP,
                            SpeechToTextUtil.Command.CLOSE_PAGE
                    ).contains(command);
                }
                else
                {
                    contains = EnumSet.of(
                            SpeechToTextUtil.Command.NEXT,
                            SpeechToTextUtil.Command.PREVIOUS,
                            SpeechToTextUtil.Command.RESUME,
                            SpeechToTextUtil.Command.CLOSE_PAGE
                    ).contains(command);
                }
            }
        }
        else
        {
            contains = EnumSet.of(
                    SpeechToTextUtil.Command.LIVE,
                    SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.OPEN_PAGE
            ).contains(command);
        }

        return contains;
    }

    @Override
    public void closePage()
    {
        closeExpandedPlayer();
    }

    @Override
    public void pauseCommand()
    {
        onPauseTapped();
    }

    private void removeReminderDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_title));
        dialogBuilder.setMessage(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_message));
        dialogBuilder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Removing clears the reminders for mShow and resets the icon; cancel only
                // dismisses.
                RemindersManager.getInstance().removeReminders(mShow);
                Toast.makeText(ExpandedPlayerActivity.this, LocaleUtils.getInstance().getString(R.string.reminder_removed_toast), Toast.LENGTH_SHORT).show();
                reminderButton.setImageResource(R.drawable.alarm_white);

            }
        });
        dialogBuilder.setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    private void addReminderDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_title));
        dialogBuilder.setMessage(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_message));
        dialogBuilder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The toast and icon change only when scheduling succeeds. A false result leaves
                // the button as it was.
                boolean result = RemindersManager.getInstance().scheduleReminder(mShow, false);
                if (result)
                {
                    Toast.makeText(ExpandedPlayerActivity.this, LocaleUtils.getInstance().getString(R.string.reminder_added_toast), Toast.LENGTH_SHORT).show();
                    reminderButton.setImageResource(R.drawable.ic_reminder_added);
                }

            }
        });
        dialogBuilder.setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onPlayTapped()
    {
        Log.d(TAG, "On Play button tapped");
        // Play goes to the base class unless the mini player is in video mode or missing. In those
        // cases the YouTube player resumes.
        if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.onPlayTapped();
        }
        else
        {
            try
            {
                if (mYouTubePlayer != null)
                {
                    mYouTubePlayer.play();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTapped()
    {
        Log.d(TAG, "On Stop button tapped");
        // In video mode, stop saves the position as onPause does and then only pauses the YouTube
        // player, so it can resume from that point.
        if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.onStopTapped();
        }
        else
        {
            try
            {
                if (mYouTubePlayer != null)
                {
                    PreferenceSettings.getInstance().saveShowPosition(mUrl, mYouTubePlayer.getCurrentTimeMillis(), mYouTubePlayer.getDurationMillis());
                    PreferenceSettings.getInstance().setShowFinished(mUrl, mYouTubePlayer.getCurrentTimeMillis() == mYouTubePlayer.getDurationMillis());
                    mYouTubePlayer.pause();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPauseTapped()
    {
        Log.d(TAG, "On Pause button tapped");
        // In video mode, the same save-then-pause path as onStopTapped.
        if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.onPauseTapped();
        }
        else
        {
            try
            {
                if (mYouTubePlayer != null)
                {
                    PreferenceSettings.getInstance().saveShowPosition(mUrl, mYouTubePlayer.getCurrentTimeMillis(), mYouTubePlayer.getDurationMillis());
                    PreferenceSettings.getInstance().setShowFinished(mUrl, mYouTubePlayer.getCurrentTimeMillis() == mYouTubePlayer.getDurationMillis());
                    mYouTubePlayer.pause();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isPlaying()
    {
        // Reports only the YouTube player's state. It returns false when there is no player or the
        // player throws.
        boolean result = false;
        try
        {
            Log.d(TAG, "Check if Youtube playing now");
            if (mYouTubePlayer != null && mYouTubePlayer.isPlaying())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onBackwardTapped30()
    {
        Log.d(TAG, "On Backward30 button tapped");
        // In video mode the 30-second jumps go through calculateSeekPosition, which clamps the
        // target to the video.
        if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.onBackwardTapped30();
        }
        else
        {
            calculateSeekPosition(-30);
        }
    }

    @Override
    public void onForwardTapped30()
    {
        Log.d(TAG, "On Forward30 button tapped");
        if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.onForwardTapped30();
        }
        else
        {
            calculateSeekPosition(30);
        }
    }

    /**
     * Plays the previous video, or restarts the current one once it has played for 10 seconds
     */
    @Override
    public void onBackwardTapped()
    {
        Log.d(TAG, "On backward button tapped");
        if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.onBackwardTapped();
        }
        else
        {
            try
            {
                PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(), false);
                PostModel video = null;
                ArrayList<PostModel> posts;
                int currentShowIndex = -1;

                if (postsModel != null)
                {
                    posts = postsModel.getPosts();

                    // Get current time point.
                    int position = 0;
                    try
                    {
                        if (mYouTubePlayer != null)
                        {
                            position = mYouTubePlayer.getCurrentTimeMillis();
                        }
                        else
                        {
                            position = 0;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Within the first 10 seconds the previous video is played
                    if (position < 10 * 1000)
                    {
                        // Trace: the current video at index 3 loads index 2. At index 0 the loop's
                        // last value is the current video itself, so it reloads. Past 10 s the
                        // video is rewound to 0 and video stays null, so nothing new loads.
                        for (int i = 0; i < posts.size(); i++)
                        {
                            video = posts.get(i);
                            if (video.getClickURL().equals(mUrl))
                            {
                                currentShowIndex = i;
                                break;
                            }
                        }

                        if (currentShowIndex - 1 >= 0)
                        {
                            video = posts.get(currentShowIndex - 1);
                        }
                    }
                    else
                    {
                        try
                        {
                            if (mYouTubePlayer != null)
                            {
                                mYouTubePlayer.seekToMillis(0);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }

                try
                {
                    // mUrl is updated first, because the index search and loadYoutubeUrl's list
                    // check both read it. Then the new video is loaded and the mini player's title
                    // and summary are updated.
                    if (video != null && mYouTubePlayer != null)
                    {
                        mUrl = video.getClickURL();
                        mYouTubePlayer.pause();
                        loadYoutubeUrl(mUrl);
                        mMiniPlayer.setPlayed(video.getTitle(), video.getSummary());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onForwardTapped()
    {
        Log.d(TAG, "On Forward button tapped");
        if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.onForwardTapped();
        }
        else
        {
            try
            {
                PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(), false);
                PostModel video = null;
                ArrayList<PostModel> posts;
                int currentShowIndex = -1;

                if (postsModel != null)
                {
                    posts = postsModel.getPosts();

                    // Trace: index 2 of 5 moves to index 3. At the last index, 5 < 5 is false, so
                    // video stays the current post and reloads. When mUrl is not in the list, the
                    // index -1 + 1 = 0 starts from the first video.
                    for (int i = 0; i < posts.size(); i++)
                    {
                        video = posts.get(i);
                        if (video.getClickURL().equals(mUrl))
                        {
                            currentShowIndex = i;
                            break;
                        }
                    }

                    if (currentShowIndex + 1 < posts.size())
                    {
                        video = posts.get(currentShowIndex + 1);
                    }
                }

                try
                {
                    if (video != null && mYouTubePlayer != null)
                    {
                        mUrl = video.getClickURL();
                        mYouTubePlayer.pause();
                        loadYoutubeUrl(mUrl);
                        mMiniPlayer.setPlayed(video.getTitle(), video.getSummary());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void fastForwarding(final float speed, final float pitch)
    {
        // With no service running there is no player to set the speed of.
        if (PlaybackService.getInstance() != null)
        {
            PlaybackService.getInstance().setPlayerSpeed(speed, pitch);
        }
    }

    @Override
    public void rewinds(float speed)
    {
        PlaybackService.getInstance().rewindsPlayback(speed);
    }

    public static class PlayerYouTubeFrag extends YouTubePlayerSupportFragment
    {
        /**
         * Fragment for the embedded player. newInstance stores the URL as the "url" argument.
         * init() starts the API initialization with the given listener, which then receives
         * onInitializationSuccess or onInitializationFailure.
         */
        public static PlayerYouTubeFrag newInstance(String url)
        {
            PlayerYouTubeFrag playerYouTubeFrag = new PlayerYouTubeFrag();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            playerYouTubeFrag.setArguments(bundle);
            return playerYouTubeFrag;
        }

        private void init(YouTubePlayer.OnInitializedListener listener)
        {
            initialize(YOUTUBE_API_KEY, listener);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored)
    {
        try
        {
            // Chromeless style hides the player's own controls. The mini player's buttons drive it
            // through joinToYouTube and the overridden transport methods.
            mYouTubePlayer = youTubePlayer;
            Log.d(TAG, "Is youtube player successfully initialised - " + (youTubePlayer != null));

            mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            mMiniPlayer.joinToYouTube(mYouTubePlayer);

            mYouTubePlayer.setPlaybackEventListener(this);
            mYouTubePlayer.setPlayerStateChangeListener(this);

            // An empty mUrl is replaced by the fixed default video URL. A restored player
            // (wasRestored true) keeps its video, so only a fresh player loads mUrl. Setup errors
            // close the screen in video mode.
            if (mUrl == null || TextUtils.isEmpty(mUrl))
            {
                mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
            }

            if (!wasRestored)
            {
                loadYoutubeUrl(mUrl);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (playerType == MiniPlayerView.PlayerType.VIDEOPLAYER)
            {
                finish();
            }
        }
    }

    /*
     * Load playlist or video from url address
     */
    private void loadYoutubeUrl(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
            url = mUrl;
        }

        // The list= check looks at mUrl, but the ID is cut from url. "…&list=PL1&index=2" loads
        // playlist "PL1". Otherwise "watch?v=abc&t=42s" loads video "abc", the text after the last
        // "v=" up to the next parameter.
        if (mUrl.lastIndexOf("list=") != -1)
        {
            String playlistID = url.substring(url.lastIndexOf("list=") + "list=".length()).split("&")[0];
            mYouTubePlayer.loadPlaylist(playlistID);
        }
        else
        {
            String videoID = url.substring(url.lastIndexOf("v=") + "v=".length()).split("&")[0];
            mYouTubePlayer.loadVideo(videoID);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult)
    {
        Logger.logD("Error to init youtube player. ");

        // Falls back to the web: releases and unlinks any player, shows a toast, closes this
        // screen and opens WebActivity with the same URL and title.
        if (mYouTubePlayer != null)
        {
            mYouTubePlayer.release();
        }

        mYouTubePlayer = null;

        if (mMiniPlayer != null)
        {
            mMiniPlayer.joinToYouTube(null);
        }

        Log.d(TAG, "Failed to initialize the YoutubePlayer. Try to open the video in Web");

        String redirectMessage = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);

        Toast.makeText(this, redirectMessage, Toast.LENGTH_SHORT).show();

        Intent intent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().
                getStringExtra(TITLE_KEY), false, false, false);

        finish();
        startActivity(intent, null, true, false, false);
    }

    /*
     * Depending on incoming intent - prepare interface
     */
    private void manageIntent()
    {
        // Video-mode setup: locks portrait unless landscape is allowed, shows the title and
        // summary, then puts the player fragment into the container. commitAllowingStateLoss lets
        // the transaction go through even after state was saved. init follows, with this activity
        // as listener.
        boolean allowLandscape = getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false);

        if (!allowLandscape)
        {
            // Set orientation to SCREEN_ORIENTATION_PORTRAIT
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String title = getIntent().getStringExtra(TITLE_KEY);

        setToolbarTitle(title);

        String summary = getIntent().getStringExtra(SUMMARY_KEY);

        mMiniPlayer.setPlayed(title, summary);

        mUrl = getIntent().getStringExtra(URL_KEY);
        Logger.logE(String.format("Web activity url [%s]", mUrl));

        Log.d(TAG, "url: " + mUrl);

        PlayerYouTubeFrag playerFrag = PlayerYouTubeFrag.newInstance(mUrl);

        // Add fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.youtube_container, playerFrag).commitAllowingStateLoss();
        playerFrag.init(this);
    }

    @Override
    protected void calculateSeekPosition(final int second)
    {

        Log.d(TAG, "Calculate seek Position");
        if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER)
        {
            super.calculateSeekPosition(second);
        }
        else
        {
            try
            {
                if (mYouTubePlayer != null)
                {
                    // Example: at 12,000 ms, -30 gives -18,000, which is clamped to 0. At 90,000
                    // ms of a 100,000 ms video, +30 gives 120,000, which is clamped to 100,000.
                    int currentPosition = mYouTubePlayer.getCurrentTimeMillis();
                    currentPosition += second * 1000;
                    if (currentPosition < 0)
                    {
                        currentPosition = 0;
                    }
                    else if (currentPosition > mYouTubePlayer.getDurationMillis())
                    {
                        currentPosition = mYouTubePlayer.getDurationMillis();
                    }

                    mYouTubePlayer.seekToMillis(currentPosition);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create video intent
     */
    public static Intent getVideoIntent(Activity context, String url, String title, String summary, boolean allowsLandscape, boolean showMenuButton, boolean enableBanners)
    {
        // Setting AS_HOME_KEY to false keeps the player out of home mode. Title and summary are
        // added only when non-null, and the banners flag goes under the base activity's key.
        Intent intent = new Intent(context, ExpandedPlayerActivity.class);

        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        intent.putExtra(AS_HOME_KEY, false);

        if (title != null)
        {
            intent.putExtra(TITLE_KEY, title);
        }

        if (summary != null)
        {
            intent.putExtra(SUMMARY_KEY, summary);
        }

        intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners);

        return intent;
    }


    @Override
    public void onPlaying()
    {
        // YouTube playback events update the mini player. Pause and stop both map to INITIAL.
        mMiniPlayer.setPlaybackState(PlaybackService.PlaybackState.PLAYING);
    }

    @Override
    public void onPaused()
    {
        mMiniPlayer.setPlaybackState(PlaybackService.PlaybackState.INITIAL);
    }

    @Override
    public void onStopped()
    {
        mMiniPlayer.setPlaybackState(PlaybackService.PlaybackState.INITIAL);
    }

    @Override /** Called when the player is buffering video. */
    public void onBuffering(boolean isBuffering)
    {

    }

    @Override
    public void onSeekTo(int newPositionMillis)
    {

    }

    @Override
    public void onLoading()
    {

    }

    @Override
    public void onLoaded(String videoId)
    {

    }

    @Override
    public void onAdStarted()
    {

    }

    @Override
    public void onVideoStarted()
    {

    }

    @Override
    public void onVideoEnded()
    {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason)
    {
        // Only NOT_PLAYABLE is handled; it uses the same web fallback as onInitializationFailure.
        // Other errors get no handling here.
        if (errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE)
        {
            String redirectMessage = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);
            if (mYouTubePlayer != null)
            {
                mYouTubePlayer.release();
            }

            mYouTubePlayer = null;

            if (mMiniPlayer != null)
            {
                mMiniPlayer.joinToYouTube(null);
            }

            Log.d(TAG, "YouTube video play Error. Video not playable. Try to open video in Web");

            Toast.makeText(this, redirectMessage, Toast.LENGTH_SHORT).show();

            Intent intent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().
                    getStringExtra(TITLE_KEY), false, false, false);

            finish();
            startActivity(intent, null, true, false, false);
        }
    }

}
