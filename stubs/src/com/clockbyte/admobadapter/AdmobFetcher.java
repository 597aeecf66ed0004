/*
 * Stand-in (stubs/) of admobadapter's AdmobFetcher (plain ad stand-in): takes the ad unit and the
 * requests for ads, and never fills one, so its listeners never hear of an ad.
 */
package com.clockbyte.admobadapter;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdmobFetcher {

    private static final String TAG = "AdmobFetcher";

    private final List<AdmobListener> listeners = new ArrayList<>();
    private String unitId;

    public interface AdmobListener {
        void onAdCountChanged();

        void onAdFetched(NativeAd ad);
    }

    public AdmobFetcher() {
    }

    public void addListener(AdmobListener listener) {
        listeners.add(listener);
    }

    public void setAdmobReleaseUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setSingleAd(boolean singleAd) {
        // One ad or many: the stand-in fills none either way.
    }

    public void prefetchAds(Context context) {
        prefetchNewAd();
    }

    public void prefetchNewAd() {
        Log.d(TAG, "No ad fills unit " + unitId);
    }
}
