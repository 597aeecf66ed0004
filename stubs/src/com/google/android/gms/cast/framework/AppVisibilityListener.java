/*
 * Stand-in (stubs/) of the Cast framework's AppVisibilityListener: told by CastContext when the
 * app's first activity starts (foreground) and its last started activity stops (background).
 */
package com.google.android.gms.cast.framework;

public interface AppVisibilityListener {

    void onAppEnteredForeground();

    void onAppEnteredBackground();
}
