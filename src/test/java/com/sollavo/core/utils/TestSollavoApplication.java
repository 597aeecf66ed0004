package com.sollavo.core.utils;

import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric (found by its name): Fresco's SoLoader has no native library
 * folder on the JVM, so it is put in test mode before the app starts.
 */
public class TestSollavoApplication extends SollavoApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
