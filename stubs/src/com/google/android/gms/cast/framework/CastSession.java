/*
 * Stand-in (stubs/) of the Cast framework's CastSession: a session with the stand-in Cast device,
 * made by SessionManager.startSession(); it owns the RemoteMediaClient of that session.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    final String sessionId;
    private final RemoteMediaClient remoteMediaClient;
    private boolean connected;

    CastSession(String sessionId, RemoteMediaClient receiverMedia) {
        this.sessionId = sessionId;
        this.remoteMediaClient = new RemoteMediaClient(this, receiverMedia);
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
