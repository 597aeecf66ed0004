/*
 * Runs the app's audio playback as a media browser service: onStartCommand maps app and
 * media-button intents to play, pause, resume, stop, volume and skip actions. play() asks
 * getPlayerWrapper for a Cast, Exo, Native or Streamer wrapper, chosen from the Cast session, a
 * feature flag, the stream kind, any current preroll and the CPU architecture. Wrappers report
 * back through onStateChanged, which moves a finished preroll to the content stream, schedules
 * reconnects, arms the pause stop timer, broadcasts state, updates the media session and skips on
 * completion. Handlers poll network and volume each second, a Timer saves positions and a
 * one-thread executor runs delays.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Implements the focus, location-client and wrapper-state callbacks itself, so every wrapper it
 * creates reports to onStateChanged through the setStateListener(this) call in getPlayerWrapper,
 * and audio focus changes arrive in onAudioFocusChange.
 */
public class PlaybackService
        extends MediaBrowserServiceCompat
        implements AudioManager.OnAudioFocusChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        PlayerWrapper.StateListener {
    private static final String LOG_TAG = "PlaybackService: ";
    private static final String TAG = PlaybackService.class.getSimpleName();

    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";

    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT";
    public static final String ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS";

    public static final String KEYCODE_MEDIA = "MEDIA_KEYCODE";

    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT";
    public static final String MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED";
    public static final String MESSAGE_MEDIA_BUTTON_PRESSED = "com.sollavo.playback.MEDIA_BUTTON_PRESSED";

    /**
     * Read from the "isStationSwitch" extra of a STOP intent, false when absent, and handed to the
     * media session's onStop at the end of every stop() until the next STOP intent sets it again.
     */
    private boolean isStationSwitching;

    /**
     * Coarse state sent in MESSAGE_PLAYBACK_STATE_CHANGED broadcasts under PLAYBACK_STATE_KEY and
     * returned by getPlaybackState.
     */
    public enum PlaybackState {
        INITIAL,  // player is initialized and nothing else
        LOADING, // player is loading
        PLAYING, // player has started playing
        PAUSED,
        ERROR,
        REDIRECT;


        /**
         * Maps the wrapper's finer states; every state not named here falls to PAUSED, so
         * PREPARED, IDLE and PLAYBACK_COMPLETE, for example, are all reported as PAUSED.
         */
        public static PlaybackState convert(PlayerWrapper.State state) {
            switch (state) {
                case PREPARING:
                    return LOADING;
                case STARTED:
                    return PLAYING;
                case STOPPED:
                    return INITIAL;
                case ERROR:
                    return ERROR;
                case REDIRECT:
                    return REDIRECT;

                default:
                    return PAUSED;
            }
        }
    }

    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";
    public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";
    public static final String VOLUME_KEY = "VOLUME_KEY";
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";

    /**
     * The 30 s auto-stop armed by updateStopTimer while a continuous stream sits paused; null when
     * none is pending, and cleared again by the task itself when it fires.
     */
    private ScheduledFuture scheduledStop;
    /**
     * Last STREAM_MUSIC level seen, first read in onCreate; primaryVolumeUpdater compares each
     * sample with it to report the signed change, then stores the new level.
     */
    private int currentAudioStreamVolume;

    /**
     * Pending attemptReconnect task; while it is neither cancelled nor done, getPlaybackState
     * reports LOADING instead of ERROR.
     */
    private ScheduledFuture<?> scheduledReconnect;
    /**
     * Each play action gets at most two automatic reconnects: shouldAutoReconnect allows one only
     * while autoReconnectAttemptCount is below this, and the count is reset by parseIntent and by
     * reaching PREPARED or STARTED.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    /**
     * Seconds; attemptReconnect multiplies it by the attempt number, so the first retry waits 3 s
     * and the second 6 s.
     */
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;
    /**
     * Single thread made in onCreate and shut down in onDestroy; it runs the stop timer and the
     * reconnect delay, and the reconnect hops back to the main looper before calling play.
     */
    private ScheduledExecutorService executor;

    /**
     * Wrapper volume saved by mute and put back by unmute, or by a focus gain after ducking.
     */
    private float previousAudioVolume;
    private String source;
    /**
     * Set by mute; while true onAudioFocusChange ignores every focus change. unmute and a
     * non-sticky mute clear it.
     */
    private boolean isMuteSticky;
    /**
     * True for continuous streams. It selects the Streamer wrapper in getWrapperClass, forces a
     * fresh data source in play unless the previous stream was the preroll, arms the stop timer on
     * pause, turns off the position listener and keeps saveLatestPlayedStation from storing a
     * per-URL position.
     */
    private boolean isContinuous;
    private static final int VOLUME_MONITOR_RATE_MS = 1000;

    /**
     * The requested content stream; the current pair below is what the wrapper was last told to
     * play, which is the preroll while one runs. isPlayingPreroll compares prerollUrl with
     * currentStreamUrl.
     */
    private String contentStreamUrl;
    private StreamingConsts.StreamType contentStreamType;

    private String currentStreamUrl;
    private StreamingConsts.StreamType currentStreamUrlType;

    /**
     * Reconnects spent since the last play intent or the last PREPARED/STARTED state.
     */
    private int autoReconnectAttemptCount;
    /**
     * Set once the content stream, not the preroll, reaches PREPARED or STARTED after the last
     * play intent; without it no error is retried.
     */
    private boolean hadAnySuccess;
    /**
     * While true, play returns at once unless the held wrapper is a NativePlayerWrapper, and stop
     * calls forcedStop on the wrapper instead of stop. PLAY and RESUME actions clear it.
     */
    private boolean isForcedStop;
    PrerollModel preroll;
    private String prerollUrl;
    private StreamingConsts.StreamType prerollUrlType;
    /**
     * Time in ms of the last preroll request; sendOnPlayRequest(true) asks again only after the
     * AdsManager interval has passed since it.
     */
    private long mLastPrerollRequestTime;
    /**
     * Set when a duck focus loss muted the player; the next focus gain restores
     * previousAudioVolume. requestAudioFocus clears it.
     */
    private boolean audioDidDuck;
    /**
     * True while playback is paused for a transient focus loss. stop() then keeps the wrapper and
     * the focus request, and a later focus gain replays the current URL unless the speech helper
     * reports a stop command.
     */
    private boolean isAudioFocusLost;
    /**
     * Wrapper volume at the last sample; a volume broadcast goes out only when the new sample
     * differs.
     */
    private float monitoredVolume;
    /**
     * Gates startInternetMonitoring: PLAY and RESUME set it, PAUSE, stop and the 30-tick give-up
     * clear it, and the running poll ends at its next tick once it is false.
     */
    private boolean shouldMonitoring;
    /**
     * Set by pause and cleared by play and stop. A headset-hook key maps to PLAY only while it is
     * true, and sendOnPlayRequest(true) skips the preroll request while it is true.
     */
    private boolean isPaused;
    /**
     * True only when the current intent is a media-button STOP; stop() then clears a played show
     * that is not a live endless one.
     */
    private boolean isFromMediaButton;

    /**
     * Root id of the browse tree; compared ignoring case in onLoadChildren and getMediaItemsById.
     */
    private static final String MEDIA_ID_ROOT = "sollavo.media.root";

    /**
     * Set in onCreate and returned by getInstance; null until the service has been created.
     */
    private static PlaybackService instance;
    /**
     * Keeps the 1 s volume loop alive; when false primaryVolumeUpdater does nothing and does not
     * post again.
     */
    private boolean sampleVolume;
    /**
     * Both handlers are made when the service object is built, on the main thread, so the volume
     * and network loops run there.
     */
    private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();
    /**
     * Set by the first offline tick of the network poll; while true a returning connection replays
     * the content stream, and 30 offline ticks end playback.
     */
    private boolean doReconnect = false;
    /**
     * Count of offline ticks since the last PLAY action or successful reconnect in the poll.
     */
    private int stopReconnectTimer = 0;
    private Bundle mSessionExtras;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set when a Cast session connects; NOT_CONNECTED or NO_DEVICES_AVAILABLE resets the local
     * state only while it is true.
     */
    private boolean wasConnectedToCast = false;
    private SessionManager sessionManager;
    private MediaSessionUtils mMediaSessionUtils;
    private PlayerWrapper playerWrapper;
    /**
     * Limits the error broadcast sent before an automatic reconnect to one per PLAY action.
     */
    private boolean lostConnectionHasBeenShowed = false;

    /**
     * Remembers that local playback was stopped for a Cast session or cut off while offline, so
     * the played show is replayed once the session connects or a route can be selected.
     */
    private boolean needContinueToPlay;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Set true whenever a stream reaches PREPARED or STARTED; in on-demand-only mode
     * saveLatestPlayedStation stores the last played show only while it is true, and
     * setShouldReload lets other code change it.
     */
    static boolean shouldReload = true;

    /**
     * Replaced every time playedPositionListener reschedules itself, the one before cancelled.
     */
    private Timer timer = new Timer();
    /**
     * Read by playedPositionListener each time it reschedules; play sets it true for
     * non-continuous content, and pause, stop, continuous play and content end states set it
     * false.
     */
    private boolean shouldListen = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG + "onCreate");

        // The session helper must exist first: the pending intent, the extras, the initial state
        // and the token given to browser clients all come from it.
        mMediaSessionUtils = new MediaSessionUtils(PlaybackService.this);

        Intent intent = new Intent(SollavoApplication.getAppContext(),
                TabsBaseActivity.class);

        // Request code 99 with FLAG_UPDATE_CURRENT, targeting TabsBaseActivity, handed to the
        // session helper.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mMediaSessionUtils.setPendingIntent(pi);

        // Extras that are passed to the media session.
        mSessionExtras = new Bundle();
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);

        mMediaSessionUtils.setParams(mSessionExtras);

        // The session starts in PAUSED, and only then is its token published to browser clients
        // through setSessionToken.
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED,false);
        setSessionToken(mMediaSessionUtils.getMediaSessionToken());

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Baseline for the volume-change reports made by primaryVolumeUpdater.
        currentAudioStreamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        PlaybackService.instance = this;
        this.wasConnectedToCast = false;
        CompatFroyo.createAudioFocus();
        executor = Executors.newScheduledThreadPool(1);
        mPackageValidator = new PackageValidator(this);
        // Defaults before any intent: a continuous AAC stream, no reconnects spent, no success
        // yet, no forced stop and no deferred Cast play.
        isContinuous = true;
        this.contentStreamType = StreamingConsts.StreamType.AAC;
        this.autoReconnectAttemptCount = 0;
        this.hadAnySuccess = false;
        this.isForcedStop = false;
        needContinueToPlay = false;

        // Connects the location client now; onConnected then stores the last known location for
        // later requests.
        buildGoogleApiClient();

        // Cast hooks are installed only when the remote config enables them. Any exception here
        // leaves sessionManager null, and then getWrapperClass never picks the Cast wrapper.
        if (AppConfigDataStore.getInstance().isChromecastEnabled()) {
            try {
                CastContext.getSharedInstance(this).addAppVisibilityListener(new AppVisibilityListener() {
                    @Override
                    public void onAppEnteredForeground() {
                        Log.d(TAG, "AppEnteredForeground");
                    }

                    @Override
                    public void onAppEnteredBackground() {
                        Log.d(TAG, "AppEnteredBackground");
                        // When the app goes to the background with nothing playing or buffering, a
                        // connected Cast session is ended.
                        boolean isPlayingOrBuffering = isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
                        if (!isPlayingOrBuffering && sessionManager != null && !GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                            if (sessionManager != null && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {
                                sessionManager.endCurrentSession(true);
                            }
                        }
                    }
                });

                sessionManager = CastContext.getSharedInstance(this).getSessionManager();

                if (null != this.sessionManager) {
                    CastContext.getSharedInstance(this).addCastStateListener(new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int castState) {
                            switch (castState) {
                                case CastState.CONNECTED:
                                    // A Cast session came up: if playback was deferred for it, the
                                    // played show is started again through the helper so it goes
                                    // to the new session, and the deferral is cleared.
                                    if(needContinueToPlay) {
                                        ShowModel showToPlay = PlaybackDataStore.getInstance().getPlayedShow();
                                        if(null != showToPlay) {
                                            PlaybackServiceHelper.play(PlaybackService.this, showToPlay);
                                        }
                                        needContinueToPlay=false;
                                    }
                                    wasConnectedToCast = true;
                                    Log.d(TAG,"Connected to CHROMECAST");
                                    break;

                                case CastState.NO_DEVICES_AVAILABLE:
                                case CastState.NOT_CONNECTED:
                                    // Only a drop from a session this service saw connect is
                                    // handled. Offline with PLAY as last action marks playback to
                                    // continue later; already deferred and online with more than
                                    // one route selects the route at index 1. In each such case
                                    // the local state is reset to STOPPED and the last action to
                                    // STOP.
                                    if(wasConnectedToCast) {
                                        Log.d(TAG,"CHROMECAST not connected or no device available");
                                        String lastAction = PlaybackServiceHelper.getLastAction();
                                        if (!checkInternetConnection() && TextUtils.equals(lastAction, ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                        } else if (needContinueToPlay){
                                            if (checkInternetConnection() && MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                                                MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                                            }
                                        }

                                        // NOT_CONNECTED while online counts as a manual disconnect
                                        // and forgets the earlier connection; with
                                        // NO_DEVICES_AVAILABLE or no network the flag stays, so a
                                        // later drop is still handled.
                                        if (castState == CastState.NOT_CONNECTED && checkInternetConnection() && wasConnectedToCast) {
                                            Log.d(TAG,"Disconnected from Chromecast manually");
                                            wasConnectedToCast = false;
                                        }
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        break;
                                    } else {
                                        // No session was ever connected, so no deferred play is
                                        // kept.
                                        needContinueToPlay = false;
                                    }
                                    break;

                                case CastState.CONNECTING:
                                    // A session is starting while local audio plays or buffers:
                                    // local playback is stopped, marked to continue on the
                                    // session, and the UI is told PREPARING until CONNECTED
                                    // arrives.
                                    if (isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
                                        stop();
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                    } else {
                                        String lastAction = PlaybackServiceHelper.getLastAction();
                                        // Offline with PLAY as the last action: the play is
                                        // deferred the same way, the last action set to STOP and
                                        // the router told to unselect its current route.
                                        if (!checkInternetConnection() && TextUtils.equals(lastAction, ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                            onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                            PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                            MediaRouter.getInstance(PlaybackService.this).unselect(0);
                                        }
                                    }

                                    Log.d(TAG, "Connecting to CHROMECAST");
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                }

                // The intent checked here is the activity intent built above, which carries no
                // action, so on API 26 and later the service enters the foreground with the blank
                // notification whenever the Cast block reaches this point.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (TextUtils.isEmpty(intent.getAction())) {
                        this.startForeground(-1, getNotification());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                sessionManager = null;
            }
        }

        // Runs after the Cast setup because getWrapperClass, used inside the architecture check,
        // reads sessionManager.
        checkShouldUseExoPlayer();

    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Playback service onBind has been called");

        IBinder result;
        // Only a media-browser bind gets a binder. The data store calls before it run for their
        // effect and their results are not used here; the session helper is told the client is a
        // browser. Any other bind action gets null and no binder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            if (null == SollavoDataStore.getInstance().getClientFeatures()) {
                SollavoDataStore.getInstance().getClientFeatures(true);
            }

            SollavoDataStore.getInstance().getCurrentShow();

            SollavoDataStore.getInstance().getPlayingSongs();


            mMediaSessionUtils.setAndroidAutoPlay(true);
            result = super.onBind(intent);
        } else {
            mMediaSessionUtils.setAndroidAutoPlay(false);
            result = null;
        }

        return result;
    }

    /**
     * Lets callers mark the next stop as forced; play stays blocked, except with the Native
     * wrapper, until a PLAY or RESUME intent clears it.
     */
    public void setForcedStop(boolean isForcedStop) {
        this.isForcedStop = isForcedStop;
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /**
     * On API 26 and later a channel must exist before a notification on it can be shown, so it is
     * created each time; re-creating an existing id does not add a second channel. The
     * notification has low importance and empty title and text.
     */
    private Notification getNotification() {
        String NOTIFICATION_CHANNEL_ID = "my_app";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MyApp", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder notification = (new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID))
                .setContentTitle("")
                .setAutoCancel(true)
                .setContentText("");

        return notification.build();

    }

    /**
     * Decides the player family from the client feature flag: below API 16 Exo is turned off, and
     * on API 16 or later, when the flag is off but getWrapperClass would pick the Streamer on a
     * CPU without "arm" in os.arch, Exo is turned on. For example an x86 device playing a
     * continuous AAC stream with the flag off ends with Exo. Missing client features raise
     * NullPointerException, which also selects Exo.
     */
    private void checkShouldUseExoPlayer() {
        try {
            shouldUseExoPlayer = SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer();

            if (shouldUseExoPlayer && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = false;
                Logger.logE("ERROR: PlaybackService. The version of Android OS is less then JELLY_BEAN. shouldUseExoplayer = false.");
            }

            if (!shouldUseExoPlayer && !isAllowedProcessorArchitecture(getWrapperClass()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = true;
            }

        } catch (NullPointerException ex) {
            android.util.Log.e(TAG, "Cannot get value from ClientFeatures. Error occurred: ", ex);
            shouldUseExoPlayer = true;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        android.util.Log.e(TAG, "onStartCommand has been called");

        // The key event is first passed to the media session so its callbacks see it; the same
        // intent is then mapped to an action below.
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getMediaSession(), intent);

        try {
            // Re-evaluated on every command, so the choice follows the current feature values and
            // Cast state.
            checkShouldUseExoPlayer();

            String action = intent.getAction();
            isFromMediaButton = false;
            boolean isMediaButtonEvent = false;

            // A media-button intent is turned into one of the actions here and recorded as the
            // last action. A key that maps to nothing yields an empty string, which falls to the
            // default case.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                action = parseMediaIntent(intent);
                PlaybackServiceHelper.setLastAction(action);
                isMediaButtonEvent = true;
                isFromMediaButton = action.equals(PlaybackService.ACTION_STOP);
            }

            // With the app in the background, any action while something plays is a stop of that
            // playback. With nothing playing every action is dropped, and the null action then
            // makes switch throw NullPointerException, which the catch below handles by stopping
            // the service.
            if (!GcmRegisterUtils.checkAppInForeground(this)) {
                if(isPlaying())
                    action = ACTION_STOP;
                else {
                    action = null;
                    Log.d(TAG, "onStartCommand. App in background. Do not handle any actions");
                }
            }

            Log.d(TAG, "onStartCommand action: " + action);

            // On API 26 and later an empty action or a media-button command first puts the service
            // in the foreground with the blank notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (TextUtils.isEmpty(action) || isMediaButtonEvent) {
                    this.startForeground(-1, getNotification());
                }
            }

            switch (action) {
                // PLAY takes its URLs from the intent; a preroll URL in the intent is played
                // before the content, otherwise the content starts at once. The OnPlayRequest sent
                // after it carries no handler, so its response does not change what plays.
                case ACTION_PLAY:
                    this.parseIntent(intent);
                    checkShouldUseExoPlayer();
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());

                    this.isForcedStop = false;
                    this.lostConnectionHasBeenShowed = false;

                    boolean hasPreroll = false;
                    if (prerollUrl != null) {
                        hasPreroll = true;
                    }

                    if (hasPreroll) {
                        android.util.Log.d("Preroll", "Started playing preroll stream: " + prerollUrl);
                        this.play(prerollUrl, prerollUrlType);
                    } else {
                        android.util.Log.d("Preroll", "Preroll not found");
                        this.play(contentStreamUrl, contentStreamType);
                    }

                    // A new play restarts the offline count and any pending reconnect flag, and
                    // starts the network poll.
                    stopReconnectTimer = 0;

                    this.sendOnPlayRequest();

                    Logger.logE("ERROR: onStartCommand with ACTION_PLAY doReconnect = " + doReconnect);
                    doReconnect = false;
                    shouldMonitoring = true;
                    this.startInternetMonitoring();

                    // Only presses of a media button are logged to the server as manual clicks;
                    // actions sent by the app are not.
                    if (isMediaButtonEvent) {
                        ServerLogHelper.getInstance(PlaybackService.this).setManualClick(true);
                        ServerLogHelper.getInstance(PlaybackService.this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_PLAY, this.currentStreamUrl, "", isContinuous);
                    }

                    break;

                case ACTION_PAUSE:
                    this.pause();
                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");
                    // Clearing the flag ends the network poll at its next tick, so a paused stream
                    // is not replayed when the connection returns.
                    shouldMonitoring = false;
                    if (isMediaButtonEvent) {
                        ServerLogHelper.getInstance(PlaybackService.this).setManualClick(true);
                        ServerLogHelper.getInstance(PlaybackService.this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_PAUSE, this.currentStreamUrl, "", isContinuous);
                    }
                    break;

                case ACTION_RESUME:
                    this.isForcedStop = false;
                    // If the current URL is the preroll it is played again; otherwise
                    // sendOnPlayRequest(false) plays the content at once and sends the play
                    // request without waiting for it.
                    if (isPlayingPreroll()) {
                        this.play(prerollUrl, prerollUrlType);
                    } else {
                        this.sendOnPlayRequest(false);
                    }
                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    this.startInternetMonitoring();
                    if (isMediaButtonEvent) {
                        ServerLogHelper.getInstance(PlaybackService.this).setManualClick(true);
                        ServerLogHelper.getInstance(PlaybackService.this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_RESUME, this.currentStreamUrl, "", isContinuous);
                    }
                    break;

                case ACTION_STOP:
                    // A STOP without the extra counts as not a station switch.
                    isStationSwitching = intent.getBooleanExtra("isStationSwitch",false);
                    Logger.logE("ERROR: Came action = ACTION_STOP");
                    this.stop();
                    if (isMediaButtonEvent) {
                        ServerLogHelper.getInstance(PlaybackService.this).setManualClick(true);
                        ServerLogHelper.getInstance(PlaybackService.this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_STOP, currentStreamUrl, "", isContinuous);
                    }
                    break;

                case ACTION_VOLUME_SET:
                    // A missing extra reads as -1, and both that and 0 are ignored; any positive
                    // value goes to the wrapper with changeVolumeInAndroid true.
                    float targetVolume = intent.getFloatExtra(VOLUME_KEY, -1f);
                    if (targetVolume > 0f) {
                        this.setVolume(targetVolume, true);
                    }
                    break;

                case ACTION_MUTE:
                    // Sticky mute: until UNMUTE, focus changes are ignored. 0.001 leaves the
                    // player nearly silent.
                    this.mute(true, 0.001f);
                    break;

                case ACTION_UNMUTE:
                    this.unmute();
                    break;

                case ACTION_SKIP_TO_NEXT:
                    // PLAYBACK_COMPLETE is the state the session shows when no next or previous
                    // item is found.
                    skipTo(ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;

                case ACTION_SKIP_TO_PREVIOUS:
                    skipTo(ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;

                default:
                    break;
            }
        } catch (NullPointerException e) {
            // Covers a null intent, a null action and other null references; stopSelf(startId)
            // stops the service only if no later start request has arrived, and on API 26 and
            // later the session is also stopped.
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            e.printStackTrace();

            stopSelf(startId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mMediaSessionUtils != null) {
                mMediaSessionUtils.onStop(true);
            }
        }

        // After the process is killed the system does not restart the service unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Volume sampling stops before stop() releases the player, so the delayed updater does not run
     * against a released wrapper. A pause for a short focus loss is not kept: the player is
     * released and focus abandoned.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");
        this.stopVolumeMonitoring();
        Logger.logE("ERROR: Call stop() in onDestroy");
        isAudioFocusLost = false;
        this.stop();
        // Pending stop and reconnect tasks are dropped; shutdownNow also interrupts one that is
        // running.
        executor.shutdownNow();

        // mGoogleApiClient is built in onCreate, so it is set here.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if (null!=mMediaSessionUtils){
            mMediaSessionUtils.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        Logger.logE("ERROR: PlaybackService onUnbind");
        return super.onUnbind(intent);

    }

    /**
     * The location client is ready, so the last known location is stored at once.
     */
    @Override
    public void onConnected(Bundle bundle) {
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Only key-down events map to actions; key-up events, intents without a KeyEvent and unmapped
     * keys give "". The headset hook starts playback only while paused, otherwise it also gives
     * "". KEYCODE_MEDIA_PLAY maps to RESUME, not PLAY, so the stored URLs are reused rather than
     * read from the intent.
     */
    private String parseMediaIntent(Intent intent) {
        String action = "";
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keyAction = (null != event) ? event.getAction() : -1;
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(keyAction));

        if (KeyEvent.ACTION_DOWN == keyAction) {

            int keyCode = event.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));

            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (isPaused) {
                        action = ACTION_PLAY;
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = ACTION_RESUME;
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = ACTION_SKIP_TO_NEXT;
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = ACTION_SKIP_TO_PREVIOUS;
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = ACTION_STOP;
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = ACTION_PAUSE;
                    break;
            }
        }

        return action;
    }

    /**
     * The client is built with the location API and connected at once; this service receives its
     * connection and failure callbacks.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    public static PlaybackService getInstance() {
        return PlaybackService.instance;
    }

    /**
     * Central start path used by actions, reconnects, the network poll, the preroll handoff and
     * focus gain. A forced stop blocks it unless the held wrapper is Native, and a null URL does
     * nothing. Any exception is reported as an ERROR state, which may lead to an automatic
     * reconnect.
     */
    public void play(String streamUrl, StreamingConsts.StreamType streamType) {
        try {
            if (!isForcedStop || this.playerWrapper instanceof NativePlayerWrapper) {
                isAudioFocusLost = false;
                if (streamUrl != null) {
                    // Read before currentStreamUrl is overwritten, so it tells whether the
                    // previous stream was the preroll. The new URL is stored before
                    // getPlayerWrapper because getWrapperClass checks isPlayingPreroll: moving
                    // between preroll and content can change the wrapper class.
                    boolean wasPreroll = isPlayingPreroll();
                    currentStreamUrl = streamUrl;
                    currentStreamUrlType = streamType;

                    PlayerWrapper playerWrapper = this.getPlayerWrapper();

                    if (playerWrapper != null) {
                        // The stream type is passed only to an exact StreamerPlayerWrapper, not to
                        // subclasses.
                        if (playerWrapper.getClass() == StreamerPlayerWrapper.class) {
                            StreamerPlayerWrapper streamerPlayerWrapper = (StreamerPlayerWrapper) playerWrapper;
                            streamerPlayerWrapper.setStreamType(streamType);
                        }

                        // The wrapper is reloaded unless it is PAUSED on the same URL and either
                        // the stream is not continuous or the previous stream was the preroll. For
                        // example a paused on-demand show played again with the same URL just
                        // calls start and keeps its position, while a continuous stream that did
                        // not follow a preroll always reloads.
                        boolean shouldSetDataSource = (isContinuous && !wasPreroll) || !streamUrl.equals(playerWrapper.getDataSource());

                        if (shouldSetDataSource || playerWrapper.getState() != PlayerWrapper.State.PAUSED) {
                            Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                            playerWrapper.reset();
                            playerWrapper.setDataSource(streamUrl);
                            playerWrapper.prepareAsync();

                        } else {
                            Logger.logE("ERROR: player will be start.");
                            playerWrapper.start();
                        }

                        // Only non-continuous content saves its position every 5 s; continuous
                        // play lets a running position chain end at its next tick.
                        if (!isContinuous) {
                            shouldListen = true;

                            android.util.Log.d(TAG, "Start position listener");
                            playedPositionListener();

                        } else {
                            shouldListen = false;
                        }

                        Log.d(TAG, "Play called for [" + playerWrapper + "]");
                        Log.d(TAG, "Original connection is " + ConnectionListener.getInstance(getApplicationContext()).getNetworkType());

                        // Focus is requested after start or prepareAsync, and the session is
                        // marked playing whether or not the stream is ready yet.
                        this.requestAudioFocus();
                        isPaused = false;
                        mMediaSessionUtils.onPlay();
                    }
                }
            } else
                Logger.logE("ERROR: Exit from play, because still forced stop - " + this.isForcedStop);
        } catch (Exception e) {
            e.printStackTrace();
            this.onStateChanged(this.playerWrapper, PlayerWrapper.State.ERROR, null);
        }
    }

    /**
     * Without a wrapper the speed is not applied and the stored speed position is set to 3
     * instead.
     */
    public void setPlayerSpeed(float speed, float pitch) {
        if (playerWrapper != null) {
            playerWrapper.setPlayingSpeed(speed, pitch);
        } else {
            Log.e(TAG,"Cannot handle fastforwarding because player in ull");
            PreferenceSettings.getInstance().setSpeedPosition(3);
        }
    }

    /**
     * Needs a wrapper; with none it throws NullPointerException.
     */
    public void rewindsPlayback(float playbackRate) {
        playerWrapper.rewinds(playbackRate);
    }

    /**
     * Attached only by sendOnPlayRequest(true). A response with a non-empty audio URL plays the
     * preroll first; an empty one or a failure plays the content. The preroll fields are
     * overwritten by the response even when it has no URL.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {

        @Override
        public void onSuccess(ModelRequest request, Model model) {
            preroll = (PrerollModel) model;
            prerollUrl = preroll != null ? preroll.getAudioUrl() : null;
            prerollUrlType = preroll != null ? preroll.getAudioType() : null;

            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl, prerollUrlType);
            } else {
                Log.d(TAG, "Server response success, but preroll not found. Start playing the original stream");
                play(contentStreamUrl, contentStreamType);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            Log.d(TAG, "Server response failure. Start playing the original stream");
            play(contentStreamUrl, contentStreamType);
        }
    };

    public boolean getIsPaused(){
        return isPaused;
    }

    private boolean shouldUseExoPlayer = false;

    /**
     * Only the Streamer wrapper is restricted: it is allowed when the os.arch property contains
     * "arm", so "armv7l" passes while "aarch64" and "x86_64" do not. Every other class passes.
     */
    private boolean isAllowedProcessorArchitecture(Class clazz) {
        boolean result = true;

        if (clazz.equals(StreamerPlayerWrapper.class)) {
            String arch = System.getProperty("os.arch");
            result = arch.toLowerCase().contains("arm");
        }

        return result;
    }

    /**
     * Switches the wrapper to a new item without a play intent. A null or empty URL keeps the old
     * content URL, but the type, preroll fields and continuous flag are always replaced. The
     * wrapper is marked PREPARING before the play request, then given the URL through
     * changePlayedUrl; getPlayerWrapper may swap the wrapper first because isContinuous has just
     * changed.
     */
    public void changePlayedParams(String newStreamUrl, StreamingConsts.StreamType streamType, String newPrerollUrl, StreamingConsts.StreamType prerollType, boolean newIsContinuos) {
        if(null!=newStreamUrl && newStreamUrl.length()>0) {
            contentStreamUrl = newStreamUrl;
            currentStreamUrl = newStreamUrl;
        }
        isContinuous = newIsContinuos;
        this.contentStreamType = streamType;
        this.currentStreamUrlType = streamType;
        this.prerollUrl = newPrerollUrl;
        this.prerollUrlType = prerollType;
        this.getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
        new OnPlayRequest().send();
        this.getPlayerWrapper().changePlayedUrl(newStreamUrl);
    }


    /**
     * Sends the play request with no handler; the caller has already started playback.
     */
    private void sendOnPlayRequest() {
        new OnPlayRequest().send();
    }

    /**
     * Refreshes the location if the client is connected, else starts connecting. A preroll is
     * requested only when asked for, not paused, and more ms than the ad interval have passed
     * since the last request; playback then waits for mOnPlayHandler. Otherwise content plays now:
     * with an interval of 60000, a request 30000 ms after the last one plays content at once. The
     * request is sent in both cases.
     */
    private void sendOnPlayRequest(boolean shouldPlayPreroll) {

        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else {
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }

        long now = System.currentTimeMillis();
        long restTime = AdsManager.getAdTimeInterval();
        OnPlayRequest onPlayRequest = new OnPlayRequest();

        if (shouldPlayPreroll && now - mLastPrerollRequestTime > restTime && !isPaused) {

            onPlayRequest.setHandler(mOnPlayHandler);
            mLastPrerollRequestTime = now;
            android.util.Log.d(TAG, "Send on play request. Waiting for server response");
        } else {

            play(contentStreamUrl, contentStreamType);
            android.util.Log.d(TAG, "Send on play request without waiting for response");
        }

        onPlayRequest.send();
    }

    /**
     * Sent only while the app is in the foreground; carries IS_PREROLL_KEY true and no state.
     */
    private void sendPrerollBroadcast() {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent intent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(IS_PREROLL_KEY, true);
            Log.d("Preroll", "Notify Activity, that now playing preroll via sending broadcast");
            this.sendBroadcast(intent);
        }
    }

    /**
     * Stores the last known location while the client is connected; a missing location permission
     * raises SecurityException, which is caught without storing anything.
     */
    private void setCurrentLocation() {
        if (mGoogleApiClient.isConnected()) {
            try {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                Utils.setCurrentLocation(location);

            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless the wrapper reports playing. The position is saved after the wrapper
     * pauses, and the session is told last.
     */
    public void pause() {
        android.util.Log.d(TAG, "pause called");
        if (this.isPlaying()) {
            this.unlockWifi();
            this.getPlayerWrapper().pause();
            shouldListen = false;
            saveLatestPlayedStation();
            isPaused = true;
            mMediaSessionUtils.onPause();
        }
    }

    /**
     * Order matters: the position is saved while the wrapper still has one, pending reconnects are
     * cancelled, then the wrapper stops, through forcedStop when a forced stop was set. During a
     * transient focus loss the wrapper and focus request are kept for the later gain; otherwise
     * focus is abandoned and the wrapper released. The session's onStop sits after the try, so it
     * runs even when a step throws.
     */
    public void stop() {
        android.util.Log.d(TAG, "stop called");
        try {
            PreferenceSettings.getInstance().clearSpeedPosition();
            shouldListen = false;
            saveLatestPlayedStation();

            isPaused = false;
            this.unlockWifi();
            Logger.logE("ERROR: player will be stopped");
            shouldMonitoring = false;
            cancelPendingReconnections();

            if(!isForcedStop) {
                this.getPlayerWrapper().stop();
                Logger.logE("ERROR: Easy stop.");
            }
            else {
                this.getPlayerWrapper().forcedStop();
                Logger.logE("ERROR: Forced stop.");
            }

            if (!isAudioFocusLost) {
                this.abandonAudioFocus();
                this.releasePlayerWrapper();
            }

            // A media-button stop forgets a played show that is not live and endless; a live
            // endless show stays selected.
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                boolean isLiveShow = show.isLive() && show.isEndless();

                if(!isLiveShow && isFromMediaButton)
                    PlaybackDataStore.getInstance().setPlayedShow(null);
            }

            // In the background a connected Cast session is ended together with the stop.
            if (!GcmRegisterUtils.checkAppInForeground(this)) {
                if (null != sessionManager && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {
                    sessionManager.endCurrentSession(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error occurred in PlaybackService.onStop.", e);
        }

        mMediaSessionUtils.onStop(isStationSwitching);
    }

    /**
     * The listener is detached before reset, so states the reset reports do not reach
     * onStateChanged. Volume sampling stops and the field is cleared, so the next getPlayerWrapper
     * call builds a new wrapper.
     */
    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            playerWrapper.setStateListener(null);
            Logger.logE("ERROR: player will be reset in releasePlayerWrapper()");
            playerWrapper.reset();

            this.stopVolumeMonitoring();
            playerWrapper = null;
        }
    }

    /**
     * False without a wrapper or when the wrapper throws.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;

        try {
            if (null != playerWrapper) {
                isPlaying = playerWrapper.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isPlaying = false;
        }

        return isPlaying;
    }

    public void setVolume(float volume, boolean changeVolumeInAndroid) {
        if (playerWrapper != null) {
            playerWrapper.setVolume(volume, changeVolumeInAndroid);
        }
    }

    /**
     * 1.0 when there is no wrapper, so a mute before any playback records full volume.
     */
    public float getVolume() {
        float result = 1.0f;
        if (playerWrapper != null) {
            result = playerWrapper.getVolume();
        }
        return result;
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    /**
     * The class getWrapperClass would pick now, which can differ from the held wrapper's class
     * until getPlayerWrapper swaps it.
     */
    public Class getPlayerClass() {
        return this.getWrapperClass();
    }

    /**
     * Priority: a connected Cast session picks Cast; then the Exo flag picks Exo; otherwise
     * continuous non-HLS content with no preroll current picks Streamer, and everything else
     * Native. For example a live AAC stream picks Streamer, the same stream picks Native while its
     * preroll is the current URL, and an HLS stream picks Native. Errors reading the session count
     * as no session.
     */
    private Class getWrapperClass() {
        Class playerWrapperClass;

        CastSession castSession = null;
        try {
            if (null != sessionManager) {
                castSession = sessionManager.getCurrentCastSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (castSession != null && castSession.isConnected()) {
            playerWrapperClass = CastPlayerWrapper.class;
            Log.e(TAG, "getWrapperClass(). Current player is  Cast player for chromecast");
        } else {
            if (!shouldUseExoPlayer) {
                Log.e(TAG, "Now will be used Native or Streamer player");
                playerWrapperClass = (isContinuous && contentStreamType != StreamingConsts.StreamType.HLS && !isPlayingPreroll()) ? StreamerPlayerWrapper.class : NativePlayerWrapper.class;
            } else {
                Log.e(TAG, "getWrapperClass(). Current player is Exoplayer");
                playerWrapperClass = ExoPlayerWrapper.class;
            }
        }

        return playerWrapperClass;
    }

    /**
     * The lock is made once and is not reference counted, so one release undoes any number of
     * acquires. It is taken on every non-end state in onStateChanged.
     */
    private void lockWifi() {
        if (wifiLock == null) {
            WifiManager wifiManager =
                    (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
            wifiLock =
                    wifiManager.createWifiLock(
                            WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void unlockWifi() {
        if (wifiLock != null)
            wifiLock.release();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Clears the duck flag before asking again, so a volume lowered by an earlier duck is not
     * restored by the next gain.
     */
    private void requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        CompatFroyo.requestAudioFocus(getAudioManager());
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    /**
     * Log names for the four focus codes handled below; any other value throws RuntimeException.
     */
    private static String audioFocusChangeToString(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            default:
                throw new RuntimeException();
        }

    }


    /**
     * Reads a PLAY intent into the fields. The content URL is replaced only when the extra is
     * non-empty, and the continuous flag and content type default to their current values; the
     * preroll URL is always replaced, so an intent without one clears it, and its type defaults to
     * UNKNOWN. The reconnect count and success flag restart and any pending reconnect is
     * cancelled.
     */
    private void parseIntent(Intent intent) {
        this.source = intent.getStringExtra(SOURCE_KEY);

        String streamUrl = intent.getStringExtra(STREAM_URL_KEY);
        if(null!=streamUrl && streamUrl.length()>0) {
            contentStreamUrl = streamUrl;
        }
        isContinuous = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, this.isContinuous);
        this.contentStreamType = StreamingConsts.StreamType.parse(intent.getIntExtra(STREAM_TYPE_KEY, this.contentStreamType.value));
        this.autoReconnectAttemptCount = 0;
        this.hadAnySuccess = false;
        this.prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);
        this.prerollUrlType = StreamingConsts.StreamType.parse(intent.getIntExtra(PREROLL_TYPE_KEY, StreamingConsts.StreamType.UNKNOWN.value));
        this.cancelPendingReconnections();
    }

    /**
     * Never creates a wrapper and reports INITIAL without one, though the call can still stop and
     * drop a held wrapper whose class no longer matches.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState state = PlaybackState.INITIAL;
        if (PlaybackService.instance != null) {
            PlayerWrapper wrapper = this.getPlayerWrapper(true);
            if (wrapper != null) {
                state = PlaybackState.convert(wrapper.getState());
            }

            if (state == PlaybackState.ERROR) {
                // might be scheduling a reconnect, will be in loading mode then
                if (scheduledReconnect != null && !scheduledReconnect.isDone()) {
                    state = PlaybackState.LOADING;
                }
            }
        }

        return state;
    }

    /**
     * Returns the wrapper for the current choice, creating it unless avoidCreationIfNull. A held
     * wrapper of another class is stopped and released, except an Exo wrapper that would give way
     * to Streamer on a non-arm CPU above API 16, which is kept. Every new wrapper starts volume
     * sampling, and the listener is set on every call.
     */
    private PlayerWrapper getPlayerWrapper(boolean avoidCreationIfNull) {
        boolean changePlayer = playerWrapper != null && playerWrapper.getClass() != this.getWrapperClass();

        if (changePlayer) {
            android.util.Log.d(TAG, "Player should be changed. Old player is " + String.valueOf(playerWrapper.getClass()));

            boolean releaseOldPlayer = true;

            if (playerWrapper.getClass() == ExoPlayerWrapper.class && this.getWrapperClass() == StreamerPlayerWrapper.class) {
                if (!isAllowedProcessorArchitecture(this.getWrapperClass()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    releaseOldPlayer = false;
                }
            }

            if (releaseOldPlayer) {
                try {
                    playerWrapper.stop();
                    playerWrapper.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                playerWrapper = null;
            }
        }
        if (playerWrapper == null && !avoidCreationIfNull) {
            Class playerWrapperClass = this.getWrapperClass();

            if (playerWrapperClass == CastPlayerWrapper.class) {

                if (!(playerWrapper instanceof CastPlayerWrapper) && isPlaying()) {
                    this.stop();
                    PlaybackServiceHelper.setLastAction(ACTION_STOP);
                }
                playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.e(TAG, "Will be used Cast player.");
            } else {
                if (!shouldUseExoPlayer) {

                    if (getWrapperClass() == NativePlayerWrapper.class) {
                        android.util.Log.d(TAG, "Create new instance of Native player");
                        playerWrapper = new NativePlayerWrapper(this);
                    } else {

                        if (!isAllowedProcessorArchitecture(this.getWrapperClass()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            Log.e(TAG, "Could not create StreamerPlayer with non arm processor architecture");
                            android.util.Log.d(TAG, "Create new instance of Exoplayer");
                            playerWrapper = new ExoPlayerWrapper(this);
                        } else {
                            android.util.Log.d(TAG, "Create new instance of Streamer player");
                            playerWrapper = new StreamerPlayerWrapper(this);
                        }
                    }
                } else {
                    android.util.Log.d(TAG, "Create new instance of Exoplayer");
                    playerWrapper = new ExoPlayerWrapper(this);
                }
            }
            startVolumeMonitoring();
        }

        if (null != playerWrapper) {
            playerWrapper.setStateListener(this);
        }

        return playerWrapper;
    }

    /**
     * Runs on the executor thread 30 s later, stops playback through PlaybackServiceHelper and
     * then clears scheduledStop.
     */
    private ScheduledFuture scheduleStopTimer() {
        final Runnable stopRunnable = new Runnable() {
            public void run() {
                Logger.logD("Stop timer fired");
                PlaybackServiceHelper.stop(PlaybackService.this, false);
                scheduledStop = null;
            }
        };

        Logger.logD("Scheduling stop timer");
        return this.executor.schedule(stopRunnable, 30, TimeUnit.SECONDS);
    }

    /**
     * Called for every state handled by the last branch of onStateChanged. A PAUSED continuous
     * stream arms one timer, left alone while it is pending; any other state cancels it. Pausing a
     * live stream at 0 s and resuming at 20 s cancels it on STARTED; staying paused stops playback
     * at 30 s. cancel(false) lets a stop that has begun finish.
     */
    private void updateStopTimer(PlayerWrapper.State newState) {
        if (newState == PlayerWrapper.State.PAUSED && this.isContinuous) {
            if (this.scheduledStop == null || this.scheduledStop.isCancelled() || this.scheduledStop.isDone()) {
                this.scheduledStop = this.scheduleStopTimer();
            }

        } else {
            if (this.scheduledStop != null) {
                Logger.logD("Canceling stop timer");
                try {
                    this.scheduledStop.cancel(false);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                this.scheduledStop = null;
            }
        }
    }

    /**
     * Takes the first sample at once; each sample posts the next one.
     */
    private void startVolumeMonitoring() {
        sampleVolume = true;
        primaryVolumeUpdater();
    }


    /**
     * Samples every VOLUME_MONITOR_RATE_MS (1000 ms) on the main thread. A change in the system
     * music level is sent as a signed delta for the played show, so going from 7 to 5 sends -2;
     * the baseline moves even when no show is played. The wrapper volume is broadcast only when it
     * changed.
     */
    private void primaryVolumeUpdater() {
        if (sampleVolume) {
            float volumeNow = getVolume();
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int deltaVolume = currentVolume - currentAudioStreamVolume;
            if (deltaVolume != 0) {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    RecordEventRequest volumeChangedRequest = RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), deltaVolume);
                    volumeChangedRequest.send();
                }
                currentAudioStreamVolume = currentVolume;
            }
            Logger.logI("Current volume" + currentVolume);
            if (volumeNow != monitoredVolume)
                notifyVolume(volumeNow);
            monitoredVolume = volumeNow;
            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * True only when an active network exists and reports connected; no network or any exception
     * gives false.
     */
    public boolean checkInternetConnection(){
        boolean result = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                result = true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Polls the network once a second while monitoring is on, but not for the Streamer wrapper.
     * The first offline tick shows a message and marks a reconnect. When the connection comes
     * back, the content is played again. After 30 offline ticks (about 30 s), playback stops.
     * A tick still pending from an earlier call is dropped, so one poll runs however often this is
     * called.
     */
    private void startInternetMonitoring(){
        internetHandler.removeCallbacksAndMessages(null);
        final boolean isContinuousProtocolUsed = playerWrapper instanceof StreamerPlayerWrapper;
        // a downloaded show's file plays without a network
        final boolean isLocalFile = !TextUtils.isEmpty(currentStreamUrl) && isLocalFileStream(currentStreamUrl);

        if (shouldMonitoring && !isContinuousProtocolUsed && !isLocalFile) {

            // With Exo off and a reconnect still pending after 30 offline ticks, playback is
            // stopped and monitoring switched off; a Native wrapper also gets a toast. Traced: the
            // first offline tick sets the flag and count 1, the thirtieth makes it 30, the 31st
            // stops, about 30 s after the loss. That tick still posts one more run, which ends the
            // poll.
            if (!shouldUseExoPlayer && stopReconnectTimer >= 30 && doReconnect) {
                PlaybackServiceHelper.stop(getApplicationContext(), PlaybackDataStore.getInstance().isPlayedShowLive());
                Logger.logE("ERROR: Stopped playing from InternetMonitoring");
                doReconnect = false;
                shouldMonitoring = false;

                String mess = LocaleUtils.getInstance().getString(R.string.connection_error_message);

                if (playerWrapper instanceof NativePlayerWrapper)
                    Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
            }

            if (checkInternetConnection()) {

                // A reconnect is pending and the network is back: a Native wrapper is told so and
                // the content is replayed from the stored URL, restarting the count. Without a
                // content URL or type a general error toast shows instead. Either way the pending
                // flag clears.
                if (!shouldUseExoPlayer && doReconnect) {

                    if (contentStreamUrl != null & contentStreamType != null) {

                        if (playerWrapper instanceof NativePlayerWrapper)
                            ((NativePlayerWrapper) getPlayerWrapper()).internetGain();

                        this.play(contentStreamUrl, contentStreamType);
                        Logger.logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");

                        stopReconnectTimer = 0;

                    }else{
                        String mess = LocaleUtils.getInstance().getString(R.string.player_error_general);
                        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
                    }

                    doReconnect = false;
                }

                // Every wrapper, Exo included, is told the network is back.
                if(null!=playerWrapper){
                    playerWrapper.setInternetLost(false);
                }

                // Online with Cast chosen and a deferred play: the route at index 1 is selected
                // when the router has more than one.
                if (this.getWrapperClass().equals(CastPlayerWrapper.class) && needContinueToPlay) {
                    if (MediaRouter.getInstance(this).getRoutes().size() > 1) {
                        MediaRouter.getInstance(this).selectRoute(MediaRouter.getInstance(this).getRoutes().get(1));
                    }
                }

            } else {

                // Offline with Exo off: the first tick sets the flag and shows the lost-connection
                // toast; the count rises every tick, and a Native wrapper is paused and put into
                // its buffering state each time.
                if (!shouldUseExoPlayer) {
                    if (stopReconnectTimer < 30 && !doReconnect) {
                        doReconnect = true;
                        PlaybackService.showConnectionLostMessage(this);
                    }


                    stopReconnectTimer++;

                    if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                        pause();
                        getPlayerWrapper().bufferingOnLooseConnection();
                    }
                }

                if(null!=playerWrapper){
                    playerWrapper.setInternetLost(true);
                }

            }

            internetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInternetMonitoring();
                }
            }, 1000);

        }else {
            Logger.logE(new StringBuilder().append("Stop Internet Monitoring because used Exoplayer - ")
                    .append(shouldUseExoPlayer).append(" or monitoring stopped - ")
                    .append(!shouldMonitoring).append(" It is Streamer player wrapper - ")
                    .append(isContinuousProtocolUsed).toString());
        }

    }

    /**
     * Sent only while the app is in the foreground, with the wrapper volume under VOLUME_KEY.
     */
    private void notifyVolume(float volumeNow) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
            intent.putExtra(VOLUME_KEY, volumeNow);
            sendBroadcast(intent);
        }
    }

    /**
     * Clearing the flag ends the loop at its next tick; the runnable already posted still runs
     * once and returns.
     */
    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }

    /**
     * Milliseconds; ignored without a wrapper.
     */
    public void setPosition(int milliSeconds) {
        if (this.playerWrapper != null) {
            try {
                this.playerWrapper.setPosition(milliSeconds);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 without a wrapper or when it throws NullPointerException; saveLatestPlayedStation and the
     * stored-position check read -1 as no position.
     */
    public int getPosition() {
        if (this.playerWrapper != null) {
            try {
                return this.playerWrapper.getPosition();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int getDuration() {
        if (this.playerWrapper != null) {
            try {
                return this.playerWrapper.getDuration();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Both paths need attempts left, fewer than 2, and an earlier success since the play intent. A
     * continuous stream then retries on Wi-Fi, or on cellular if the stored setting allows it.
     * Other content retries only with Exo and no network. For example a live stream on cellular
     * with the setting off gets no retry, so its ERROR goes through the normal end path.
     */
    private boolean shouldAutoReconnect() {
        boolean canTryAnotherReconnect = this.autoReconnectAttemptCount < MAXIMUM_RECONNECT_ATTEMPTS;
        return (isContinuous && canTryAnotherReconnect && this.hadAnySuccess) ?
                Utils.areWeWifi() || PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular() :
                (canTryAnotherReconnect && this.hadAnySuccess && shouldUseExoPlayer && !checkInternetConnection());
    }

    /**
     * Carries the converted state and PLAYBACK_ERROR_KEY true; sent only while the app is in the
     * foreground.
     */
    private void sendErrorMessageBroadcast(PlayerWrapper.State newState) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            PlaybackState state = PlaybackState.convert(newState);
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_ERROR_KEY, true);
            intent.putExtra(PLAYBACK_STATE_KEY, state);
            this.sendBroadcast(intent);
        }
    }

    /**
     * A null context falls back to the application context.
     */
    public static void showConnectionLostMessage(Context context) {
        String mess = LocaleUtils.getInstance().getString(R.string.connection_lost);
        Context _privateContext;
        if(context == null) {
            _privateContext = SollavoApplication.getAppContext();
        } else {
            _privateContext = context;
        }

        try{
            Toast.makeText(_privateContext, mess, Toast.LENGTH_LONG).show();
        }
        catch(NullPointerException exc){
            exc.printStackTrace();
        }
    }

    /**
     * True when an ERROR right now would not be retried automatically.
     */
    public boolean getShouldStopFlag() {
        return !this.shouldAutoReconnect();
    }

    private void cancelPendingReconnections() {
        if (scheduledReconnect != null) { //canceling ANY pending reconnect
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            scheduledReconnect.cancel(false); // do not interrupt a reconnect that is already running
            scheduledReconnect = null;
        }
    }

    /**
     * The count rises before the delay is computed, so attempt n waits 3n seconds. The task runs
     * on the executor and posts play to the main looper with the current URL, which is the preroll
     * when one was playing. Any earlier pending reconnect is cancelled first, so one is queued at
     * a time.
     */
    private void attemptReconnect() {
        this.cancelPendingReconnections();
        this.autoReconnectAttemptCount++;
        final Runnable reconnectAction = new Runnable() {
            public void run() {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [" +
                        PlaybackService.this.autoReconnectAttemptCount + "]");

                Handler mainHandler = new Handler(PlaybackService.this.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logE("ERROR: Will start play from attemptReconnect()");
                        PlaybackService.this.play(currentStreamUrl, currentStreamUrlType);
                    }
                };

                mainHandler.post(myRunnable);
            }
        };

        // linear increase in delay with attempts
        scheduledReconnect =
                executor.schedule(reconnectAction, MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount,
                        TimeUnit.SECONDS);
    }

    /**
     * Records the current wrapper volume for unmute and sets the new one without changing the
     * system volume.
     */
    public void mute(boolean isSticky, float fixedVolume) {
        this.previousAudioVolume = this.getVolume();
        Logger.logD(LOG_TAG + "mute: prev=" + this.previousAudioVolume + " new=" + fixedVolume);
        this.setVolume(fixedVolume, false);
        isMuteSticky = isSticky;
        Logger.logD(LOG_TAG + "mute: " + (isSticky ? "Sticky" : "Non-Sticky"));
    }

    /**
     * Restores the recorded volume, again without changing the system volume, and clears the
     * sticky flag.
     */
    public void unmute() {
        Logger.logD(LOG_TAG + "unmute: prev=" + this.previousAudioVolume);
        this.setVolume(this.previousAudioVolume, false);
        isMuteSticky = false;
    }

    /**
     * True only when both URLs are equal strings; false when both are null, or when one is null
     * and the other set.
     */
    public boolean isPlayingPreroll() {
        return this.prerollUrl != null || this.currentStreamUrl != null ? TextUtils.equals(this.prerollUrl, this.currentStreamUrl) : false;
    }

    /**
     * Central handler for wrapper states. An ERROR that shouldAutoReconnect allows is reported
     * once, shown as PREPARING and retried. REDIRECT is broadcast as an error and closes the
     * played show as finished at its current position. Every other state goes through the preroll
     * handoff, wifi lock, end reporting, position restore, stop timer, broadcast and session
     * update below.
     */
    @Override
    public void onStateChanged(PlayerWrapper playerWrapper, PlayerWrapper.State newState, String extra) {
        Logger.logE("ERROR: PlaybackService.onStateChanged() Came state is: " + newState);
        Log.e("MediaSession", "PlaybackService.onStateChanged() Came state is: " + newState);

        if (newState == PlayerWrapper.State.ERROR && this.shouldAutoReconnect()) {
            if (!lostConnectionHasBeenShowed && shouldSendBroadcast()){
                this.sendErrorMessageBroadcast(newState);
                lostConnectionHasBeenShowed = true;
            }

            // The recursive call handles PREPARING through the last branch, which locks wifi,
            // cancels the stop timer and broadcasts LOADING, before the reconnect is scheduled.
            onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
            attemptReconnect();

        } else if(newState == PlayerWrapper.State.REDIRECT){
            PlaybackState state = PlaybackState.convert(newState);
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_ERROR_KEY, true);
            intent.putExtra(PLAYBACK_STATE_KEY, state);

            if(shouldSendBroadcast())
                this.sendBroadcast(intent);

            // REDIRECT does not touch the session or the stop timer; the played show is saved as
            // finished and the end request carries the extra.
            int position = getPosition();
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
            long playedTime = System.currentTimeMillis();
            setLatestPlayedShow(position, playedShow, playedTime, true);

            new OnEndRequest(extra, false).send();
        }else {
            Log.d(TAG, "onStateChanged: " + newState);
            Log.d("MediaSessionUtils", "onStateChanged: " + newState);
            Logger.logE("ERROR: onStateChanged: newState = " + newState);
            EnumSet<PlayerWrapper.State> endStates = EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE,
                    PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED);


            if (endStates.contains(newState)) {
                if (this.isPlayingPreroll()) {
                    // complete preroll and move to main stream immediately
                    if (newState == PlayerWrapper.State.PLAYBACK_COMPLETE || newState == PlayerWrapper.State.ERROR) {

                        // The content play is posted to the main looper so this callback returns
                        // before the wrapper is reloaded. STOPPED, PAUSED and IDLE of a preroll
                        // leave it where it is.
                        onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
                        Handler mainHandler = new Handler(this.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Logger.logE("ERROR: PlaybackService: onStateChanged. Handler body = play(contentStreamUrl, contentStreamType); ");
                                play(contentStreamUrl, contentStreamType);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                } else {
                    this.unlockWifi();
                    // the content stream ended: report the end of listening
                    EnumSet<PlayerWrapper.State> complexEndStates = EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED);
                    // IDLE and PLAYBACK_COMPLETE of the content send no end request; an ERROR is
                    // flagged as one in the request.
                    if (complexEndStates.contains(newState)) {
                        shouldListen = false;
                        this.setCurrentLocation();
                        new OnEndRequest(extra, newState == PlayerWrapper.State.ERROR).send();
                    }
                }
            } else {
                // Any state outside the end states, such as PREPARING, PREPARED or STARTED, holds
                // the wifi lock.
                this.lockWifi();
            }

            // A stream that got ready resets the reconnect count.
            if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(newState)) {
                this.autoReconnectAttemptCount = 0;
                boolean isPlayingPreroll = this.isPlayingPreroll();

                if (!isPlayingPreroll && !this.getPlayerClass().equals(CastPlayerWrapper.class)) {
                    // resume from the stored position
                    int storedPosition = getStoredPosition();
                    int currentPosition = getPosition();
                    // Seeks only forward: a stored 120000 ms with the player at 0 seeks to 120000,
                    // while a player already at 130000 stays put. Cast wrappers are left alone.
                    if (currentPosition < storedPosition) {
                        setPosition(storedPosition);
                    }
                }

                cancelPendingReconnections();

                // Only the content stream counts as a success for shouldAutoReconnect; a preroll
                // does not.
                if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                    this.hadAnySuccess = true;
                }

                if (isPlayingPreroll) {
                    // notify activity that it now can display the ad
                    this.sendPrerollBroadcast();
                }

                shouldReload = true;

            }

            // Every state in this branch updates the stop timer; REDIRECT never reaches it.
            this.updateStopTimer(newState);

            PlaybackState state = PlaybackState.convert(newState);
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_STATE_KEY, state);
            intent.putExtra(PLAYBACK_ERROR_KEY, false);
            intent.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);

            Logger.logE("ERROR: PlaybackService.onStateChanged() Will send broadcast with state: " + newState);

            if(shouldSendBroadcast()) {
                this.sendBroadcast(intent);
            }

            // Content completion moves to the next item unless the played show is live and
            // endless, which is replayed from the current URL. Completion does not update the
            // session here; skipTo does when nothing follows.
            if (newState == PlayerWrapper.State.PLAYBACK_COMPLETE && !this.isPlayingPreroll()) {
                ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                boolean isLiveStream = playedShow != null && playedShow.isEndless() && playedShow.isLive();

                if (!isLiveStream) {
                    skipTo(ACTION_SKIP_TO_NEXT, newState);
                } else {
                    Log.e(TAG, "onPlayerStateChanged(). The stream is live. Do not set STATE_COMPLETE.");
                    this.play(currentStreamUrl, currentStreamUrlType);
                }
            } else {
                mMediaSessionUtils.onStateChanged(newState);
            }
        }
    }

    /**
     * Picks the next or previous show and switches to it, posted to the main thread, where the
     * fields, the player wrapper and the session are used (the data store reads only what it
     * holds and does not block). "Previous" more than 10 s (10000 ms) into an item seeks back to 0
     * instead of changing item. Shows are searched in reverse list order and posts in list order.
     * When the current item is not found, next picks index 0.
     */
    public void skipTo(final String action, final PlayerWrapper.State newState) {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                PostModel nextPost = null;
                PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
                ShowsModel shows = SollavoDataStore.getInstance().getShows(false, source);
                ShowModel showToPlay = null;
                StreamingConsts.StreamType streamType = StreamingConsts.StreamType.HLS;
                // Previous at more than 10000 ms restarts the item; at 5000 ms it moves to the
                // previous item. Next ignores the position.
                boolean isSkiptoPrevious = action.equals(ACTION_SKIP_TO_PREVIOUS) && getPosition() > 10000;

                if (null==shows && null==posts) {
                    Log.d(TAG,"No shows, no posts available. Not continue playing.");
                    mMediaSessionUtils.onStateChanged(newState);
                } else {
                    int index = -1;
                    // The stored setting chooses between the shows list and the podcast posts.
                    if (PreferenceSettings.getInstance().getSwitchByShows()) {
                        if (null != shows) {
                            // A copy is reversed, so the data store's list keeps its order. In
                            // both lists items match by stream URL.
                            ArrayList<ShowModel> _list = new ArrayList<ShowModel>(shows.getAllShows());
                            Collections.reverse(_list);
                            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

                            if (!isSkiptoPrevious) {
                                for (int i = 0; i < _list.size(); i++) {
                                    ShowModel current = _list.get(i);
                                    if (null != current && null!=playedShow && null != current.getStreamUrl() && null != playedShow.getStreamUrl() && current.getStreamUrl().equals(playedShow.getStreamUrl())) {
                                        index = i;
                                        break;
                                    }
                                }

                                if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                                    // With no match the index is -1, so next takes index 0 and
                                    // previous finds nothing; at either end of the list nothing is
                                    // picked.
                                    if (index + 1 < _list.size()) {
                                        showToPlay = _list.get(index + 1);
                                        Logger.logE("INFOLOG: Selected next show from listen again " + showToPlay.getName());
                                    }
                                } else if (index - 1 >= 0) {
                                    showToPlay = _list.get(index - 1);
                                }
                            } else {
                                setPosition(0);
                            }
                        }
                    } else {
                        if (null != posts) {
                            ArrayList<PostModel> _list = posts.getPosts();
                            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

                            if (!isSkiptoPrevious ) {
                                for (int i = 0; i < _list.size(); i++) {
                                    ShowModel current = _list.get(i).getShow();
                                    if (null != current && null!=playedShow && null != current.getStreamUrl() && null != playedShow.getStreamUrl() && current.getStreamUrl().equals(playedShow.getStreamUrl())) {
                                        index = i;
                                        break;
                                    }
                                }

                                if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                                    if (index + 1 < _list.size()) {
                                        nextPost = _list.get(index + 1);
                                        showToPlay = nextPost.getShow();
                                        Logger.logE("INFOLOG: Selected next show from on demand " + showToPlay.getName());
                                    }
                                } else if (index - 1 >= 0) {
                                    nextPost = _list.get(index - 1);
                                    showToPlay = nextPost.getShow();

                                }
                            } else {
                                setPosition(0);
                            }
                        }
                    }

                    if (null != showToPlay) {

                        // Skipped-to items are set up as non-continuous with stream type HLS. The
                        // outgoing item's position is saved before the played show is replaced,
                        // and a post is added to the recent list.
                        boolean continuous = false;
                        saveLatestPlayedStation();
                        PlaybackDataStore.getInstance().setPlayedShow(showToPlay);
                        if(null != nextPost){
                            PreferenceSettings.getInstance().writePostToRecentList(nextPost);
                        }
                        changePlayedParams(showToPlay.getStreamUrl(), streamType, showToPlay.getPrerollUrl(), showToPlay.getPrerollUrlType(), continuous);
                    } else if (!isPlaying()) {
                        // no show to go on to: the session shows the end
                        mMediaSessionUtils.onStateChanged(newState);
                    }
                }
            }
        });
    }

    /**
     * Broadcasts go out only while the app is in the foreground.
     */
    private boolean shouldSendBroadcast() {
        return GcmRegisterUtils.checkAppInForeground(this);
    }

    public static void setShouldReload(boolean shouldReload) {
        PlaybackService.shouldReload = shouldReload;
    }

    /**
     * False when the features are missing or reading them throws.
     */
    private boolean isOndemandOnly() {
        boolean isOndemandOnly = false;
        try {
            isOndemandOnly = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
        } catch (Exception ex) {
        }
        return isOndemandOnly;
    }

    /**
     * On-demand-only apps use the last played show's position when its URL equals the current one
     * or no current URL is set. Otherwise a non-live show's position is read by its stream URL, or
     * by its local URI once downloaded; live endless shows and no played show give 0.
     */
    public int getStoredPosition() {
        int result = 0;

        if (isOndemandOnly()) {
            PodcastOnlyModel playedShow = PreferenceSettings.getInstance().getLastPlayedShow();
            if (null != playedShow) {
                if (playedShow.getPlayedShow().getStreamUrl().equals(this.currentStreamUrl)|| ((TextUtils.isEmpty(this.currentStreamUrl)))) {
                    result = playedShow.getPlayedPosition();
                }
            }
        } else {
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

            if (null != playedShow) {
                boolean isLiveStream = playedShow.isLive() && playedShow.isEndless();
                ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(PlaybackService.this);
                boolean isDownloadedShow = downloadManager.getStatus(playedShow) == ShowsDownloadManager.STATUS_DONE;
                if (!isLiveStream) {
                    if (!isDownloadedShow) {
                        result = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
                    }else {
                        result = PreferenceSettings.getInstance().getShowPosition(downloadManager.getLocalURI(playedShow));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stores where the current item stopped. With no wrapper, position and duration are both -1,
     * so the gap is 0 and the item counts as finished while shouldSave is false unless the stream
     * is continuous. With duration 3600000 and position 3599995 the gap is 5, also finished.
     */
    public void saveLatestPlayedStation() {
        int position = getPosition();
        int duration = getDuration();

        boolean shouldSave = position >= 0 || duration >= 0 || isContinuous;

        boolean isFinished = duration - position < 10;

        // On-demand-only apps keep a single last-played record, written only while shouldReload is
        // set.
        if (isOndemandOnly()) {
            if (shouldReload) {
                ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                long playedTime = System.currentTimeMillis();
                setLatestPlayedShow(position, playedShow, playedTime, isFinished);
            }
        } else {
            // Elsewhere only non-continuous items with a URL are stored.
            if (!TextUtils.isEmpty(currentStreamUrl) && !this.isContinuous) {
                if (!isFinished) {

                    ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                    if (playedShow != null) {
                        ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(PlaybackService.this);
                        String downloadUrl = downloadManager.getLocalURI(playedShow);
                        // A finished download played from the remote URL saves the position under
                        // both keys; the local file played while its URL differs from the show's
                        // also saves under both, so either source resumes at the same point.
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            if (!downloadUrl.equals(currentStreamUrl)) {
                                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                                PreferenceSettings.getInstance().saveShowPosition(downloadUrl, position, duration);
                            } else if(!currentStreamUrl.equals(playedShow.getStreamUrl())) {
                                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                                PreferenceSettings.getInstance().saveShowPosition(playedShow.getStreamUrl(), position, duration);
                            }
                        } else {
                            // No download record: a local file saves under the show's remote URL,
                            // anything else under the current URL.
                            if (isLocalFileStream(currentStreamUrl)) {
                                PreferenceSettings.getInstance().saveShowPosition(playedShow.getStreamUrl(), position, duration);
                            } else {
                                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                            }
                        }
                    }else {
                        PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                    }
                } else if (shouldSave) {
                    PreferenceSettings.getInstance().removeShowPosition(this.currentStreamUrl);
                    Log.d(TAG, "Remove show position because show is finished. Set show finished flag");
                    PreferenceSettings.getInstance().setShowFinished(currentStreamUrl, true);
                }
            }
        }
    }

    /**
     * Anything without an http or https scheme counts as local, including a bare path such as
     * "/sdcard/a.mp3", whose scheme is null.
     */
    private boolean isLocalFileStream(String stream) {
        Uri uri = Uri.parse(stream);
        String scheme = uri.getScheme();
        return !("http".equals(scheme) || "https".equals(scheme));
    }

    /**
     * Keeps the position only when the stored record is for the same stream URL; a new show or no
     * record starts at 0. With show A stored, saving show B at 50000 ms stores B at 0. A
     * JSONException from building or saving the record is caught.
     */
    public void setLatestPlayedShow(int position, ShowModel playedShow, long playedTime, boolean isFinished) {
        if (playedShow != null) {
            try {
                PodcastOnlyModel showModel;
                PodcastOnlyModel storedShow = PreferenceSettings.getInstance().getLastPlayedShow();

                if (storedShow != null) {
                    if (storedShow.getPlayedShow().getStreamUrl().equals(playedShow.getStreamUrl())) {
                        showModel = new PodcastOnlyModel(position, playedShow, playedTime, isFinished);
                    } else {
                        showModel = new PodcastOnlyModel(0, playedShow, playedTime, isFinished);
                    }
                } else {
                    showModel = new PodcastOnlyModel(0, playedShow, playedTime, isFinished);
                }
                PreferenceSettings.getInstance().saveShow(showModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the position every 5 s by making a new Timer for each step, cancelling the one before,
     * so a second play keeps one chain. When shouldListen is false the chain stops at the next
     * tick, because it cancels the current timer.
     */
    private void playedPositionListener() {

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the main thread.
                saveLatestPlayedStation();
                playedPositionListener();
            }
        };

        if (shouldListen) {
            timer.cancel();
            timer = new Timer();
            timer.schedule(task, 5000);
        } else {
            timer.cancel();
        }

    }

    public void setAudioFocusLost(boolean state){
        isAudioFocusLost = state;
    }

    /**
     * Only a non-sticky state is acted on: sticky mutes from the MUTE action make every change
     * pass without effect.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");
        if (playerWrapper == null) { // ignore all
            abandonAudioFocus(); // and release focus, since we have no player to manage
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
        } else if (isMuteSticky) {
            Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
        } else {
            Logger.logE("ERROR: CAME FOCUS = " + focusChange);
            // The duck mute is not sticky, so later focus changes still arrive here.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // duck: drop to a very low volume while playing
                    if (playerWrapper.isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
                        this.mute(false, 0.001f);
                        this.audioDidDuck = true;
                        Logger.logE("ERROR: We lost the TRANSIENT audio can duck");
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // pause until the focus comes back
                    if (playerWrapper.isPlaying()) {
                        // Set before pause so that a stop during the loss keeps the wrapper and
                        // the focus request.
                        isAudioFocusLost = true;
                        this.pause();
                        Logger.logE("ERROR: Lost focus for a short time");
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS: // stop playback on a permanent loss
                    if (playerWrapper.isPlaying() && !isMuteSticky) {
                        isAudioFocusLost = false;
                        PlaybackServiceHelper.stop(this, false);
                        Logger.logE("ERROR: We lost the audio focus for an unbounded amount of time");
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume replays the current URL, which restarts a preroll if one was current;
                    // when the speech helper reports a stop command the resume is dropped. That
                    // stop command is cleared on every gain.
                    if (isAudioFocusLost && !playerWrapper.isPlaying()) {
                        boolean speechClosed = SpeechToTextUtil.getInstance().isStopCommandCalled();
                        if(!speechClosed) {
                            this.play(this.currentStreamUrl, this.currentStreamUrlType);
                        }else{
                            isAudioFocusLost = false;
                        }
                    }
                    SpeechToTextUtil.getInstance().clearStopCommand();
                    if (this.audioDidDuck) { // restore the volume lowered while ducking
                        // Restored with changeVolumeInAndroid true, unlike the mute that lowered
                        // it.
                        this.setVolume(this.previousAudioVolume, true);
                        this.audioDidDuck = false;
                    }
                    break;

                // default: ignore all, probably something irrelevant
            }

        }
    }
    /**
     * Created in onCreate; onGetRoot asks it whether a caller may browse.
     */
    PackageValidator mPackageValidator;

    /**
     * A caller the validator rejects gets a null root, which refuses its connection; any allowed
     * caller, car package or not, gets MEDIA_ID_ROOT with no extras.
     */
    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 @Nullable Bundle rootHints) {
        BrowserRoot root = null;

        Log.d(TAG,
                "OnGetRoot: clientPackageName=" + clientPackageName
                        + "; clientUid=" + clientUid
                        + " ; rootHints=" + rootHints);

        if (!mPackageValidator.isCallerAllowed(this, clientPackageName,
                clientUid)) {
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package "
                    + clientPackageName);
        } else {
            boolean isValidCarPackage = CarHelper.isValidCarPackage(clientPackageName);
            if (isValidCarPackage) {
            }

            root = new BrowserRoot(MEDIA_ID_ROOT, /* Bundle of optional extras */null);
        }
        return root;
    }

    /**
     * Answers at once unless the root's stations are still being fetched. While the helper's
     * managedMetadata flag is false, playLastLoadedStation also calls callManageMetadata, puts the
     * session in PAUSED and sets the flag.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentId);

        List<MediaBrowserCompat.MediaItem> mediaItems = detachUntilStationsCome(parentId, result) ? null : getMediaItemsById(parentId);

        if (mediaItems != null) {
            result.sendResult(mediaItems);
        }

        if(!mMediaSessionUtils.managedMetadata) {
            playLastLoadedStation();
        }
    }

    /**
     * True when the root's stations are on their way (a client bound before the app loaded them):
     * the result is detached and goes when they come, or empty when they can't be had.
     */
    private boolean detachUntilStationsCome(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Non-root ids, and a root whose stations are already loaded, are answered at once. The
        // listener removes itself on either outcome, so it answers once.
        if (!MEDIA_ID_ROOT.equalsIgnoreCase(parentId) || SollavoDataStore.getInstance().getStationsInfo().length > 0) {
            return false;
        }
        result.detach();
        SollavoDataStore.getInstance().registerListener(new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String notificationName, Object model) {
                SollavoDataStore.getInstance().unregisterListener(this, notificationName);
                result.sendResult(getMediaItemsById(parentId));
            }

            @Override
            public void onModelFetchFailed(String notificationName, Throwable throwable) {
                SollavoDataStore.getInstance().unregisterListener(this, notificationName);
                result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
            }
        }, SollavoDataStore.STATIONS_NOTIFICATION);
        return true;
    }

    /**
     * Sets managedMetadata last, so onLoadChildren runs this only until it has completed once.
     */
    private void playLastLoadedStation(){
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.managedMetadata=true;
    }

    /**
     * The root lists one item per station, with its logo or the bundled station logo; other
     * non-empty ids go to getPlayableMediaItemsByGenre, and an empty id gives an empty list.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsById(String parentId) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        if (MEDIA_ID_ROOT.equalsIgnoreCase(parentId)) {
            StationInfo[] stationsInfo = SollavoDataStore.getInstance().getStationsInfo();

            for (StationInfo info : stationsInfo) {
                String name = info.getName();
                String stationId = info.getId();
                String icon;

                if (!TextUtils.isEmpty(info.getLogo())) {
                    icon = info.getLogo();
                } else {
                    icon = ImageUtils.generateLocalPath(R.drawable.logo_station);
                }

                MediaBrowserCompat.MediaItem item = generateBrowseableMediaItemByGenre(name, icon, stationId);
                result.add(item);
            }
        } else {
            if (!TextUtils.isEmpty(parentId))
                result = getPlayableMediaItemsByGenre(parentId);
        }

        return result;
    }

    /**
     * Station items carry FLAG_PLAYABLE, not FLAG_BROWSABLE, so clients offer to play a station
     * rather than open it.
     */
    private MediaBrowserCompat.MediaItem generateBrowseableMediaItemByGenre(String stationName, String iconURL, String stationId) {
        Uri iconUri = ImageUtils.generateLocalUri(iconURL);

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(stationId)
                .setTitle(stationName)
                .setIconUri(iconUri)
                .build();

        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    private List<MediaBrowserCompat.MediaItem> getPlayableMediaItemsByGenre(String stationId) {
        List<MediaBrowserCompat.MediaItem> result = null;

        if (!TextUtils.isEmpty(stationId)) {
            result = new ArrayList<>();

        }

        return result;
    }
}
