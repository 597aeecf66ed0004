package com.sollavo.core.utils;

import com.facebook.soloader.SoLoader;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * The application under Robolectric (found by its name): Fresco's SoLoader has no native library
 * folder on the JVM, so it is put in test mode before the app starts. Play services reads the
 * app's version meta-data once per JVM: it is read here, while the app's package is installed,
 * not on a service's background thread that may outlive its test.
 */
public class TestSollavoApplication extends SollavoApplication {
    @Override
    public void onCreate() {
        // Must come before super.onCreate, which starts Fresco and its native loading.
        SoLoader.setInTestMode();
        super.onCreate();
        // The result is ignored. The call is made only so the meta-data is read now.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    }
}
