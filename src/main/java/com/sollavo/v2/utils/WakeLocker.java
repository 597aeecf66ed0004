package com.sollavo.v2.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * The wake lock that turns the screen on for the wake-up alarm, until the alarm screen releases
 * it (or a minute has passed).
 */
public class WakeLocker {
    /**
     * The lock releases itself after a minute even if release() is never called.
     */
    private static final long TIMEOUT_MS = 60 * 1000;

    private static WakeLocker instance;
    private PowerManager.WakeLock wakeLock;

    public static synchronized WakeLocker getInstance() {
        if (instance == null) {
            instance = new WakeLocker();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public synchronized void acquire(Context context) {
        // Drops a lock still held first, so two locks never stack.
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK is deprecated, hence the suppression; ACQUIRE_CAUSES_WAKEUP turns the
        // screen on, ON_AFTER_RELEASE keeps it on a little after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "sollavo:alarm");
        wakeLock.acquire(TIMEOUT_MS);
    }

    public synchronized void release() {
        if (wakeLock != null) {
            // After the timeout the lock is no longer held, and releasing it again would throw.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
