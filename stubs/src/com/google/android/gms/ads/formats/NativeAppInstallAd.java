/*
 * Stand-in (stubs/) of the ads SDK's native app-install ad (plain ad stand-in): never made, as the
 * stand-in never fills an ad.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {

    NativeAppInstallAd() {
    }
}
