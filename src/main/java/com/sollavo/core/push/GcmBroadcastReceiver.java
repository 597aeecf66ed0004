package com.sollavo.core.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM message (the c2dm RECEIVE broadcast) to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // All the work is left to the service; this only queues the intent.
        GcmIntentService.enqueueWork(context, intent);
    }
}
