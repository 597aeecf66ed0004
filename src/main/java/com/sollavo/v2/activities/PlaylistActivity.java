/*
 * Reuses the news feed screen for playlist posts by changing the content type, drawer type and
 * notification name. Once client features are known, either at creation or through a later
 * features notification, it replaces the ad frequency and start position with playlist values.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;

public class PlaylistActivity extends NewsFeedActivity {

    /**
     * These fields are separate from the same-named ones in NewsFeedActivity; this featuresModel
     * only marks whether the late playlist ad settings were applied.
     */
    AdsModel adsModel;
    ClientFeaturesModel featuresModel;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // adapterWrapper was built in super.onCreate only when client features existed, so the
        // same check guards it here.
        if(SollavoDataStore.getInstance().getClientFeatures() != null){
            adsModel = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds();
            adapterWrapper.setNoOfDataBetweenAds(adsModel.getPlaylistNativeFrequency());
            adapterWrapper.setAdStartPosition(adsModel.getPlaylistNativeStartPosition());
        }
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PLAYLIST;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.PLAYLIST;
    }

    @Override
    protected String getNotificationType() {
        return "PLAYLIST_POSTS_NOTIFICATION";
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // super runs first so that a late features notification has already built adapterWrapper
        // before the playlist values are applied to it.
        super.notifiedModelFetched(notificationName, model);
        if(notificationName.equals("CLIENT_FEATURES_NOTIFICATION") && featuresModel == null){
            featuresModel = (ClientFeaturesModel) model;
            adsModel = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds();
            adapterWrapper.setNoOfDataBetweenAds(adsModel.getPlaylistNativeFrequency());
            adapterWrapper.setAdStartPosition(adsModel.getPlaylistNativeStartPosition());
        }
    }
}
