/*
 * Stand-in (stubs/) of the push service's FirebaseInstanceIdService (no longer served): a started
 * service; each start (an intent with action "com.google.firebase.INSTANCE_ID_EVENT", as the push
 * service sends when a token is made) calls onTokenRefresh(), then the service stops.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
