/*
 * Keeps, for each notification name, a list of listeners, and delivers each fetched model or
 * failure to them by posting to the main looper. Subclasses call the protected notify methods from
 * any thread. Registration and lookup share the object's lock, while delivery runs later on the
 * main thread to whoever is registered at that moment.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the data stores: listeners registered by notification name hear, on the main thread,
 * each model fetched (or each failure) under that name.
 */
public class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable throwable);
    }

    /**
     * A name's list is created on its first registration and stays in the map, even after
     * unregistering empties it.
     */
    private final Map<String, List<ModelsListener>> listeners = new HashMap<String, List<ModelsListener>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named == null) {
            named = new ArrayList<ModelsListener>();
            listeners.put(notificationName, named);
        }
        // A listener registered twice under one name still hears each notification only once.
        if (!named.contains(listener)) {
            named.add(listener);
        }
    }

    public synchronized void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named != null) {
            // An unknown name or listener leaves the map unchanged.
            named.remove(listener);
        }
    }

    protected void notifyModelFetched(final String notificationName, final Object model) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listeners are looked up when the runnable runs, not when it is posted, so a
                // listener registered in between still hears this model.
                for (ModelsListener listener : listenersOf(notificationName)) {
                    listener.onModelFetched(notificationName, model);
                }
            }
        });
    }

    protected void notifyModelFetchFailed(final String notificationName, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ModelsListener listener : listenersOf(notificationName)) {
                    listener.onModelFetchFailed(notificationName, error);
                }
            }
        });
    }

    // a copy, so a listener may unregister while it is told
    private synchronized List<ModelsListener> listenersOf(String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        return named != null ? new ArrayList<ModelsListener>(named) : new ArrayList<ModelsListener>();
    }
}
