package com.sollavo.core.utils.analytics;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the screens report to analytics: each report is one Mixpanel event (sent when the client
 * features name a Mixpanel project) with what the screen tells as its properties.
 */
public class AnalyticsHelper {

    public static void reportStationChanged(String stationName) {
        track("Station changed", "stationName", stationName);
    }

    public static void reportOpenHomePage() {
        track("Home page opened");
    }

    public static void reportOpenPostsActivity(PostsModel.Type type) {
        track("Posts opened", "type", type);
    }

    public static void reportClosePostsActivity(PostsModel.Type type) {
        track("Posts closed", "type", type);
    }

    public static void reportClosePost() {
        track("Post closed");
    }

    public static void reportOpenPostWithType(PostModel.Type type, int position) {
        track("Post opened", "type", type, "position", position);
    }

    public static void reportOpenWebActivity(String url) {
        track("Web page opened", "url", url);
    }

    public static void reportCloseWebActivity() {
        track("Web page closed");
    }

    /**
     * @param properties names and values in turn; a value is sent as its text (numbers as numbers)
     */
    private static void track(String event, Object... properties) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < properties.length; i += 2) {
                Object value = properties[i + 1];
                json.put((String) properties[i], value instanceof Number ? value : String.valueOf(value));
            }
        } catch (JSONException e) {
            Logger.logE("AnalyticsHelper: " + event, e);
        }
        MixpanelAnalytics.getInstance(SollavoApplication.getAppContext()).mixPanelTrack(event, json);
    }
}
