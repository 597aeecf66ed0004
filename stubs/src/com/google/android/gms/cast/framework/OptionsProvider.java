/*
 * Stand-in (stubs/) of the Cast framework's OptionsProvider: the app's class that the manifest's
 * meta-data OPTIONS_PROVIDER_CLASS_NAME names; CastContext asks it for the CastOptions.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
