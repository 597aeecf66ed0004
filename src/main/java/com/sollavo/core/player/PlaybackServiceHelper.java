package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.Logger;

/**
 * What the screens ask of the playback service: each call sends the service one of its ACTION_*
 * intents with the extras it parses. Playing and buffering are read off the running service.
 */
public class PlaybackServiceHelper {
    /**
     * "" until the first send; every send records its action here.
     */
    private static String lastAction = "";

    /**
     * A show on demand, or a live show when it is live and endless (a continuous stream).
     */
    public static void play(Context context, ShowModel show, String source) {
        if (show == null) {
            Logger.logE("PlaybackServiceHelper: no show to play");
            return;
        }
        Intent intent = newPlayIntent(context, show, source);
        // A preroll goes only with a show that has its own preroll URL, typed by the show.
        if (!TextUtils.isEmpty(show.getPrerollUrl())) {
            intent.putExtra(PlaybackService.PREROLL_URL_KEY, show.getPrerollUrl());
            intent.putExtra(PlaybackService.PREROLL_TYPE_KEY, show.getPrerollUrlType().value);
        }
        send(context, intent);
    }

    private static Intent newPlayIntent(Context context, ShowModel show, String source) {
        Intent intent = newIntent(context, PlaybackService.ACTION_PLAY);
        intent.putExtra(PlaybackService.STREAM_URL_KEY, show.getStreamUrl());
        intent.putExtra(PlaybackService.STREAM_TYPE_KEY, show.getStreamUrlType().value);
        // Continuous only for a live show that is also endless.
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, show.isLive() && show.isEndless());
        intent.putExtra(PlaybackService.SOURCE_KEY, source);
        return intent;
    }

    /**
     * The show after a preroll (the server's, in place of the show's own).
     */
    public static void play(Context context, ShowModel show, String source, String prerollUrl,
                            StreamingConsts.StreamType prerollType) {
        Intent intent = newPlayIntent(context, show, source);
        intent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollUrl);
        // A null type is sent as UNKNOWN.
        intent.putExtra(PlaybackService.PREROLL_TYPE_KEY, (prerollType != null ? prerollType
                : StreamingConsts.StreamType.UNKNOWN).value);
        send(context, intent);
    }

    public static void play(Context context, ShowModel show) {
        play(context, show, null);
    }

    /**
     * A URL on demand, such as a downloaded show's local file.
     */
    public static void play(Context context, String url, StreamingConsts.StreamType type) {
        Intent intent = newIntent(context, PlaybackService.ACTION_PLAY);
        intent.putExtra(PlaybackService.STREAM_URL_KEY, url);
        intent.putExtra(PlaybackService.STREAM_TYPE_KEY, type.value);
        // A plain URL is never continuous.
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false);
        send(context, intent);
    }

    /**
     * The show on air, which becomes the played show, as a continuous stream.
     */
    public static void playLive(Context context) {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        if (show == null) {
            Logger.logE("PlaybackServiceHelper: no current show to play live");
            return;
        }
        // Set before sending, so the service and the session's metadata see this show as the
        // played one.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        Intent intent = newIntent(context, PlaybackService.ACTION_PLAY);
        intent.putExtra(PlaybackService.STREAM_URL_KEY, show.getStreamUrl());
        intent.putExtra(PlaybackService.STREAM_TYPE_KEY, show.getStreamUrlType().value);
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, true);
        send(context, intent);
    }

    public static void pause(Context context) {
        send(context, newIntent(context, PlaybackService.ACTION_PAUSE));
    }

    public static void resume(Context context) {
        send(context, newIntent(context, PlaybackService.ACTION_RESUME));
    }

    public static void skipToNext(Context context) {
        send(context, newIntent(context, PlaybackService.ACTION_SKIP_TO_NEXT));
    }

    public static void skipToPrevious(Context context) {
        send(context, newIntent(context, PlaybackService.ACTION_SKIP_TO_PREVIOUS));
    }

    public static void stop(Context context) {
        stop(context, true);
    }

    /**
     * Stops playing. During a station switch the service is told so ("isStationSwitch") and stays,
     * keeping its media session for the next station.
     *
     * @param stopService true (the user's stop, exit, a live show's stop): the service goes too,
     *                    with its session and notification; false (focus lost, a paused live
     *                    stream's timer, on demand only): it stays, so its session can resume
     */
    public static void stop(Context context, boolean stopService) {
        // Read at call time; the intent always goes first so the service handles the stop itself.
        boolean isStationSwitch = SollavoDataStore.getInstance().isStationSwitching();
        send(context, newIntent(context, PlaybackService.ACTION_STOP).putExtra("isStationSwitch", isStationSwitch));
        // The service is stopped only for stopService, and never during a station switch.
        if (stopService && !isStationSwitch) {
            context.stopService(new Intent(context, PlaybackService.class));
        }
    }

    public static boolean isPlaying() {
        PlaybackService service = PlaybackService.getInstance();
        // false when no service is running.
        return service != null && service.getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
    }

    public static boolean isBuffering() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.getPlaybackState() == PlaybackService.PlaybackState.LOADING;
    }

    public static String getLastAction() {
        return lastAction;
    }

    public static void setLastAction(String action) {
        lastAction = action;
    }

    private static Intent newIntent(Context context, String action) {
        return new Intent(context, PlaybackService.class).setAction(action);
    }

    private static void send(Context context, Intent intent) {
        setLastAction(intent.getAction());
        // startService also starts the service when it is not running.
        context.startService(intent);
    }
}
