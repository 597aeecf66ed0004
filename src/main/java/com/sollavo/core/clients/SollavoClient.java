/*
 * Tracks one load of startup data as a set of awaited notification names. start() registers for
 * each name and triggers the fetches, and each answer removes its name until none remain. The
 * first failure of an awaited name ends the load with ERROR instead. finish() hands the outcome to
 * the listeners gathered since the last finish and then forgets them, so a listener must pass
 * itself to start() again to hear a later load.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's client of its server. start() loads what the current station needs before its
 * screens open: this installation's registration (once), the station's client features and the
 * list of stations. Then the state is LOADED, or ERROR when one of them failed, and the listeners
 * given to start() hear it once, on the main thread.
 */
public enum SollavoClient implements DataStore.ModelsListener {
    INSTANCE;

    public enum ClientState {
        INITIAL, LOADING, LOADED, ERROR
    }

    public interface StateListener {
        void stateChanged(SollavoClient client);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StateListener> listeners = new ArrayList<StateListener>();
    /**
     * Names still unanswered in the current load; the set is empty after the load succeeds or
     * fails.
     */
    private final Set<String> awaited = new HashSet<String>();
    private ClientState state = ClientState.INITIAL;

    public synchronized ClientState getState() {
        return state;
    }

    public synchronized void setState(ClientState state) {
        this.state = state;
    }

    /**
     * @param force load again even when loaded
     */
    public synchronized void start(StateListener listener, boolean force) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        // A load that is already running keeps the new listener, which hears its outcome.
        if (state == ClientState.LOADING) {
            return;
        }
        if (state == ClientState.LOADED && !force) {
            finish(ClientState.LOADED);
            return;
        }
        state = ClientState.LOADING;
        SollavoDataStore store = SollavoDataStore.getInstance();
        awaited.clear();
        awaited.add(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        awaited.add(SollavoDataStore.STATIONS_NOTIFICATION);
        // The registration is awaited only when none is kept, because getClientModel(true) fetches
        // nothing once one exists.
        if (store.getClientModel(false) == null) {
            awaited.add(SollavoDataStore.CLIENT_NOTIFICATION);
        }
        for (String name : awaited) {
            store.registerListener(this, name);
        }
        // Features and stations are always fetched anew; the registration is fetched only when it
        // is missing and not already pending.
        store.getClientModel(true);
        store.getClientFeatures(true);
        store.loadStationsInfo();
    }

    @Override
    public synchronized void onModelFetched(String notificationName, Object model) {
        SollavoDataStore.getInstance().unregisterListener(this, notificationName);
        // A name that is not awaited, such as a second answer, changes nothing; LOADED follows
        // only the last awaited answer.
        if (awaited.remove(notificationName) && awaited.isEmpty() && state == ClientState.LOADING) {
            finish(ClientState.LOADED);
        }
    }

    @Override
    public synchronized void onModelFetchFailed(String notificationName, Throwable throwable) {
        if (awaited.contains(notificationName) && state == ClientState.LOADING) {
            for (String name : awaited) {
                SollavoDataStore.getInstance().unregisterListener(this, name);
            }
            awaited.clear();
            finish(ClientState.ERROR);
        }
    }

    private void finish(ClientState state) {
        this.state = state;
        // Copied and cleared under the caller's lock, so listeners added by a later start() belong
        // to the next outcome.
        final List<StateListener> told = new ArrayList<StateListener>(listeners);
        listeners.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : told) {
                    listener.stateChanged(SollavoClient.this);
                }
            }
        });
    }
}
