/*
 * Stand-in (stubs/) of the Cast framework's CastContext: one per application, with the
 * SessionManager of the stand-in Cast device. It tells CastStateListeners of each CastState change
 * (NOT_CONNECTED at first: the stand-in device is always there) and AppVisibilityListeners when
 * the app's activities come to the foreground or all leave it. Its CastOptions come from the
 * OptionsProvider that the manifest's meta-data OPTIONS_PROVIDER_CLASS_NAME names.
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the shared CastContext from the OptionsProvider named in the manifest, counts started
 * activities to tell visibility listeners, and reports cast-state changes as SessionManager makes
 * them. Unlike the Cast framework, it discovers no devices, so it never reports
 * NO_DEVICES_AVAILABLE.
 */
public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final Context appContext;
    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private final List<AppVisibilityListener> visibilityListeners = new ArrayList<>();
    private int castState = CastState.NOT_CONNECTED;
    private int startedActivities;

    private CastContext(Context appContext) {
        this.appContext = appContext;
        try {
            Bundle metaData = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String provider = metaData != null ? metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY) : null;
            if (provider == null) {
                throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            castOptions = ((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(appContext);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("No options provider", e);
        }
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new VisibilityWatcher());
        }
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Each call with a different application context makes a new instance, dropping the old
        // listeners and session; the Cast framework keeps a single instance.
        if (sharedInstance == null || sharedInstance.appContext != appContext) {
            sharedInstance = new CastContext(appContext);
        }
        return sharedInstance;
    }

    CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void addAppVisibilityListener(AppVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    void setCastState(int newState) {
        if (newState != castState) {
            castState = newState;
            for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
                listener.onCastStateChanged(newState);
            }
        }
    }

    /**
     * Counts started activities: the first start is the app entering the foreground, the last
     * stop the app entering the background.
     */
    private class VisibilityWatcher implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                for (AppVisibilityListener listener : new ArrayList<>(visibilityListeners)) {
                    listener.onAppEnteredForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                for (AppVisibilityListener listener : new ArrayList<>(visibilityListeners)) {
                    listener.onAppEnteredBackground();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
