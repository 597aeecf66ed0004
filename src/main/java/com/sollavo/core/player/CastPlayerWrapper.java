/*
 * Drives playback on a Cast receiver behind the PlayerWrapper state machine, so callers use the
 * same calls as for a local player. A stream URL accepted while IDLE is turned by prepareAsync
 * into a MediaInfo built from the played show and station data. That MediaInfo is loaded on the
 * session's RemoteMediaClient at a resume position, and the load result moves the state to STARTED
 * or STOPPED. Afterwards the receiver's status callbacks map its player state back onto the
 * wrapper's state, and session failures, endings and suspensions force a stop. The internalLoading
 * and autoplay flags are shared across these paths to tell a pending load and a pause-driven
 * reload apart from plain receiver reports.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.EnumSet;

/**
 * Listens both to session changes and to remote media status; the constructor registers it for
 * both.
 */
public class CastPlayerWrapper extends PlayerWrapper implements
        SessionManagerListener<Session>, RemoteMediaClient.Listener {

    private static final String TAG = "CastPlayerWrapper";

    private Context context;
    private SessionManager _sessionManager;
    private RemoteMediaClient _remoteMediaClient;
    /**
     * True from a load request until its result arrives, and again while the receiver reports
     * buffering; onStatusUpdated reads it so a receiver IDLE report during that time shows as
     * PREPARING instead of IDLE.
     */
    private boolean internalLoading = false;
    private String _streamUrl;
    private StreamingConsts.StreamType _initialPathType;
    /**
     * Last volume sent to the receiver; prepareAsync resets it to 1, so getVolume reports 1 after
     * each new load until setVolume is called.
     */
    private float _currentVolume;
    /** False while a pause loads the stream again: the receiver then holds it paused. */
    private boolean autoplay = true;


    /**
     * Expects sessionManager to hold a current Cast session with a media client; that client is
     * read once here and kept, since no other method assigns it.
     */
    public CastPlayerWrapper(Context mContext, SessionManager sessionManager){
        super(mContext);
        context = mContext;
        _sessionManager = sessionManager;
        if (_sessionManager != null) {
            _sessionManager.addSessionManagerListener(this);
        }
        _remoteMediaClient = sessionManager.getCurrentCastSession().getRemoteMediaClient();

        _remoteMediaClient.addListener(this);
        internalLoading = false;

    }

    /**
     * Ties session listening to the listener: clearing it unregisters this object from the session
     * manager, setting one registers it again.
     */
    @Override
    public void setStateListener(StateListener stateListener) {
        super.setStateListener(stateListener);
        if(stateListener == null){
            if (_sessionManager != null) {
                _sessionManager.removeSessionManagerListener(this);
            }
        } else {
            if (_sessionManager != null) {
                _sessionManager.addSessionManagerListener(this);
            }
        }

    }

    /**
     * The URL is only taken in IDLE; in any other state the call is logged and dropped, so reset()
     * must run first, or changePlayedUrl must be used to switch streams.
     */
    @Override
    public void setDataSource(String url) {
        if(_currentState == State.IDLE){
            _streamUrl = url;
        } else {
            Log.d(TAG, "Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void bufferingOnLooseConnection() {
        // Only sets the inherited flag; no other member in this class reads it.
        internetGone = true;
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    /**
     * Loads the played show on the receiver. Endless live shows start at 0; others start at the
     * saved position for the show's stream URL. Without a played show the state becomes STOPPED,
     * and any exception is logged with the state left unchanged.
     */
    @Override
    public void prepareAsync() {

        if (_streamUrl != null && _sessionManager != null
                && _sessionManager.getCurrentCastSession() != null) {
            try {
                _currentVolume = 1;
                if (_remoteMediaClient != null) {
                    ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();

                    if (currentShow != null) {
                        int position = 0;
                        boolean isEndlessLiveStream = currentShow.isEndless() && currentShow.isLive();
                        if (!isEndlessLiveStream) {
                            position = PreferenceSettings.getInstance().getShowPosition(currentShow.getStreamUrl());
                            // Compares the receiver's current content id with this URL, so a
                            // remote position from a different stream is never used.
                            if (_remoteMediaClient.getMediaInfo() != null && _streamUrl.equals(_remoteMediaClient.getMediaInfo().getContentId())) {
                                try {
                                    long remotePosition = _remoteMediaClient.getApproximateStreamPosition();
                                    // Keeps the larger of the saved and remote positions of this
                                    // stream, so reconnecting does not jump back. For example,
                                    // saved 30000 and remote 45000 resumes at 45000.
                                    if (remotePosition > position) {
                                        position = (int) remotePosition;
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "Could not get position from remote player");
                                }
                            }
                        }

                        startRemotePlaying(currentShow, position);
                    } else {
                        setState(State.STOPPED);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "prepareAsync() error - " + ex);
            }
        } else {
            // Each missing precondition is logged on its own; nothing is loaded and the state does
            // not change.
            if(_streamUrl == null){
                Log.e(TAG, "Stream url cannot be null");
            }

            if(_sessionManager == null){
                Log.e(TAG, "Chromecast does not connected. SasstionManager is null.");
            }

            if(_sessionManager.getCurrentCastSession() == null){
                Log.e(TAG, "Chromecast does not connected. Current session is null. Please make connection");
            }
        }
    }

    /**
     * Sends the load, sets PREPARING, and lets the result callback finish the move. The autoplay
     * value is copied into a final local because pause sets autoplay back to true right after
     * prepareAsync returns, which can happen before the callback runs.
     */
    private void startRemotePlaying(ShowModel playedShow, int position) {
        // Unless a pause loads it, autoplay is true, so a successful load starts playback on the
        // receiver at the given position.
        final boolean play = autoplay;
        PendingResult<RemoteMediaClient.MediaChannelResult> castingHandler = _remoteMediaClient.load(createMediaInfo(playedShow), play, position);

        // Set before the result arrives so receiver IDLE reports during the load read as
        // PREPARING; both callback branches clear it again.
        internalLoading = true;
        castingHandler.setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {

            @Override
            public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                Log.d(TAG, "Chromecast connected successfully");
                // a load made by a pause stays PAUSED
                if (play) {
                    setState(State.STARTED);

                    // Records PLAY as the last action, writing only when a different action is
                    // stored.
                    if (!PlaybackServiceHelper.getLastAction().equals("com.sollavo.core.player.action.PLAY")) {
                        PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY");
                    }
                }
                internalLoading = false;

            }

            @Override
            public void onFailure(@NonNull Status status) {
                Log.e(TAG, "Chromecast connection failed." + status.getStatusMessage());
                internalLoading = false;
                // A failed load always ends in STOPPED, whether or not autoplay was set.
                setState(State.STOPPED);
            }
        });
        setState(State.PREPARING);
    }

    /**
     * Endless live shows show the station name, strapline and station logo; other shows use the
     * show name, the summary (or the description when the summary is empty), and the show image.
     * The first text fills title and album artist, the second fills subtitle and album title.
     */
    private MediaInfo createMediaInfo(ShowModel playedShow) {

        String remoteAlbumTitle = "";
        String remoteTitle = "";
        String remoteImage = "";
        boolean isEndlessLiveStream = playedShow.isEndless() && playedShow.isLive();

        remoteAlbumTitle = SollavoDataStore.getInstance().getCurrentStationName();
        remoteTitle = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();
        // A failure to read the station logo is only printed, and the image keeps its earlier
        // value.
        try {
            remoteImage = AppConfigDataStore.getInstance().getStationLogoUrl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!isEndlessLiveStream) {
            if (playedShow != null) {
                remoteImage = playedShow.getImageUrl();
            } else {
                remoteImage = AppConfigDataStore.getInstance().getStationLogoUrl();
            }

            remoteAlbumTitle = playedShow.getName();
            // For example, an empty summary with description "Morning news" gives the subtitle
            // "Morning news".
            remoteTitle = TextUtils.isEmpty(playedShow.getSummary()) ? playedShow.getDescription() : playedShow.getSummary();
        }

        // LIVE only for endless live shows, matching prepareAsync, which always starts them at
        // position 0.
        int streamType = isEndlessLiveStream ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        String contentType = "audio/mpeg";

        // Takes the text after the last dot before any query or fragment, so "list.m3u8?t=1" gives
        // "m3u8" and is sent as HLS. Every other extension, or a URL without a dot, is sent as
        // audio/mpeg.
        String path = _streamUrl.split("[?#]")[0];
        // The match is case-sensitive, so an extension "M3U8" is sent as audio/mpeg.
        String ext = path.substring(path.lastIndexOf(".") + 1);
        if(ext.equals("m3u8")) {
            contentType = "application/x-mpegURL";
        }

        MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        md.putString(MediaMetadata.KEY_TITLE, remoteAlbumTitle);
        md.putString(MediaMetadata.KEY_SUBTITLE, remoteTitle);
        md.putString(MediaMetadata.KEY_ALBUM_ARTIST, remoteAlbumTitle);
        md.putString(MediaMetadata.KEY_ALBUM_TITLE, remoteTitle);
        md.addImage(new WebImage(Uri.parse(remoteImage)));
        md.addImage(new WebImage(Uri.parse(remoteImage)));

        // The stream URL becomes the content id, which prepareAsync compares against when it
        // reloads the same stream.
        return new MediaInfo.Builder(_streamUrl)
                .setContentType(contentType)
                .setStreamType(streamType)
                .setMetadata(md)
                .build();
    }

    @Override
    public boolean isPlaying() {
        // Needs a connected session, a non-ERROR state and the receiver itself reporting play; a
        // wrapper state of STARTED alone is not enough.
        return isConnected() && _remoteMediaClient != null && _sessionManager != null &&
                _sessionManager.getCurrentCastSession() != null &&
                _currentState != State.ERROR && _remoteMediaClient.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        // Outside these states, for example in IDLE or PREPARING, the seek is dropped.
        if(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.seek(msec);
        }
    }

    @Override
    public void setPlayingSpeed(float newSpeed, float mPitch) {

    }

    @Override
    public void rewinds(float rewindRate) {

    }

    @Override
    public boolean isSeekEnabled() {
        // Reports seeking as enabled for every stream, endless live ones included.
        return true;
    }

    @Override
    public void pause() {

        try {
            // With no remote media session the stream is loaded again through prepareAsync, paused
            // on the receiver. The state becomes PAUSED either way.
            if(EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
                if(_remoteMediaClient.hasMediaSession()){
                    _remoteMediaClient.pause();
                    internalLoading = false;
                } else {
                    // autoplay is false only for the length of this call; startRemotePlaying reads
                    // it before it is reset here.
                    autoplay = false;
                    prepareAsync();
                    autoplay = true;
                }
                Log.d(TAG,"pause pressed");
                setState(State.PAUSED);
            }
        } catch (Exception ex) {
            Log.e(TAG, "pause error - " + ex);
        }
    }
    public boolean isConnected(){
        // True only when a current session exists and reports itself connected; each call is
        // logged.
        boolean isCasting = _sessionManager != null && _sessionManager.getCurrentCastSession() != null && _sessionManager.getCurrentCastSession().isConnected();
        Log.d(TAG, "Is Case Connected = " + isCasting);
        return isCasting;
    }

    @Override
    public void start() {
        Log.d(TAG, "start() with State = " + _currentState);
        // Resumes with play on the receiver without loading; in IDLE or STOPPED nothing happens,
        // so prepareAsync must come first.
        if(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.play();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        // When connected, stopping pauses the receiver so its media stays loaded; the PAUSED
        // report that follows leaves the wrapper in STOPPED. Without a connection the state goes
        // straight to STOPPED, and both ways clear internalLoading.
        if(isConnected()) {
            Log.d(TAG, "Cast player wrapper. stop()");
            if(EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
                _remoteMediaClient.pause();
                Log.d(TAG, "CastPlayerWrapper.stop() with State = " + _currentState);
                setState(State.STOPPED);
            }
        } else {
            setState(State.STOPPED);
        }
        internalLoading = false;
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        Log.d(TAG, "Change stream url");
        _streamUrl = streamUrl;
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        boolean isEndlessLiveStream = playedShow.isEndless() && playedShow.isLive();

        int position = 0;
        if(!isEndlessLiveStream){
            position = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
        }

        startRemotePlaying(playedShow, position);
    }

    @Override
    public void forcedStop() {

        if(_remoteMediaClient != null && isConnected()){
            _remoteMediaClient.pause();
        }

        Log.e(TAG, "Forced stop");
        setState(State.STOPPED);
        PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.STOP");


    }

    @Override
    public void setInternetLost(boolean isInternetLost) {

    }

    @Override
    public void reset() {
        // A no-op in IDLE; otherwise it calls release and returns to IDLE, which lets
        // setDataSource accept a URL again.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if(_remoteMediaClient != null){

        }
        Log.d(TAG, "release()");
    }

    @Override
    public void setPosition(int position) {
        Log.d(TAG, "MPS setPosition position: " + position + " player=" + _remoteMediaClient + " _currentState=" + _currentState);
        // Accepts STOPPED as well, unlike seekTo, and logs any exception from the seek.
        if(_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _remoteMediaClient.seek(position);
            } catch(Exception ex) {
                Log.e(TAG, "MPS seekTo exception: " + ex);
            }
        }

        seekTo(position);
    }

    @Override
    public int getPosition() {

        // Returns -1 without a media client, outside these states, or when reading the position
        // throws.
        if(_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {

            final int duration = getDuration();
            // At PLAYBACK_COMPLETE the duration stands in for the position, for example 180000 for
            // a three-minute stream, as long as the duration is not negative.
            if(_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }

            try {
                return (int) _remoteMediaClient.getApproximateStreamPosition();
            } catch(Exception ex) {
                // do nothing
            }
        }

        return -1;
    }

    @Override
    public int getDuration() {
        // Returns the receiver's duration cast to int, or -1 in the same cases as getPosition.
        if(_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                return (int) _remoteMediaClient.getStreamDuration();
            } catch(Exception ex) {
                // do nothing
            }
        }

        return -1;

    }

    @Override
    public void setVolume(float volume, boolean changeVolumeInAndroid) {
        // The value is used as the receiver stream volume.
        _remoteMediaClient.setStreamVolume(volume);
        // Kept so getVolume can answer without asking the receiver.
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }


    /**
     * Maps each receiver player state onto the wrapper's state; any other value leaves the state
     * unchanged.
     */
    @Override
    public void onStatusUpdated() {
        int status = _remoteMediaClient.getPlayerState();
        switch (status){

            case MediaStatus.PLAYER_STATE_UNKNOWN:
                // An UNKNOWN receiver state puts the wrapper in IDLE, whatever it held before.
                setState(State.IDLE);
                Log.d(TAG, "Current State is UNKNOWN");
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // An IDLE report during PREPARING is ignored, so the idle status sent while a load
                // is under way does not undo PREPARING. Otherwise the state becomes IDLE only when
                // the playback service is neither buffering nor playing and no load is pending,
                // and PREPARING in every other case.
                if(getState() != State.PREPARING){
                    if (!PlaybackServiceHelper.isBuffering() && !PlaybackServiceHelper.isPlaying() && !internalLoading) {
                        setState(State.IDLE);
                        Log.d(TAG, "Current State is IDLE");
                        break;
                    } else {
                        setState(State.PREPARING);
                        Log.d(TAG, "Current State is PREPARING");
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                setState(State.STARTED);
                Log.d(TAG, "Current State is PLAYING");
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                Log.d(TAG, "Current Cast state is PAUSED");
                // the device's answer to this wrapper's own pause is not a second pause, and its
                // answer to a stop (which pauses it) leaves the wrapper STOPPED
                if (getState() == State.STOPPED) {
                    break;
                }
                if (getState() != State.PAUSED) {
                    setState(State.PAUSED);
                }
                // Every PAUSED report outside STOPPED records PAUSE as the last action, including
                // the answer to this wrapper's own pause.
                PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PAUSE");
                Log.d(TAG, "Current player state is PAUSED");
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                setState(State.PREPARING);
                // Set so a following IDLE report stays PREPARING; a load result, a stop, or a
                // pause on a live session clears it.
                internalLoading = true;
                Log.d(TAG, "Current State is PREPARING");
                break;
        }
    }

    @Override
    public void onMetadataUpdated() {
        // Only logs the receiver's media info; no state changes.
        MediaInfo remoteMediaInfo = _remoteMediaClient.getMediaInfo();
        Log.e(TAG, "onMetadataUpdated = " + remoteMediaInfo);
    }

    @Override
    public void onAdBreakStatusUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onSessionStarting(Session session) {
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        // A failed start, a session ending, a failed resume and a suspension all force a stop; the
        // start and resume callbacks do nothing, so playback is not restarted when a session
        // resumes.
        forcedStop();
    }

    @Override
    public void onSessionEnding(Session session) {
        forcedStop();
    }

    @Override
    public void onSessionEnded(Session session, int error) {
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        forcedStop();
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        forcedStop();
    }
}
