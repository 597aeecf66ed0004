/*
 * Answers questions about the active network through one shared instance, which keeps the
 * application context from the latest getInstance call. Each query asks the ConnectivityManager
 * for the active network again, so nothing is cached between calls. A missing manager or network
 * counts as not connected.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The state of the device's network connection.
 */
public class ConnectionListener {
    private static ConnectionListener instance;

    private Context context;

    public static synchronized ConnectionListener getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionListener();
        }
        // Storing the application context rather than the caller's keeps the static instance from
        // holding an activity; each call replaces it.
        instance.context = context.getApplicationContext();
        return instance;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public boolean checkConnection() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /**
     * @return "WIFI", "MOBILE" and so on, or "NONE" when not connected
     */
    public String getNetworkType() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() ? network.getTypeName() : "NONE";
    }

    /**
     * @return the Wi-Fi signal level, 0 (weakest) to 4, or -1 when not on Wi-Fi
     */
    public int getNetworkSignal() {
        NetworkInfo network = activeNetwork();
        // A Wi-Fi network counts here even when it is not connected, unlike the other queries.
        if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
            return -1;
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The RSSI is mapped onto five levels, 0 to 4.
        return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
    }
}
