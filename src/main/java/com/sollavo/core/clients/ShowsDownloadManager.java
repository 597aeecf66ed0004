/*
 * Downloads show audio over HTTP, one background thread per show, into a ".part" file that is
 * renamed to the final file once complete. State is shared across threads in two maps keyed by the
 * show's hash: running downloads with their progress, and failed ones. A finished download is
 * known only by its file existing. Screens bracket their use with register() and release(); when
 * the last one releases, the running entries are dropped, and each download thread, seeing its id
 * gone, stops and deletes its part. Every change is also broadcast so that screens can update.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads of shows for playing offline, one file per show in the app's files. Each change of a
 * download is broadcast as DOWNLOAD_STATUS_CHANGED with the show's id, its status (0 none,
 * 1 running, 2 done, 3 failed), its progress (0..1) and, on failure, a message.
 */
public class ShowsDownloadManager {
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;

    private static ShowsDownloadManager instance;

    private Context context;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Progress from 0 to 1 of each running download; the download thread checks between chunks
     * that its id is still here before it carries on.
     */
    private final Map<Long, Float> running = new HashMap<Long, Float>();
    /**
     * Only the keys matter; the value is always STATUS_FAILED.
     */
    private final Map<Long, Integer> failed = new HashMap<Long, Integer>();
    private int watchers;

