package com.sollavo.core.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Sollavo";

    public static void logV(String msg) {
        Log.v(TAG, msg);
    }

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logD(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }

    public static void logI(String msg) {
        Log.i(TAG, msg);
    }

    public static void logW(String msg) {
        Log.w(TAG, msg);
    }

    public static void logW(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static void logE(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
