package com.sollavo.core.utils.analytics;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

/**
 * What the screens report to analytics: each report is one Mixpanel event (sent when the client
 * features name a Mixpanel project).
 */
public class AnalyticsHelper {

    public static void reportStationChanged(String stationName) {
        track("Station changed", stationName);
    }

    public static void reportOpenHomePage() {
        track("Home page opened", null);
    }

    public static void reportOpenPostsActivity(PostsModel.Type type) {
        track("Posts opened", type);
    }

    public static void reportClosePostsActivity(PostsModel.Type type) {
        track("Posts closed", type);
    }

    public static void reportClosePost() {
        track("Post closed", null);
    }

    public static void reportOpenPostWithType(PostModel.Type type, int position) {
        track("Post opened", type + " at " + position);
    }

    public static void reportOpenWebActivity(String url) {
        track("Web page opened", url);
    }

    public static void reportCloseWebActivity() {
        track("Web page closed", null);
    }

    /**
     * The detail goes to the log only: the event's name stays one per kind.
     */
    private static void track(String event, Object detail) {
        Logger.logD("Analytics: " + event + (detail != null ? " (" + detail + ")" : ""));
        MixpanelAnalytics.getInstance(SollavoApplication.getAppContext()).mixPanelTrack(event);
    }
}
