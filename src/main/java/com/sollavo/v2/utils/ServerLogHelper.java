/*
 * Records playback actions, player settings, player errors and network state as JSON and posts
 * each one to the server as a "log" event, but only when the client features enabled log sending
 * at construction. Each send method builds an argument object and hands it to sendLog. sendLog
 * adds connection info and a timestamp on a new background thread, wraps the result under
 * "details", and then either sends it at once or parks it in delayedLogs while offline. A
 * single-thread scheduler calls run() about once a second and sends the parked logs once a
 * connection is reported.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.player.streamer.ErrorInfo;
import com.sollavo.core.player.streamer.Streamer;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.ConnectionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ServerLogHelper implements Runnable {

    private static final String TAG = "ServerLogHelper";
    private static final String EXOPLAYER_ACTION = "exoplayer_action";
    private static final String STREAMER_PLAYER_ACTION = "streamer_player_action";
    private static final String EVENT_NAME = "log";
    private static final String ACTION_KEY = "action";
    private static final String MIN_BUFFER_KEY = "min_buffer_ms";
    private static final String MAX_BUFFER_KEY = "max_buffer_ms";
    private static final String DURATION_FOR_PLAYBACK_KEY = "duration_for_playback_ms ";
    private static final String DURATION_FOR_PLAYBACK_AFTER_REBUFFER_KEY = "duration_for_playback_after_rebuffer_ms";
    private static final String EXOPLAYER_STATE_CHANGED_KEY = "exoplayer_state_changed";
    private static final String EXOPLAYER_STATE_KEY = "exoplayer_latest_state";
    private static final String STREAMER_PLAYER_STATE_KEY = "streamer_player_latest_state";
    private static final String EXOPLAYER_EXCEPTION_KEY = "exoplayer_error";
    private static final String STREAMER_PLAYER_EXCEPTION_KEY = "streamer_player_error";
    private static final String PLAY_EVENT_OWNER = "action_owner";
    private static final String PLAY_ACTION_KEY = "player_action";
    private static final String STREAM_KEY = "stream";
    private static final String SHOW_SONG_NAME_KEY = "show_song_name";
    private static final String EVENT_KEY = "event";
    private static final String CONNECTION_KEY = "connection";
    private static final String IS_CONNECTED_KEY = "is_connected";
    private static final String CONNECTION_LEVEL_KEY = "connection_level";
    private static final String CONNECTION_TYPE_KEY = "connection_type";
    private static final String LOG_TIME = "log_time";
    private static final String IS_LIVE_KEY = "is_live";
    private static final String IS_INTERNET_EXISTS = "is_internet_exists";

    /**
     * Created only when the helper is available and null otherwise, so every use of it sits behind
     * the isAvailable check.
     */
    private ScheduledExecutorService handler;
    /**
     * Holds logs already wrapped under "details" while there is no connection; the list object is
     * also the lock shared by the sendLog threads and run().
     */
    private volatile ArrayList<JSONObject> delayedLogs;
    private Context context;
    private static ServerLogHelper instance;
    /**
     * Fixed once in the constructor; while false, every public method does nothing.
     */
    private boolean isAvailable = false;
    /**
     * Set by callers before a play action and read and reset by the next sendPlayableLog.
     */
    private boolean isManualClick = false;

    /**
     * Client features are read only once; if they are null at this point, the helper stays
     * unavailable, because getInstance never builds a new one.
     */
    private ServerLogHelper(Context ctx) {
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            isAvailable = SollavoDataStore.getInstance().getClientFeatures().shouldSendLogs();
        }

        if (isAvailable) {
            context = ctx;
            delayedLogs = new ArrayList<>();
            // A single thread means two flush runs never overlap.
            handler = Executors.newScheduledThreadPool(1);
            start();
        }
    }

    public void start() {
        if (isAvailable) {
            // The task reschedules itself a second later. It keeps running and polling the
            // connection for as long as the helper is available.
            handler.schedule(this, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void run() {
        if (isAvailable) {
            // Offline ticks leave the queue untouched, so the logs wait for a later tick.
            if (ConnectionListener.getInstance(context).checkConnection()) {
                // The list is filled from background threads in sendLog under the same lock.
                synchronized (delayedLogs) {
                    for (JSONObject currentLog : delayedLogs) {
                        sendRequestToServer(currentLog);
                    }
                    // Clearing after the loop stops this tick's logs from being sent again;
                    // sendRequestToServer's failure handler only writes to logcat, so a log that
                    // fails here is not queued again.
                    delayedLogs.clear();
                }
            }
            // Rescheduling happens whether or not anything was sent, which keeps the one-second
            // poll going.
            start();
        }
    }

    /**
     * Each constant's key is the text sent under "player_action".
     */
    public enum PlayAction {
        ACTION_PLAY("action play"),
        ACTION_STOP("action_stop"),
        ACTION_PAUSE("action_pause"),
        ACTION_RESUME("action_resume"),
        ACTION_NEXT("action_next"),
        ACTION_PREVIOUS("action_previous"),
        ACTION_SEEK_FORWARD("action_seek_forward30"),
        ACTION_SEEK_BACKWARD("action_seek_backward30"),

        ;

        String key;

        PlayAction(String action) {
            key = action;
        }

        public String getKey() {
            return key;
        }
    }


    /**
     * The context from the first call is the one kept; contexts passed in later calls are ignored.
     */
    public static ServerLogHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new ServerLogHelper(ctx);
        }
        return instance;
    }

    /**
     * A failing put is logged and swallowed, leaving the object without that key; it returns the
     * helper so calls can be chained, and being synchronized it waits while a send method holds
     * the helper's lock.
     */
    public synchronized ServerLogHelper put(JSONObject arguments, String key, Object value) {
        if (isAvailable) {
            try {
                arguments.put(key, value);
            } catch (Exception e) {
                Log.e(TAG, "Cant put the argument. ERROR: " + e);
            }
        }
        return this;
    }

    /**
     * Same as put without chaining, used only for the connection sub-object.
     */
    private synchronized void putConnectionParam(JSONObject connectionParams, String key, Object value) {
        if (isAvailable) {
            try {
                connectionParams.put(key, value);
            } catch (Exception e) {
                Log.e(TAG, "Cant put the connection argument. ERROR: " + e);
            }
        }
    }

    /**
     * The owner label comes from the manual-click flag, which is then reset. For example,
     * setManualClick(true) followed by sendPlayableLog(ACTION_PAUSE, ...) logs "manually" and
     * "action_pause", and the next call logs "programmatically" unless the flag is set again.
     */
    public synchronized void sendPlayableLog(PlayAction action, String stream, String name, boolean isLive) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, PLAY_EVENT_OWNER, isManualClick() ? "manually" : "programmatically");
            put(arguments, PLAY_ACTION_KEY, action.getKey());
            put(arguments, STREAM_KEY, stream);
            put(arguments, SHOW_SONG_NAME_KEY, name);
            put(arguments, IS_LIVE_KEY, isLive);
            sendLog(arguments);
            setManualClick(false);
        }
    }

    public boolean isManualClick() {
        return isManualClick;
    }

    public void setManualClick(boolean manualClick) {
        isManualClick = manualClick;
    }

    /**
     * With a null exception, only the action and the latest state are logged.
     */
    public synchronized void sendExoplayerErrorLog(PlayerWrapper.State latestState, @Nullable Exception e) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, EXOPLAYER_STATE_KEY, latestState);
            if (e != null) {
                put(arguments, EXOPLAYER_EXCEPTION_KEY, e.toString());
            }
            sendLog(arguments);
        }
    }

    /**
     * The four buffer values are sent as given, under their millisecond keys.
     */
    public synchronized void sendExoplayerLog(int minBufferMs, int maxBufferMs, int bufferForPlayback, int bufferForPlaybackAfterRebuffer) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, MIN_BUFFER_KEY, minBufferMs);
            put(arguments, MAX_BUFFER_KEY, maxBufferMs);
            put(arguments, DURATION_FOR_PLAYBACK_KEY, bufferForPlayback);
            put(arguments, DURATION_FOR_PLAYBACK_AFTER_REBUFFER_KEY, bufferForPlaybackAfterRebuffer);
            sendLog(arguments);
        }
    }

    public synchronized void sendExoplayerStateChangedLog(String newState) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, EXOPLAYER_STATE_CHANGED_KEY, newState);
            sendLog(arguments);
        }
    }

    /**
     * Streamer counterpart of sendExoplayerErrorLog, with the error info written as its string
     * form.
     */
    public synchronized void sendStreamerPlayerErrorLog(Streamer.UiState latestState, @Nullable ErrorInfo e) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, STREAMER_PLAYER_ACTION);
            put(arguments, STREAMER_PLAYER_STATE_KEY, latestState);
            if (e != null) {
                put(arguments, STREAMER_PLAYER_EXCEPTION_KEY, e.toString());
            }
            sendLog(arguments);
        }
    }

    /**
     * Runs a blocking HTTP fetch of a fixed public URL and returns true only if getContent
     * completes without an IOException. It is reached only from the thread started in sendLog, so
     * the request stays off the caller's thread.
     */
    private static boolean checkInternetExists() {
        boolean isConnected = false;
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.getContent();
            urlConnect.disconnect();
            isConnected = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    private JSONObject getConnectionInfo() {
        // Each call fills its own object, so two log threads running at once keep their own info.
        JSONObject connectionParams = new JSONObject();
        if (isAvailable) {
            // Type, signal and the connection flag come from ConnectionListener; the last entry
            // makes a real request, so this call can block for as long as that takes.
            putConnectionParam(connectionParams, CONNECTION_TYPE_KEY, ConnectionListener.getInstance(context).getNetworkType());
            putConnectionParam(connectionParams, CONNECTION_LEVEL_KEY, ConnectionListener.getInstance(context).getNetworkSignal());
            putConnectionParam(connectionParams, IS_CONNECTED_KEY, ConnectionListener.getInstance(context).checkConnection());
            putConnectionParam(connectionParams, IS_INTERNET_EXISTS, checkInternetExists());
        }
        return connectionParams;
    }

    /**
     * Returns as soon as the worker thread starts; being synchronized only covers starting the
     * thread, and all enrichment and sending run on that thread.
     */
    private synchronized void sendLog(final JSONObject arguments) {
        if (isAvailable) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // These puts go through the synchronized put, so the worker waits while
                        // another send method is running.
                        put(arguments, CONNECTION_KEY, getConnectionInfo());
                        // The timestamp is taken on the worker thread in the default locale, with
                        // day, month, year, then time down to milliseconds.
                        put(arguments, LOG_TIME,
                                new SimpleDateFormat("dd.MM.yy HH:mm:ss:SSS", Locale.getDefault())
                                        .format(new Date(System.currentTimeMillis())));
                        // The payload ends up as {"details": {...event fields, "connection":
                        // {...}, "log_time": ...}}, and the top-level "event" key is added later
                        // in sendRequestToServer.
                        JSONObject args = new JSONObject();
                        try {
                            args.put("details", arguments);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The connection is checked again after the slow internet probe; while
                        // offline, the wrapped log goes into the queue under the same lock that
                        // run() uses.
                        if (!ConnectionListener.getInstance(context).checkConnection()) {
                            synchronized (delayedLogs) {
                                delayedLogs.add(args);
                            }
                        } else {
                            sendRequestToServer(args);
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.e(TAG, "Cant send the log. ERROR: " + e);
            }
        }
    }

    /**
     * Adds "event":"log" to the wrapper and sends it as a RecordEventRequest; both response
     * callbacks only write to logcat.
     */
    private void sendRequestToServer(JSONObject params) {
        if (isAvailable) {
            put(params, EVENT_KEY, EVENT_NAME);
            RecordEventRequest request = RecordEventRequest.getLogRequest(EVENT_NAME, params);
            request.send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model response) {
                    Log.d(TAG, "All is good. Log request was successfully sent");
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String responseString) {
                    Log.d(TAG, "Error in sending Log request");
                }
            });
        }
    }
}
