/*
 * Bridges the playback service and an Android media session. Commands from the session (transport
 * controls, media buttons, media-browser picks) become PlaybackServiceHelper intents to the
 * service. The service reports player states back through onStateChanged, which maps them to
 * session playback states, metadata and a media-style notification. The last reported state is
 * kept so that a play command can choose between resuming and going live. The session is activated
 * in onPlay, deactivated in onStop unless a station switch is under way, and released in
 * onDestroy.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;

/**
 * The service's media session: its transport controls (also from Android Auto and media buttons)
 * drive the service, and the player's state, the played show and the station go to the session,
 * the lock screen and the playback notification.
 */
public class MediaSessionUtils {
    private static final String CHANNEL_ID = "playback";
    /**
     * One id serves both the foreground notification and the plain one posted while paused, so
     * each update replaces the same notification and onStop can cancel it.
     */
    private static final int NOTIFICATION_ID = 467;
    /**
     * This same set is advertised in every playback state, so controllers keep all of these
     * buttons whatever the state is.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    public boolean managedMetadata;

    private final PlaybackService service;
    private final MediaSessionCompat mediaSession;
    private boolean isAndroidAuto;
    /**
     * Starts as PAUSED, so a play command that arrives before any state report resumes, provided a
     * played show is set.
     */
    private PlayerWrapper.State lastState = PlayerWrapper.State.PAUSED;

    public MediaSessionUtils(PlaybackService service) {
        this.service = service;
        mediaSession = new MediaSessionCompat(service, "SollavoPlayback");
        // These flags make media buttons and transport controls reach the callback below.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // Only a paused show with a played show set resumes; any other last state
                // (stopped, error, buffering) starts the show on air afresh. For example, after
                // STOPPED, play goes live even if a show was played before.
                if (lastState == PlayerWrapper.State.PAUSED && PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    PlaybackServiceHelper.resume(MediaSessionUtils.this.service);
                } else {
                    PlaybackServiceHelper.playLive(MediaSessionUtils.this.service);
                }
            }

            @Override
            public void onPause() {
                PlaybackServiceHelper.pause(MediaSessionUtils.this.service);
            }

            @Override
            public void onStop() {
                // false keeps the service running, so the session can start playback again later.
                PlaybackServiceHelper.stop(MediaSessionUtils.this.service, false);
            }

            @Override
            public void onSkipToNext() {
                PlaybackServiceHelper.skipToNext(MediaSessionUtils.this.service);
            }

            @Override
            public void onSkipToPrevious() {
                PlaybackServiceHelper.skipToPrevious(MediaSessionUtils.this.service);
            }

