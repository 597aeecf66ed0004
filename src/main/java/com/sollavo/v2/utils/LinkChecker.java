/*
 * Runs the check off the main thread in doInBackground; onPostExecute then calls exactly one of
 * the listener's two methods. One shared client with 10-second connect and read timeouts serves
 * every instance.
 */
package com.sollavo.v2.utils;

import android.os.AsyncTask;

import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks in the background whether a stream URL answers, then tells the listener on the main
 * thread.
 */
public class LinkChecker extends AsyncTask<Void, Void, Boolean> {

    public interface ResponseListener {
        void valid();

        void invalid();
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private final String url;
    private final ResponseListener listener;

    public LinkChecker(String url, LinkChecker.ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * A local file is valid; a URL is valid when its first byte can be had (2xx/3xx).
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        // A leading slash marks a local path, checked by existence alone with no network call.
        if (url.startsWith("/")) {
            return new java.io.File(url).exists();
        }
        try {
            // The range asks for only the first byte, so a long stream is not downloaded. Any code
            // below 400 counts, so 200 or 206 is valid and 404 is not.
            Request request = new Request.Builder().url(url).header("Range", "bytes=0-0").build();
            Response response = CLIENT.newCall(request).execute();
            try {
                return response.code() < 400;
            } finally {
                // Runs after the result is computed, so the response is closed on both outcomes.
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.logW("LinkChecker: " + url, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        if (valid) {
            listener.valid();
        } else {
            listener.invalid();
        }
    }
}
