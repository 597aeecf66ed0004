/*
 * Stand-in (stubs/) of admobadapter's AdViewHelper (plain ad stand-in): binds a native ad to its
 * view. The stand-in ads have no parts to show, so the flags of what to show have nothing to act on.
 */
package com.clockbyte.admobadapter;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

public final class AdViewHelper {

    private AdViewHelper() {
    }

    public static void bindContentAdView(NativeContentAdView adView, NativeContentAd ad, boolean showImage, boolean showLogo) {
        adView.setNativeAd(ad);
    }

    public static void bindInstallAdView(NativeAppInstallAdView adView, NativeAppInstallAd ad, boolean showImage, boolean showIcon) {
        adView.setNativeAd(ad);
    }
}
