/*
 * Runs a full-screen car-mode player screen for one show, which is taken from the intent extra or,
 * failing that, from the playback data store or the station's current or last played show. It
 * shows that show in a hero view with a title and subtitle, a play/pause button, a buffering
 * spinner and a voice button. On a fresh launch with autoplay, invokePlay chooses between
 * on-demand playback (optionally checked first by LinkChecker), opening an external link, or live
 * playback. Played-show change notifications are received only between onStart and onStop, and
 * playback state changes swap the button and spinner. When the screen finishes while nothing is
 * playing or buffering, onPause stops the playback service.
 */
package com.sollavo.v2.activities;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.NativePlayerWrapper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.HeroView;
import com.bralevio.v2.rc.R;

import java.util.EnumSet;

public class CarModeActivity extends DrawerBaseActivity implements View.OnClickListener,
        RemindersManager.Listener {

    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";

    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";

    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";

    protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";

    public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";

    public static final String SHAREDNAME_KEY = "com.sollavo.kiss.showdetails.SHAREDNAME";

    private static final String TAG = "ExpandedPlayerActivity";

    public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";

    public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";

    public static final String BY_SHOWS_KEY = "com.sollavo.kiss.showdetails.BYSHOWS";

    private HeroView mHeroView;

    private ShowModel mShow;

    ImageView playStopButton;

    ImageView voiceButton;

    ProgressBar mProgressBar;

    TextView seekTitle;

    TextView seekSubTitle;

    TextView exitTitle;

    ImageView closeCarMode;

    boolean shouldStartPlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout flags are applied before super.onCreate and setContentView, so the decor view
        // already lays content out behind the system bars when the layout is inflated.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Asks for a 32-bit RGBA surface for the window.
        getWindow().getAttributes().format = PixelFormat.RGBA_8888;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_activity);

        mHeroView = (HeroView) findViewById(R.id.showDetailsHeroView);
        configureHeroView(mHeroView);

        // May be null; setupExpandedPlayer then looks for a show elsewhere and finishes the
        // activity if none is found.
        mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);

        setupExpandedPlayer();

        // Stored in preferences on every launch, so a launch without the extra resets the setting
        // to false.
        PreferenceSettings.getInstance().setSwitchByShows(getIntent().getBooleanExtra(BY_SHOWS_KEY, false));
        closeCarMode = (ImageView) findViewById(R.id.close_car_mode);

        lockDrawer();

        seekTitle = (TextView) findViewById(R.id.radio_show_name);
        seekSubTitle = (TextView) findViewById(R.id.radio_song_name);
        mProgressBar = (ProgressBar) findViewById(R.id.bufferingAudio);

        // mutate() gives this bar its own drawable state, so the white filter does not tint other
        // progress bars that share the same drawable resource.
        Drawable progressDrExp = mProgressBar.getIndeterminateDrawable().mutate();
        progressDrExp.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        mProgressBar.setIndeterminateDrawable(progressDrExp);

        closeCarMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeExpandedPlayer();
            }
        });
        playStopButton = (ImageView) findViewById(R.id.car_play_stop_icon);
        playStopButton.setOnClickListener(this);

        voiceButton = (ImageView) findViewById(R.id.voice_recognition_button);
        voiceButton.setOnClickListener(this);

        // The voice button is hidden only when client features are loaded and report voice as
        // disabled; with null features it stays visible.
        if (SollavoDataStore.getInstance().getClientFeatures() != null && !SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled()) {
            voiceButton.setVisibility(View.GONE);
        }

        exitTitle = (TextView) findViewById(R.id.exit_car_mode_title);

        getLocaleStrings();

        boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY, false);
        String sharedName = getIntent().getStringExtra(SHAREDNAME_KEY);

        // Playback may start unless the shared name is exactly "hero"; a null or any other name,
        // for example "list", gives true.
        shouldStartPlay = sharedName == null || !sharedName.equals("hero");

        // Playback is only started or reconfigured on a fresh launch, so recreating the activity
        // after rotation does not restart it, and not when setupExpandedPlayer found no show and
        // finished the activity.
        if (savedInstanceState == null && !isFinishing()) {
            // Both flags must be true to autoplay; otherwise a stored position above zero clears
            // the reload flag so the existing playback is kept.
            if (shouldStartPlay & autoPlay) {
                PlaybackService.setShouldReload(true);
                invokePlay();
            } else if (getStoredPosition() > 0) {
                PlaybackService.setShouldReload(false);
            }
        }
    }

    private void getLocaleStrings() {
        // Replaces the layout's exit text with its localized form from LocaleUtils.
        exitTitle.setText(LocaleUtils.getInstance().getString(exitTitle.getText()));
    }

    @Override
    protected String getToolbarTitle() {
        return "";
    }

    /**
     * Returns the saved playback position for the current content, or 0 when none applies.
     * On-demand-only mode reads the last played podcast; otherwise the position is looked up by
     * the played show's stream URL, except for live endless shows, which always give 0. For
     * example, a recorded show saved at 42000 gives 42000, while the same call for a live endless
     * stream gives 0.
     */
    public int getStoredPosition() {
        int position = 0;

        if (isOnDemandOnly) {
            PodcastOnlyModel storedShow = PreferenceSettings.getInstance().getLastPlayedShow();

            if (storedShow != null) {
                position = storedShow.getPlayedPosition();
            }
        } else {
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

            if (playedShow != null) {
                boolean isEndless = playedShow.isLive() && playedShow.isEndless();
                if (!isEndless) {
                    position = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
                }
            }
        }
        return position;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.CAR;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The toolbar home button closes the player the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            closeExpandedPlayer();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return false;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
    }

    /**
     * Turns off the blur, show info and like views, so only the hero image is drawn.
     */
    private void configureHeroView(HeroView hero) {
        hero.setBlurBackground(false);
        hero.setShowInfoVisibility(false);
        hero.setLikeViewVisibility(false);
        hero.configureHeroImage();
        hero.invalidate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with the unregister call in onStop, so played-show updates
        // reach notifiedModelFetched only while the screen is visible.
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected String getTip() {

        // Gather the commands available in expanded player mode
        String tip = LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live) +
                LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) +
                LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page);

        return tip;
    }

    private void setupExpandedPlayer() {

        // If no model was passed to activity via bundle, get the currently played show from data store
        if (mShow == null) {
            // Falls back in order: the show being played, then the last played show in
            // on-demand-only mode, or the station's current show otherwise.
            mShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (mShow == null) {
                if (isOnDemandOnly) {
                    mShow = getLatestPlayedShow();
                } else {
                    mShow = SollavoDataStore.getInstance().getCurrentShow();
                }
            }
        }
        if (mShow == null) {
            Log.e(TAG, "onCreate. Show is null. Closing activity.");
            // Finishing here makes isFinishing() true, which stops onCreate from starting
            // playback.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mShow == null) {
            Log.e(TAG, "onResume. Show is null. Closing activity.");
        } else {
            Logger.logE("ERROR: in OnCreate heroview success found " + (mHeroView != null));
            setupHeroView();
            // The download state is read only when downloads are enabled and the show lies in the
            // past.
            if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false) &&
                    mShow.getTense() == DateHelper.Tense.PAST) {
                refreshDownloadState();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the schedule listener so RemindersManager no longer calls back into a paused
        // screen.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);

        // The service is stopped only when the screen is finishing and nothing is playing or
        // buffering. For a live station opened from the notification, the notification flag is
        // also reset so the next launch starts clean.
        if (isFinishing() && (!PlaybackServiceHelper.isPlaying() & !PlaybackServiceHelper.isBuffering())) {
            Logger.logE("ERROR: CarModeActivity will stop service");
            if (!isOnDemandOnly) {
                if (PreferenceSettings.getInstance().getOpenedFromNotification()) {
                    PlaybackServiceHelper.stop(this, false);
                    PreferenceSettings.getInstance().setOpenedFromNotification(false);
                } else {
                    PlaybackServiceHelper.stop(this, true);
                }
            } else {
                PlaybackServiceHelper.stop(this, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        closeExpandedPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void notifiedModelFetched(String notificationName, final Object model) {

        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {

            // Compares by reference, so the hero view is rebuilt only when a different model
            // object arrives, and null updates are ignored.
            if (model != null && mShow != model) {
                mShow = (ShowModel) model;
                setupHeroView();
            }
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {

        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
            Logger.logE("Failed to get current show from data store");
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
        // PLAYING shows a pause icon; PAUSED, INITIAL and ERROR show a play icon; LOADING hides
        // the button behind the spinner.
        switch (playbackState) {
            case PLAYING:
                playStopButton.setImageResource(R.drawable.ic_player_pause);
                playStopButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
            case PAUSED:
            case INITIAL:
            case ERROR:
                playStopButton.setVisibility(View.VISIBLE);
                playStopButton.setImageResource(R.drawable.ic_player_play);
                // setImageResource is called first, so getDrawable() returns the new play icon,
                // which is then tinted white.
                playStopButton.setImageDrawable(getDrawableInColor(playStopButton.getDrawable(), Color.WHITE));
                mProgressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                playStopButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Tints with the app's accent colour.
     */
    private Drawable getDrawableInColor(Drawable mDrawable) {
        int color = ContextCompat.getColor(this, R.color.accent);
        return getDrawableInColor(mDrawable, color);
    }

    public Drawable getDrawableInColor(Drawable mDrawable, int color) {
        // The filter is set on the given drawable itself and the same instance is returned, so any
        // view that shares that drawable is tinted as well.
        mDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff
                .Mode.MULTIPLY));
        return mDrawable;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        // What is on air (isLive) shows only while the screen's show is live.
        if (mShow != null && (!isLive || mShow.isLive())) {
            // For non-live refreshes the screen's own show is shown; for live refreshes the song
            // is preferred over the show.
            if (!isLive) {
                mHeroView.setShow(mShow);
            } else if (song != null) {
                mHeroView.setSong(song);
            } else if (show != null) {
                mHeroView.setShow(show);
            }

            if (seekTitle != null) {
                seekTitle.setText(getTitle(show, song, isLive));
            }

            if (seekSubTitle != null) {
                seekSubTitle.setText(getSubtitle(song, show, isLive));
            }
        }
    }

    /**
     * A song title is kept for live content unless it is null, in which case the show name is
     * used; for non-live content the show name replaces the song title when a show is given. An
     * empty result falls back to the station name. For example, a live refresh with song "Blue"
     * gives "Blue", while a non-live refresh with show "Morning" gives "Morning".
     */
    private String getTitle(ShowModel show, SongModel song, boolean isLive) {
        String title = null;

        if (song != null) {
            title = song.getTitle();
        }

        if (isLive) {
            if (title == null) {
                if (show != null) {
                    title = show.getName();
                }
            }
        } else {
            if (show != null) {
                title = show.getName();
            }
        }

        if (TextUtils.isEmpty(title)) {
            title = SollavoDataStore.getInstance().getCurrentStationName();
        }

        return title;
    }

    /**
     * The condition groups as (isLive and artist present) or no show. In those cases the station
     * name is returned; otherwise the show summary is returned. For example, a live song with an
     * artist gives the station name, while a non-live refresh of a show gives its summary.
     */
    private String getSubtitle(SongModel song, ShowModel show, boolean isLive) {
        String subtitle = null;

        if (song != null) {
            subtitle = song.getArtist();
        }

        if (isLive && subtitle != null || show == null) {
            subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        } else {
            subtitle = show.getSummary();
        }

        return subtitle;
    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void showErrorMessage(String message) {

    }

    @Override
    protected void hideErrorContainer() {

    }

    private void setupHeroView() {
        refreshPage(mShow, null, false);
    }

    /**
     * Starts the service with the page source value, records the show as the played show, and then
     * updates the mini player.
     */
    private void play(ShowModel show) {
        PlaybackServiceHelper.play(this, show, getPageSourceValue());
        PlaybackDataStore.getInstance().setPlayedShow(show);
        refreshMiniPlayer();
    }

    /**
     * The progress stays 0 for every status except running, because getProgress is only called
     * while a download runs.
     */
    private void refreshDownloadState() {
        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            ShowsDownloadManager manager = ShowsDownloadManager.getInstance(this);
            int state = manager.getStatus(mShow);
            float progress = 0;
            // Progress is only read while the show is downloading
            if (state == ShowsDownloadManager.STATUS_RUNNING) {
                progress = manager.getProgress(mShow);
            }

            setDownloadState(state, progress, null);
        }
    }

    private void setDownloadState(int state, float progress, String message) {
        if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            return;
        }
    }

    private void invokePlay() {
        // If the same show (by equals) is already playing, only the reload flag is set and
        // playback is not restarted.
        if (mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) && PlaybackServiceHelper.isPlaying()) {
            PlaybackService.setShouldReload(true);
            return;
        }

        DateHelper.Tense tense = mShow.getTense();

        // Past shows, and launches with the endless extra, go through on-demand playback; ongoing
        // shows play live, and any other tense does nothing here.
        if (tense == DateHelper.Tense.PAST || getIntent().getBooleanExtra(ENDLESS_KEY, false)) {

            boolean isInWebView = SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();

            // Worked out before branching, but used only when the stream is not opened in a web
            // view.
            final boolean shouldCallChecker = checkForChecker();

            if (!isInWebView) {
                if (shouldCallChecker) {
                    // The checker runs asynchronously; a valid link plays the show, and an invalid
                    // one opens the law stream URL instead. Both callbacks read mShow at the time
                    // they run.
                    new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener() {
                        @Override
                        public void valid() {
                            play(mShow);
                        }

                        @Override
                        public void invalid() {
                            openSCLink(mShow.getLawStreamUrl());
                        }
                    }).execute();
                } else {
                    play(mShow);
                }
            } else {
                // In web-view mode a past show with a law stream URL is recorded as played and
                // opened as a link; other shows play directly.
                if (tense == DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.getLawStreamUrl())) {
                    PlaybackDataStore.getInstance().setPlayedShow(mShow);
                    openSCLink(mShow.getLawStreamUrl());
                } else {
                    play(mShow);
                }
            }
        } else if (tense == DateHelper.Tense.ONGOING){
            PlaybackServiceHelper.playLive(this);
        }
    }

    /**
     * Returns true when the running service uses NativePlayerWrapper. Otherwise, when ExoPlayer is
     * not enabled, it returns true for every stream except a live endless one that is not HLS. For
     * example, a live endless HLS stream gives true and a live endless non-HLS stream gives false.
     * In all other cases it returns false.
     */
    private boolean checkForChecker() {
        boolean shouldCallChecker = false;

        if (PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlayerClass() == NativePlayerWrapper.class) {
            shouldCallChecker = true;
        } else if (!SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer()) {
            boolean notEndlessLiveShow = !(mShow.isEndless() && mShow.isLive());
            boolean isHLS = mShow.getStreamUrlType() == StreamingConsts.StreamType.HLS;
            shouldCallChecker = (notEndlessLiveShow || isHLS);
        }

        return shouldCallChecker;
    }

    @Override
    public void onScheduleLoaded() {
        // Clearing the listener makes each schedule callback a one-time event.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
    }

    @Override
    public void onScheduleLoadFailed() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        // The error text is localized through LocaleUtils, in the same way as other strings on
        // this screen.
        Toast toast = Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.connection_error_message), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.car_play_stop_icon:
                // A missing service counts as not playing, so tapping the button then starts
                // playback.
                PlaybackService service = PlaybackService.getInstance();
                boolean isPlaying = service != null && service.isPlaying();
                if (isPlaying) {
                    onPauseTapped();
                } else {
                    onPlayTapped();
                }
                break;
            case R.id.voice_recognition_button:
                onVoiceButtonPressed();
                break;
        }
    }

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // These are the same three commands described by getTip.
        EnumSet<SpeechToTextUtil.Command> availableCommands = EnumSet.of(SpeechToTextUtil.Command.LIVE,
                SpeechToTextUtil.Command.STOP,
                SpeechToTextUtil.Command.CLOSE_PAGE);

        return availableCommands.contains(command);
    }
}
