/*
 * Helpers for Android Auto. They tell the car app and the media simulator apart from other callers
 * by package name, and set the session extras that ask the car's player screen to keep room for
 * the queue and skip buttons.
 */
package com.sollavo.v2.auto.utils;

import android.os.Bundle;

/**
 * Android Auto: which callers are the car app, and the session extras that keep room for the
 * player's buttons.
 */
public class CarHelper {
    private static final String AUTO_APP_PACKAGE_NAME = "com.google.android.projection.gearhead";
    private static final String MEDIA_SIMULATOR_PACKAGE_NAME = "com.google.android.mediasimulator";

    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    public static void setSlotReservationFlags(Bundle extras, boolean reservePlaylist,
                                               boolean reserveSkipToNext, boolean reserveSkipToPrev) {
        // Each key is set or cleared on its own, so one call overrides earlier values of all three
        // keys in the bundle.
        setOrRemove(extras, SLOT_RESERVATION_QUEUE, reservePlaylist);
        setOrRemove(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNext);
        setOrRemove(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrev);
    }

    private static void setOrRemove(Bundle extras, String key, boolean reserve) {
        // A false flag removes the key instead of storing false.
        if (reserve) {
            extras.putBoolean(key, true);
        } else {
            extras.remove(key);
        }
    }

    public static boolean isValidCarPackage(String packageName) {
        // The constants are the receivers of equals, so a null package name gives false.
        return AUTO_APP_PACKAGE_NAME.equals(packageName) || MEDIA_SIMULATOR_PACKAGE_NAME.equals(packageName);
    }
}
