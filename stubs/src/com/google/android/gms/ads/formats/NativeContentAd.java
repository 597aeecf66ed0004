/*
 * Stand-in (stubs/) of the ads SDK's native content ad (plain ad stand-in): never made, as the
 * stand-in never fills an ad.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {

    NativeContentAd() {
    }
}
