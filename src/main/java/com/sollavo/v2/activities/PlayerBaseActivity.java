package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.MixpanelAnalytics;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.MiniPlayerView;

/**
 * Base of the player screens: the mini player (its buttons drive the playback service, a tap on
 * it opens the full player), the error container (showErrorMessage; its button retries through
 * retryMainModelRequest), the options menu (shouldInflateMenu), the playback state (the service's
 * on resume, then what it broadcasts: onPlaybackStateChanged) and the data store's news, forwarded to
 * notifiedModelFetched / notifiedModelFetchFailed: the current show and song go to refreshPage,
 * the client features to the screen. Registrations hold while the screen is resumed.
 */
public abstract class PlayerBaseActivity extends TrackableActivity implements DataStore.ModelsListener,
        MiniPlayerView.MiniPlayerListener {

    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    private static final String[] BASE_NOTIFICATIONS = {CURRENT_SHOW_NOTIFICATION, PLAYING_SONGS_NOTIFICATION,
            CLIENT_FEATURES_NOTIFICATION};

    protected long mLastPrerollRequestTime;
    /**
     * Set when a preroll with an image plays: broadcast once the preroll plays, then shown.
     */
    protected Intent preRollIntent;

    private MiniPlayerView miniPlayer;
    private View errorContainer;
    private TextView errorMessage;
    private View errorAction;
    private BroadcastReceiver playbackReceiver;

    protected abstract void refreshPage(ShowModel show, SongModel song, boolean isLive);

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState);

    protected abstract void notifiedModelFetched(String notificationName, Object model);

    protected abstract void notifiedModelFetchFailed(String notificationName, Throwable error);

    protected abstract void retryMainModelRequest();

    @Override
    protected void setupBaseViews() {
        super.setupBaseViews();
        miniPlayer = (MiniPlayerView) findViewById(R.id.mini_player);
        miniPlayer.setMiniPlayerListener(this);
        miniPlayer.setVisibility(View.VISIBLE);
        errorContainer = findViewById(R.id.error_container);
        errorMessage = (TextView) findViewById(R.id.error_message);
        errorAction = findViewById(R.id.error_action);
    }

    protected MiniPlayerView getMiniPlayerView() {
        return miniPlayer;
    }

    @Override
    protected void onResume() {
        super.onResume();
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlaybackService.PlaybackState state = (PlaybackService.PlaybackState)
                        intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
                if (state != null) {
                    onPlaybackStateBroadcast(state);
                } else if (intent.hasExtra(PlaybackService.PREROLL_IMAGE_URL_KEY)) {
                    showPreroll(intent);
                }
            }
        };
        registerReceiver(playbackReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        for (String notification : BASE_NOTIFICATIONS) {
            SollavoDataStore.getInstance().registerListener(this, notification);
        }
        refreshMiniPlayer();
        PlaybackService service = PlaybackService.getInstance();
        PlaybackService.PlaybackState state = service != null ? service.getPlaybackState() : PlaybackService.PlaybackState.INITIAL;
        updateMiniPlayerUI(state);
        onPlaybackStateChanged(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(playbackReceiver);
        playbackReceiver = null;
        for (String notification : BASE_NOTIFICATIONS) {
            SollavoDataStore.getInstance().unregisterListener(this, notification);
        }
    }

    private void onPlaybackStateBroadcast(PlaybackService.PlaybackState state) {
        updateMiniPlayerUI(state);
        if (state == PlaybackService.PlaybackState.PLAYING) {
            refreshMiniPlayer();
            if (preRollIntent != null) {
                sendBroadcast(preRollIntent);
                preRollIntent = null;
            }
        }
        onPlaybackStateChanged(state);
    }

    /**
     * The playing preroll's image (from preRollIntent) for its duration; a tap opens its click URL.
     */
    private void showPreroll(Intent preroll) {
        if (isFinishing()) {
            return;
        }
        final String clickUrl = preroll.getStringExtra(PlaybackService.PREROLL_CLICK_URL_KEY);
        SimpleDraweeView image = new SimpleDraweeView(this);
        image.setAspectRatio(1f);
        image.setImageURI(preroll.getStringExtra(PlaybackService.PREROLL_IMAGE_URL_KEY));
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(image).show();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(WebActivity.getWebActivityIntent(PlayerBaseActivity.this, clickUrl, null, false, false, false));
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, preroll.getIntExtra(PlaybackService.PREROLL_DURATION_KEY, 0) * 1000L);
    }

    protected void updateMiniPlayerUI(PlaybackService.PlaybackState state) {
        if (miniPlayer != null) {
            miniPlayer.setPlaybackState(state);
        }
    }

    /**
     * The mini player shows the station and, when one is played, the played show (a video player
     * keeps the video its screen shows).
     */
    protected void refreshMiniPlayer() {
        if (miniPlayer == null || miniPlayer.getPlayerType() == MiniPlayerView.PlayerType.VIDEOPLAYER) {
            return;
        }
        miniPlayer.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
        miniPlayer.setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show != null) {
            miniPlayer.setPlayed(show.getName(), show.getSummary());
        }
    }

    @Override
    public void onModelFetched(final String notificationName, final Object model) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (CURRENT_SHOW_NOTIFICATION.equals(notificationName) && model instanceof ShowModel) {
                    refreshMiniPlayer();
                    refreshPage((ShowModel) model, getPlayingSong(), true);
                } else if (PLAYING_SONGS_NOTIFICATION.equals(notificationName) && model instanceof PlayingSongsModel) {
                    refreshPage(SollavoDataStore.getInstance().getCurrentShow(),
                            ((PlayingSongsModel) model).getCurrentSong(), true);
                }
                notifiedModelFetched(notificationName, model);
            }
        });
    }

    @Override
    public void onModelFetchFailed(final String notificationName, final Throwable error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    notifiedModelFetchFailed(notificationName, error);
                }
            }
        });
    }

    /**
     * The song on air, when the data store has it.
     */
    protected SongModel getPlayingSong() {
        Object songs = SollavoDataStore.getInstance().getPlayingSongs();
        return songs instanceof PlayingSongsModel ? ((PlayingSongsModel) songs).getCurrentSong() : null;
    }

    protected void showErrorMessage(String message) {
        showErrorMessage(message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorContainer();
                retryMainModelRequest();
            }
        });
    }

    /**
     * The error container with the message; its button runs the action.
     */
    protected void showErrorMessage(String message, View.OnClickListener action) {
        if (errorContainer == null) {
            return;
        }
        errorMessage.setText(message);
        errorAction.setOnClickListener(action);
        errorContainer.setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The source of the page this screen shows (its "source" extra); null for the default.
     */
    protected String getPageSourceValue() {
        return getIntent().getStringExtra("source");
    }

    /**
     * @param animated     a fade between the screens
     * @param finishSelf   this screen closes
     * @param clearTop     screens above an existing instance of the target close
     */
    public void startActivity(Intent intent, Bundle options, boolean animated, boolean finishSelf, boolean clearTop) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent, options);
        if (animated) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        if (finishSelf) {
            finish();
        }
    }

    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shouldInflateMenu()) {
            getMenuInflater().inflate(R.menu.base_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            onPlayerShareTapped();
            return true;
        }
        if (id == R.id.action_station_info) {
            showStationInfo();
            return true;
        }
        if (id == R.id.action_add_station_to_favorites) {
            addStationToFavorites();
            return true;
        }
        if (id == R.id.action_contact_us) {
            onPlayerContactTapped();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareStation() {
        String station = SollavoDataStore.getInstance().getCurrentStationName();
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        String shareText = features != null ? features.getTwitterShareText() : null;
        String text = TextUtils.isEmpty(shareText) ? station : station + "\n" + shareText;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, LocaleUtils.getInstance().getString(R.string.action_share)));
    }

    /**
     * The current station goes into the favourite stations (my stations).
     */
    private void addStationToFavorites() {
        StationInfo info = SollavoDataStore.getInstance().getCurrentStationInfo();
        if (info != null) {
            PreferenceSettings.getInstance().writeFavoriteStation(new ListStationModel(info.getId(), info.getName(),
                    info.getStrapline(), info.getLogo()));
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.station_added_to_favorites), Toast.LENGTH_SHORT).show();
        }
    }

    private void showStationInfo() {
        StationInfo info = SollavoDataStore.getInstance().getCurrentStationInfo();
        new AlertDialog.Builder(this)
                .setTitle(info != null ? info.getName() : SollavoDataStore.getInstance().getCurrentStationName())
                .setMessage(info != null ? info.getStrapline() : null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Plays the preroll's audio before the played show; without a preroll, the show.
     */
    protected void playNow(PrerollModel prerollModel) {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (prerollModel == null || TextUtils.isEmpty(prerollModel.getAudioUrl()) || show == null) {
            playShow();
            return;
        }
        PlaybackServiceHelper.play(this, show, getPageSourceValue(), prerollModel.getAudioUrl(), prerollModel.getAudioType());
    }

    /**
     * Plays the played show once an iframe preroll has been shown.
     */
    protected void playNow() {
        playShow();
    }

    /**
     * Plays the played show, without a preroll: a downloaded show from its file (as AAC, as the full
     * player plays it), so it plays offline too.
     */
    protected void playShow() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        ShowsDownloadManager downloads = ShowsDownloadManager.getInstance(this);
        if (show != null && downloads.getStatus(show) == ShowsDownloadManager.STATUS_DONE) {
            PlaybackServiceHelper.play(this, downloads.getLocalURI(show), StreamingConsts.StreamType.AAC);
        } else if (show != null) {
            PlaybackServiceHelper.play(this, show, getPageSourceValue());
        }
    }

    @Override
    public void onPlayTapped() {
        PlaybackService service = PlaybackService.getInstance();
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (service != null && service.getIsPaused()) {
            PlaybackServiceHelper.resume(this);
        } else if (show != null && !(show.isLive() && show.isEndless())) {
            playShow();
        } else {
            PlaybackServiceHelper.playLive(this);
        }
        reportPlayerTap(service != null && service.getIsPaused() ? ServerLogHelper.PlayAction.ACTION_RESUME
                : ServerLogHelper.PlayAction.ACTION_PLAY);
    }

    @Override
    public void onPauseTapped() {
        PlaybackServiceHelper.pause(this);
        reportPlayerTap(ServerLogHelper.PlayAction.ACTION_PAUSE);
    }

    public void onStopTapped() {
        PlaybackServiceHelper.stop(this, true);
        reportPlayerTap(ServerLogHelper.PlayAction.ACTION_STOP);
    }

    /**
     * A tap on the player's controls: in the server's playback log (when the client features ask
     * for logs) as the user's own, and play, pause and stop in Mixpanel.
     */
    private void reportPlayerTap(ServerLogHelper.PlayAction action) {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        boolean isLive = show != null && show.isLive() && show.isEndless();
        ServerLogHelper log = ServerLogHelper.getInstance(getApplicationContext());
        log.setManualClick(true);
        log.sendPlayableLog(action, show != null ? show.getStreamUrl() : null, show != null ? show.getName() : "", isLive);
        PlayingSongsModel nowPlaying = SollavoDataStore.getInstance().getPlayingSongs();
        if (action == ServerLogHelper.PlayAction.ACTION_PLAY || action == ServerLogHelper.PlayAction.ACTION_RESUME) {
            MixpanelAnalytics.getInstance(getApplicationContext()).trackOnPlayButtonClick(nowPlaying, isLive);
        } else if (action == ServerLogHelper.PlayAction.ACTION_PAUSE || action == ServerLogHelper.PlayAction.ACTION_STOP) {
            MixpanelAnalytics.getInstance(getApplicationContext()).trackOnStopButtonClick(nowPlaying, isLive);
        }
    }

    @Override
    public boolean isPlaying() {
        return PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
    }

    @Override
    public void onBackwardTapped30() {
        calculateSeekPosition(-30);
        reportPlayerTap(ServerLogHelper.PlayAction.ACTION_SEEK_BACKWARD);
    }

    @Override
    public void onForwardTapped30() {
        calculateSeekPosition(30);
        reportPlayerTap(ServerLogHelper.PlayAction.ACTION_SEEK_FORWARD);
    }

    @Override
    public void onBackwardTapped() {
        PlaybackServiceHelper.skipToPrevious(this);
        reportPlayerTap(ServerLogHelper.PlayAction.ACTION_PREVIOUS);
    }

    @Override
    public void onForwardTapped() {
        PlaybackServiceHelper.skipToNext(this);
        reportPlayerTap(ServerLogHelper.PlayAction.ACTION_NEXT);
    }

    @Override
    public void onMiniPlayerTapped() {
        if (this instanceof ExpandedPlayerActivity) {
            return;
        }
        Intent intent = new Intent(this, ExpandedPlayerActivity.class);
        intent.putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false);
        startActivity(intent);
    }

    /**
     * Moves the played audio by the seconds given, within the show.
     */
    protected void calculateSeekPosition(int second) {
        PlaybackService service = PlaybackService.getInstance();
        if (service == null) {
            return;
        }
        int position = Math.max(0, service.getPosition() + second * 1000);
        int duration = service.getDuration();
        service.setPosition(duration > 0 ? Math.min(position, duration) : position);
    }

    public void fastForwarding(float speed, float pitch) {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.setPlayerSpeed(speed, pitch);
        }
    }

    public void rewinds(float speed) {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.rewindsPlayback(speed);
        }
    }

    /**
     * Shares the station; screens of a show share the show.
     */
    public void onPlayerShareTapped() {
        shareStation();
    }

    /**
     * The station has no contact of its own: the show on air's (screens of a show contact the show).
     */
    public void onPlayerContactTapped() {
        ActionBarListener contact = new ActionBarListener(this);
        contact.setShow(SollavoDataStore.getInstance().getCurrentShow());
        contact.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null);
    }
}
