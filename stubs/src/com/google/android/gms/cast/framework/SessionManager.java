/*
 * Stand-in (stubs/) of the Cast framework's SessionManager: keeps the one session with the
 * stand-in Cast device. startSession() connects it (what picking the device in the Cast dialog
 * does) and endCurrentSession() ends it; listeners and CastContext's CastStateListeners are told
 * of each step, on the caller's thread.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {

    private final CastContext castContext;
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession currentSession;
    // The media the device goes on playing after a session that ended without stopping the cast.
    private RemoteMediaClient receiverMedia;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /**
     * Connects a session with the stand-in Cast device; does nothing while a session is on. The
     * new session's RemoteMediaClient finds the media the device kept from the last session.
     */
    public void startSession() {
        if (currentSession != null) {
            return;
        }
        if (castContext.getCastOptions().getReceiverApplicationId() == null) {
            throw new IllegalStateException("The Cast options name no receiver application to launch");
        }
        CastSession session = new CastSession(UUID.randomUUID().toString(), receiverMedia);
        currentSession = session;
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        session.setConnected(true);
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, session.sessionId);
        }
        castContext.setCastState(CastState.CONNECTED);
    }

    /**
     * Ends the current session, if any. With stopCasting the device drops its media; without it
     * the device goes on playing and the next session finds that media.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        session.setConnected(false);
        currentSession = null;
        receiverMedia = stopCasting ? null : session.getRemoteMediaClient();
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
        castContext.setCastState(CastState.NOT_CONNECTED);
    }
}
