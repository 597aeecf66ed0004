package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

public class SollavoApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
