package com.sollavo.core.clients;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The show being played. A change is told as PLAYED_SHOW_CHANGED_NOTIFICATION with the new show.
 */
public class PlaybackDataStore extends DataStore {
    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    private static PlaybackDataStore instance;

    private ShowModel playedShow;
    private ShowModel previousShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public synchronized ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel show) {
        // Both fields change together under the lock, so previousShow is always the show played
        // just before the current one.
        synchronized (this) {
            previousShow = playedShow;
            playedShow = show;
        }
        // Listeners are told even when the show is unchanged or null.
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    /**
     * Plays again, as far as the store tells, the show played before the last change.
     */
    public void returnPreviousShow() {
        // Calling this twice in a row swaps back again. With A played and then B set, previous is
        // A. The first return plays A and makes previous B; the second plays B again.
        setPlayedShow(previousShow);
    }

    public synchronized boolean isPlayedShowLive() {
        return playedShow != null && playedShow.isLive();
    }

    /**
     * Whether a live stream that broke off may reconnect by itself over a mobile network (the
     * applet's setting reconnect_over_cellular).
     */
    public boolean shouldAutoReconnectOverCellular() {
        // Read from the resources on every call.
        return SollavoApplication.getAppContext().getResources().getBoolean(R.bool.reconnect_over_cellular);
    }
}
