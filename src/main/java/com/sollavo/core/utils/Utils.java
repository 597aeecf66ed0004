package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bralevio.v2.rc.BuildConfig;

public class Utils {
    private static Location currentLocation;

    /**
     * Keeps the last known location, reported with play and end events.
     */
    public static synchronized void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    public static synchronized Location getCurrentLocation() {
        return currentLocation;
    }

    public static boolean areWeWifi() {
        ConnectivityManager manager = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }
}
