/*
 * Stand-in (stubs/) of the Cast framework's RemoteMediaClient: the media channel of one session
 * with the stand-in Cast device. The device plays nothing, but it keeps what is loaded (MediaInfo,
 * autoplay, position), plays, pauses, seeks and keeps the volume; its position runs on while it
 * plays. Listeners hear of each request and status change, and each PendingResult delivers its
 * result, on the main looper as the real channel does. Requests fail once the session has ended.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final CastSession session;
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    // Position in ms at positionTime (SystemClock.elapsedRealtime()).
    private long position;
    private long positionTime;
    private double volume = 1;

    /**
     * Made by CastSession. receiverMedia, if not null, is the client of an earlier session whose
     * media the device kept playing.
     */
    public RemoteMediaClient(CastSession session, RemoteMediaClient receiverMedia) {
        this.session = session;
        if (receiverMedia != null) {
            mediaInfo = receiverMedia.mediaInfo;
            playerState = receiverMedia.playerState;
            position = receiverMedia.position;
            positionTime = receiverMedia.positionTime;
            volume = receiverMedia.volume;
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public long getApproximateStreamPosition() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return position + SystemClock.elapsedRealtime() - positionTime;
        }
        return position;
    }

    /**
     * The device fetches no stream, so the length of what is loaded is unknown: -1.
     */
    public long getStreamDuration() {
        // The real client gives the duration of the loaded MediaInfo instead of a fixed value.
        return -1;
    }

    public double getStreamVolume() {
        return volume;
    }

    /**
     * The real client takes requests only on the main thread and throws IllegalStateException
     * elsewhere; none of this stub's methods check the thread.
     */
    public PendingResult<MediaChannelResult> load(MediaInfo info, boolean autoplay, long playPosition) {
        Status status = check(false);
        if (status.isSuccess()) {
            mediaInfo = info;
            moveTo(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition);
        }
        return send(status, true);
    }

    public PendingResult<MediaChannelResult> play() {
        Status status = check(true);
        if (status.isSuccess()) {
            moveTo(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
        }
        return send(status, false);
    }

    public PendingResult<MediaChannelResult> pause() {
        Status status = check(true);
        if (status.isSuccess()) {
            moveTo(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
        }
        return send(status, false);
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        Status status = check(true);
        if (status.isSuccess()) {
            moveTo(playerState, position);
        }
        return send(status, false);
    }

    public PendingResult<MediaChannelResult> setStreamVolume(double volume) {
        Status status = check(false);
        if (status.isSuccess()) {
            this.volume = volume;
        }
        return send(status, false);
    }

    private Status check(boolean needsMedia) {
        if (!session.isConnected()) {
            return new Status(CommonStatusCodes.API_NOT_CONNECTED, "No session with the Cast device");
        }
        if (needsMedia && mediaInfo == null) {
            return new Status(CommonStatusCodes.ERROR, "No media loaded on the Cast device");
        }
        return Status.RESULT_SUCCESS;
    }

    private void moveTo(int newState, long newPosition) {
        playerState = newState;
        position = newPosition;
        positionTime = SystemClock.elapsedRealtime();
    }

    private PendingResult<MediaChannelResult> send(final Status status, final boolean metadataChanged) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onSendingRemoteMediaRequest();
                    if (status.isSuccess()) {
                        if (metadataChanged) {
                            listener.onMetadataUpdated();
                        }
                        listener.onStatusUpdated();
                    }
                }
            }
        });
        return new Request(status);
    }

    /**
     * A request the device has answered: its result is ready at once and goes to a callback on the
     * main looper.
     */
    private class Request extends PendingResult<MediaChannelResult> {

        private final MediaChannelResult result;
        private boolean canceled;

        Request(final Status status) {
            result = new MediaChannelResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }

        @Override
        public MediaChannelResult await() {
            // The real PendingResult.await throws IllegalStateException on the main thread; this
            // stub returns at once on any thread.
            return result;
        }

        @Override
        public MediaChannelResult await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super MediaChannelResult> callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(result);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super MediaChannelResult> callback, long time, TimeUnit unit) {
            // The time and unit are ignored because the result is always ready, so this callback
            // never gets the timeout status the real one can.
            setResultCallback(callback);
        }
    }
}
