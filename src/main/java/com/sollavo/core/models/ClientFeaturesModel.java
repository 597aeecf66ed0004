/*
 * Reads the client's feature switches from JSON on top of what PageFeatureModel reads, whose
 * setJSONObject runs first. It keeps five booleans and an analytics id, and builds two nested
 * models from sub-objects: the ads, which always exist, and the home feed, which may be null. The
 * downloads flag is the one value not cached. isDownloadsEnabled reads it from the stored JSON on
 * each call, with a default the caller gives.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's features: the page features plus feature flags, ads and analytics settings.
 */
public class ClientFeaturesModel extends PageFeatureModel {
    protected static final String KEY_FEATURE_VOICE = "featureVoice";
    protected static final String KEY_FEATURE_DOWNLOADS = "featureDownloads";
    protected static final String KEY_FEATURE_ADS = "featureAds";
    protected static final String KEY_FEATURE_SEND_LOGS = "featureSendLogs";
    protected static final String KEY_ON_DEMAND_ONLY = "onDemandOnly";
    protected static final String KEY_SC_IN_WEB_VIEW = "scInWebView";
    protected static final String KEY_WAIT_FOR_PREROLL = "shouldWaitForPreRoll";
    protected static final String KEY_MIXPANEL_ID = "mixPanelAnalyticsID";
    protected static final String KEY_HOME_FEED = "homeFeed";

    /**
     * Rebuilds through the protected parcel constructor, which hands the whole parcel to
     * PageFeatureModel.
     */
    public static final Parcelable.Creator<ClientFeaturesModel> CREATOR = new Parcelable.Creator<ClientFeaturesModel>() {
        @Override
        public ClientFeaturesModel createFromParcel(Parcel source) {
            return new ClientFeaturesModel(source);
        }

        @Override
        public ClientFeaturesModel[] newArray(int size) {
            return new ClientFeaturesModel[size];
        }
    };

    /**
     * Set only by setJSONObject; optBoolean leaves each flag false when its key is missing or not
     * readable as a boolean.
     */
    protected boolean isVoiceEnabled;
    protected boolean isSendLogs;
    protected boolean isOnDemandOnly;
    protected boolean isSCInWebView;
    protected boolean shouldWaitForPreRoll;
    protected String mixPanelAnalyticsId;
    protected AdsModel featureAds;
    protected FeedModel homeFeed;

    public ClientFeaturesModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected ClientFeaturesModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject clientFeaturesJSONObject) throws JSONException {
        // The superclass parses its part of the same object before the fields below are filled.
        super.setJSONObject(clientFeaturesJSONObject);
        isVoiceEnabled = clientFeaturesJSONObject.optBoolean(KEY_FEATURE_VOICE);
        isSendLogs = clientFeaturesJSONObject.optBoolean(KEY_FEATURE_SEND_LOGS);
        isOnDemandOnly = clientFeaturesJSONObject.optBoolean(KEY_ON_DEMAND_ONLY);
        isSCInWebView = clientFeaturesJSONObject.optBoolean(KEY_SC_IN_WEB_VIEW);
        shouldWaitForPreRoll = clientFeaturesJSONObject.optBoolean(KEY_WAIT_FOR_PREROLL);
        // null when there is no Mixpanel project
        mixPanelAnalyticsId = clientFeaturesJSONObject.optString(KEY_MIXPANEL_ID, null);
        // optJSONObject gives null both for a missing key and for a value that is not an object.
        JSONObject ads = clientFeaturesJSONObject.optJSONObject(KEY_FEATURE_ADS);
        // features that name no ads give a model without ad units (the feeds read it unchecked)
        featureAds = new AdsModel(ads != null ? ads : new JSONObject());
        JSONObject feed = clientFeaturesJSONObject.optJSONObject(KEY_HOME_FEED);
        // Unlike the ads, a missing or non-object homeFeed leaves this field null, so callers of
        // getHomeFeed must check it.
        homeFeed = feed != null ? new FeedModel(feed) : null;
    }

    public boolean isVoiceEnabled() {
        return isVoiceEnabled;
    }

    /**
     * @param defaultValue the answer when the features do not say
     */
    public boolean isDownloadsEnabled(boolean defaultValue) {
        // Not cached: with no featureDownloads key, isDownloadsEnabled(true) gives true and
        // isDownloadsEnabled(false) gives false.
        return _json.optBoolean(KEY_FEATURE_DOWNLOADS, defaultValue);
    }

    public boolean shouldSendLogs() {
        return isSendLogs;
    }

    public boolean isOnDemandOnly() {
        return isOnDemandOnly;
    }

    public boolean isSCInWebView() {
        return isSCInWebView;
    }

    public boolean shouldWaitForPreRoll() {
        return shouldWaitForPreRoll;
    }

    public String getMixPanelAnalyticsId() {
        return mixPanelAnalyticsId;
    }

    /**
     * Not null after parsing, since setJSONObject substitutes an empty ads object.
     */
    public AdsModel getFeatureAds() {
        return featureAds;
    }

    /**
     * The station's home (its hero and tiles), or null.
     */
    public FeedModel getHomeFeed() {
        return homeFeed;
    }
}
