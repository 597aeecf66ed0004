package com.sollavo.core.ui.ads;

import java.util.concurrent.TimeUnit;

/**
 * Rules of the ads the app plays.
 */
public class AdsManager {
    /**
     * 10 minutes, or 600000 ms.
     */
    private static final long AD_TIME_INTERVAL = TimeUnit.MINUTES.toMillis(10);

    /**
     * The least time, in ms, between two preroll requests.
     */
    public static long getAdTimeInterval() {
        return AD_TIME_INTERVAL;
    }
}
