/*
 * Stand-in (stubs/) of the Cast framework's CastStateListener: told each CastState change.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {

    void onCastStateChanged(int newState);
}
