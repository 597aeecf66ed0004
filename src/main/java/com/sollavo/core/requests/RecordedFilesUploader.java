/*
 * Posts the WAV file at filePath as the body of one request to the server's uploads path. The
 * message goes in as a query parameter, next to the station and client ids that ModelRequest.url
 * adds. The listener that is set when the outcome arrives hears onSuccess or onFailure; with no
 * listener the outcome is dropped.
 */
package com.sollavo.core.requests;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a recorded message (a WAV file) with the user's text to the station. The listener hears
 * the outcome on a background thread.
 */
public class RecordedFilesUploader {

    public interface OnResponseListener {
        void onSuccess();

        void onFailure();
    }

    private final String filePath;
    private final String message;
    private OnResponseListener listener;

    public RecordedFilesUploader(String filePath, String message) {
        this.filePath = filePath;
        this.message = message;
    }

    public void setOnResponseListener(OnResponseListener listener) {
        this.listener = listener;
    }

    public void send() {
        Request request;
        try {
            request = new Request.Builder()
                    .url(ModelRequest.url("uploads", Collections.singletonMap("message", message)))
                    .post(RequestBody.create(MediaType.parse("audio/wav"), new File(filePath)))
                    .build();
        } catch (IOException e) {
            // A bad server address fails before anything is sent, and the listener then hears
            // onFailure on the caller's thread, not on a background thread.
            respond(false);
            return;
        }
        ModelRequest.enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and timeouts arrive here.
                respond(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status is used, so the body is closed unread; any 2xx status counts as
                // success.
                response.close();
                respond(response.isSuccessful());
            }
        });
    }

    private void respond(boolean success) {
        if (listener != null) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }
}