    /**
     * The one manager, on the caller's application (under Robolectric, each test's own).
     */
    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager();
        }
        // Each call rebinds the shared manager to the latest caller's application context, which
        // file paths and broadcasts then use.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * A screen that shows downloads watches them from its creation to its destruction.
     */
    public synchronized void register() {
        watchers++;
    }

    /**
     * Once no screen watches, unfinished downloads stop and their parts are deleted.
     */
    public void release() {
        List<Long> stopped;
        synchronized (this) {
            watchers = Math.max(0, watchers - 1);
            if (watchers > 0) {
                return;
            }
            // Clearing running makes each download thread fail its next isRunning check, throw and
            // delete its part; no STATUS_FAILED follows because the id is no longer running.
            stopped = new ArrayList<Long>(running.keySet());
            running.clear();
        }
        for (long id : stopped) {
            broadcast(id, STATUS_NONE, 0f, null);
        }
    }

    public long identifier(ShowModel show) {
        // The int hash widens to a long; a null show maps to Long.MIN_VALUE, which no int hash can
        // reach.
        return show != null ? show.hashCode() : Long.MIN_VALUE;
    }

    public synchronized int getStatus(ShowModel show) {
        if (show == null) {
            return STATUS_NONE;
        }
        long id = identifier(show);
        if (running.containsKey(id)) {
            return STATUS_RUNNING;
        }
        if (failed.containsKey(id)) {
            return STATUS_FAILED;
        }
        // A completed download has no map entry, so the file's presence decides between done and
        // none.
        return file(show).exists() ? STATUS_DONE : STATUS_NONE;
    }

    public synchronized float getProgress(ShowModel show) {
        Float progress = show != null ? running.get(identifier(show)) : null;
        return progress != null ? progress : (getStatus(show) == STATUS_DONE ? 1f : 0f);
    }

    /**
     * The downloaded file's path, or "" when the show is not downloaded.
     */
    public String getLocalURI(ShowModel show) {
        return getStatus(show) == STATUS_DONE ? file(show).getAbsolutePath() : "";
    }

    /**
     * Starts downloading the show's download URL.
     */
    public void download(final ShowModel show) {
        final long id = identifier(show);
        synchronized (this) {
            // A second call for a show that is already running is ignored, while a failed show is
            // retried and its failed mark cleared.
            if (show == null || running.containsKey(id)) {
                return;
            }
            failed.remove(id);
            running.put(id, 0f);
        }
        broadcast(id, STATUS_RUNNING, 0f, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = file(show);
                File part = new File(target.getPath() + ".part");
                try {
                    // A missing URL fails the same way as a network error: the part is deleted and
                    // STATUS_FAILED is broadcast with this message.
                    if (TextUtils.isEmpty(show.getDownloadURL())) {
                        throw new IOException("The show has no download URL");
                    }
                    Response response = client.newCall(new Request.Builder().url(show.getDownloadURL()).build()).execute();
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("Download failed: HTTP " + response.code());
                        }
                        long length = response.body().contentLength();
                        InputStream in = response.body().byteStream();
                        OutputStream out = new FileOutputStream(part);
                        try {
                            byte[] buffer = new byte[16384];
                            long done = 0;
                            int lastPercent = 0;
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                // Checked before each write, so remove() or release() stops the
                                // download within one chunk.
                                if (!isRunning(id)) {
                                    throw new IOException("Download removed");
                                }
                                out.write(buffer, 0, n);
                                done += n;
                                // Progress is reported in whole percents, and only when it rises.
                                // With 1,000,000 bytes expected, the first 16,384-byte chunk gives
                                // 1 percent and a broadcast of 0.01. An unknown length (zero or
                                // less) keeps percent at 0, so nothing is broadcast until the end.
                                int percent = length > 0 ? (int) (100 * done / length) : 0;
                                if (percent > lastPercent) {
                                    lastPercent = percent;
                                    setProgress(id, percent / 100f);
                                    broadcast(id, STATUS_RUNNING, percent / 100f, null);
                                }
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        response.close();
                    }
                    // Only a fully written part becomes the target, so getStatus never sees a
                    // partial file as done.
                    if (!part.renameTo(target)) {
                        throw new IOException("Cannot keep " + target);
                    }
                    finish(id, STATUS_DONE, 1f, null);
                } catch (IOException | IllegalArgumentException e) {
                    Logger.logW("ShowsDownloadManager: " + show.getDownloadURL(), e);
                    part.delete();
                    // A download stopped by remove() or release() is no longer running, so it ends
                    // silently; those calls have already broadcast STATUS_NONE.
                    if (isRunning(id)) {
                        finish(id, STATUS_FAILED, 0f, e.getMessage());
                    }
                }
            }
        }, "ShowDownload").start();
    }

    /**
     * Stops a running download and deletes the show's file.
     */
    public void remove(ShowModel show) {
        if (show == null) {
            return;
        }
        long id = identifier(show);
        synchronized (this) {
            running.remove(id);
            failed.remove(id);
        }
        // The running entry is removed first, so a download in progress stops at its next chunk
        // and deletes its own part; only the final file is deleted here.
        file(show).delete();
        broadcast(id, STATUS_NONE, 0f, null);
    }

    private synchronized boolean isRunning(long id) {
        return running.containsKey(id);
    }

    private synchronized void setProgress(long id, float progress) {
        if (running.containsKey(id)) {
            running.put(id, progress);
        }
    }

    private void finish(long id, int status, float progress, String message) {
        synchronized (this) {
            running.remove(id);
            if (status == STATUS_FAILED) {
                // On success the id only leaves running; the kept file then marks it as done.
                failed.put(id, status);
            }
        }
        broadcast(id, status, progress, message);
    }

    private void broadcast(long id, int status, float progress, String message) {
        Intent intent = new Intent(DOWNLOAD_STATUS_CHANGED);
        intent.putExtra(ID_KEY, id);
        intent.putExtra(STATUS_KEY, status);
        intent.putExtra(PROGRESS_KEY, progress);
        intent.putExtra(MESSAGE_KEY, message);
        context.sendBroadcast(intent);
    }

    private File file(ShowModel show) {
        // The directory is created on each lookup, so callers need no setup; a show whose hash is
        // 42 is stored as show-42.audio.
        File dir = new File(context.getFilesDir(), "shows");
        dir.mkdirs();
        return new File(dir, "show-" + identifier(show) + ".audio");
    }
}