            /**
             * A station picked in the media browser (its id): the current one plays live, another
             * is loaded first.
             */
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The station that is already current needs no reload, only live playback.
                if (TextUtils.equals(mediaId, SollavoDataStore.getInstance().getCurrentStationId())) {
                    playLiveWhenOnAir();
                    return;
                }
                // The picked id becomes the current station, and the client is set back to INITIAL
                // before start. Playback waits for the client's LOADED report.
                SollavoDataStore.getInstance().setCurrentStation(mediaId);
                SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
                SollavoClient.INSTANCE.start(new SollavoClient.StateListener() {
                    @Override
                    public void stateChanged(SollavoClient client) {
                        if (client.getState() == SollavoClient.ClientState.LOADED) {
                            playLiveWhenOnAir();
                        }
                    }
                }, true);
            }
        });
    }

    /**
     * Live once the station's show on air is known: a station just loaded has none yet.
     */
    private void playLiveWhenOnAir() {
        // When a show on air is already known, it plays live at once.
        if (SollavoDataStore.getInstance().getCurrentShow() != null) {
            PlaybackServiceHelper.playLive(service);
            return;
        }
        // The listener removes itself on the first fetch or failure, so it acts only once; after a
        // failure nothing plays.
        SollavoDataStore.getInstance().registerListener(new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String notificationName, Object model) {
                SollavoDataStore.getInstance().unregisterListener(this, notificationName);
                PlaybackServiceHelper.playLive(service);
            }

            @Override
            public void onModelFetchFailed(String notificationName, Throwable throwable) {
                SollavoDataStore.getInstance().unregisterListener(this, notificationName);
            }
        }, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
    }

    public void setPendingIntent(PendingIntent pi) {
        mediaSession.setSessionActivity(pi);
    }

    public void setParams(Bundle sessionExtras) {
        mediaSession.setExtras(sessionExtras);
    }

    public void onStateChanged(PlayerWrapper.State state) {
        // Every player state change refreshes the notification unless the two-argument form is
        // told otherwise.
        onStateChanged(state, true);
    }

    /**
     * @param showNotification false keeps the notification as it is (the service's start-up)
     */
    public void onStateChanged(PlayerWrapper.State state, boolean showNotification) {
        // Kept for the session callback's choice between resume and live.
        lastState = state;
        int sessionState;
        // PREPARED, PAUSED, PLAYBACK_COMPLETE and REDIRECT all fall to the default and show as
        // paused.
        switch (state) {
            case PREPARING:
                sessionState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case STARTED:
                sessionState = PlaybackStateCompat.STATE_PLAYING;
                // The new stream may belong to a different played show, so the metadata is
                // refreshed on each start.
                callManageMetadata();
                break;
            case STOPPED:
            case IDLE:
                sessionState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case ERROR:
                sessionState = PlaybackStateCompat.STATE_ERROR;
                break;
            default:
                sessionState = PlaybackStateCompat.STATE_PAUSED;
        }
        // Position is reported as unknown with speed 1 in every state, and the action set never
        // changes.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(sessionState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        if (showNotification) {
            updateNotification(sessionState);
        }
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession.getSessionToken();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public void setAndroidAutoPlay(boolean isAndroidAuto) {
        this.isAndroidAuto = isAndroidAuto;
    }

    public boolean isAndroidAutoPlay() {
        return isAndroidAuto;
    }

    /**
     * A station switch keeps the session active for the next station.
     */
    public void onStop(boolean isStationSwitching) {
        onStateChanged(PlayerWrapper.State.STOPPED, false);
        // true also removes the notification attached to the foreground service.
        service.stopForeground(true);
        // a paused show's notification is not the foreground one
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        if (!isStationSwitching) {
            mediaSession.setActive(false);
        }
    }

    public void onDestroy() {
        // A released session cannot be used again, so this belongs at the very end of the service.
        mediaSession.release();
    }

    public void onPlay() {
        mediaSession.setActive(true);
        // Metadata is set as soon as the session becomes active, before the player reports
        // STARTED.
        callManageMetadata();
    }

    public void onPause() {
        onStateChanged(PlayerWrapper.State.PAUSED);
    }

    /**
     * The played show (else the station) as the session's metadata.
     */
    public void callManageMetadata() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        String station = SollavoDataStore.getInstance().getCurrentStationName();
        // With no played show the title falls back to the station name, so title and artist are
        // then the same.
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, show != null ? show.getName() : station)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station);
        // Art is set only when the show has an image URL; otherwise the key is left out.
        if (show != null && !TextUtils.isEmpty(show.getImageUrl())) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, show.getImageUrl());
        }
        mediaSession.setMetadata(metadata.build());
    }

    /**
     * Gives readable names for logging key events; an unknown value such as 7 becomes ACTION_7.
     */
    public static String actionToString(int keyAction) {
        switch (keyAction) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return "ACTION_" + keyAction;
        }
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    /**
     * Playing keeps the service in the foreground with its notification; paused leaves the
     * notification; stopped removes it (onStop).
     */
    private void updateNotification(int sessionState) {
        // A stopped state gets no notification; onStop removes the existing one.
        if (sessionState == PlaybackStateCompat.STATE_STOPPED) {
            return;
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on each update, and creating a channel again with the same id does not add
            // a second channel on Android O and later.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // Buffering counts as playing: the notification offers pause, and the service stays in the
        // foreground while the stream loads.
        boolean playing = sessionState == PlaybackStateCompat.STATE_PLAYING
                || sessionState == PlaybackStateCompat.STATE_BUFFERING;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(show != null ? show.getName() : SollavoDataStore.getInstance().getCurrentStationName())
                .setContentText(SollavoDataStore.getInstance().getCurrentStationName())
                .setContentIntent(mediaSession.getController().getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play,
                        service.getString(playing ? R.string.player_pause : R.string.player_play),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                                playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0));
        Notification notification = builder.build();
        if (playing) {
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            // false lets the service leave the foreground while the notification stays in place;
            // notify then updates it under the same id.
            service.stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }
}
