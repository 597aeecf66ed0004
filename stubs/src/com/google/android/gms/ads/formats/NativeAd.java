/*
 * Stand-in (stubs/) of the ads SDK's native ad (plain ad stand-in): the stand-in never fills an
 * ad, so no NativeAd is ever made.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAd {

    NativeAd() {
    }
}
