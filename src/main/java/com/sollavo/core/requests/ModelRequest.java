package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.v2.common.PreferenceSettings;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the app's server (its address is the server_url setting) whose JSON answer is
 * parsed into a Model. Every request carries the current station and the client as the query
 * parameters stationID and clientID. It is sent asynchronously; the handler, when there is one,
 * hears the result on the main thread. A request may be sent again.
 */
public abstract class ModelRequest {
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for every request and for the uploader: 15 s to connect, and 30 s between reads.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Results are posted here, so handlers always run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String content);
    }

    /**
     * Kept in the order added. They follow stationID and clientID in the query.
     */
    protected final Map<String, String> params = new LinkedHashMap<String, String>();
    private ResponseHandler handler;

    /**
     * @return the path under the server's address, e.g. "lists/StationRoot"
     */
    protected abstract String getPath();

    /**
     * @return the JSON posted, or null for a GET
     */
    protected JSONObject getBody() throws JSONException {
        return null;
    }

    /**
     * @return the model of the answer, or null when the answer carries none
     */
    protected abstract Model parseModel(JSONObject json) throws JSONException;

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    /**
     * The handler stays set, so a later send() reports to it too.
     */
    public void send(ResponseHandler handler) {
        setHandler(handler);
        send();
    }

    public void send() {
        Request request;
        try {
            JSONObject body = getBody();
            Request.Builder builder = new Request.Builder().url(url(getPath(), params));
            // A body makes this a JSON POST; without one it is a GET.
            request = (body != null ? builder.post(RequestBody.create(JSON, body.toString())) : builder).build();
        } catch (Exception e) {
            // A failure to build the request, such as a bad body or a bad server address, reaches
            // the handler like a network failure.
            deliver(null, e, null);
            return;
        }
        enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status is checked, so failures carry the content
                // too.
                String content = response.body().string();
                if (!response.isSuccessful()) {
                    // Any non-2xx status is a failure naming the code and the URL.
                    deliver(null, new IOException("HTTP " + response.code() + " " + call.request().url()), content);
                    return;
                }
                try {
                    deliver(parseModel(new JSONObject(content)), null, content);
                } catch (JSONException e) {
                    deliver(null, e, content);
                }
            }
        });
    }

    private void deliver(final Model model, final Throwable error, final String content) {
        // The handler is read once. With none set, the result is dropped.
        final ResponseHandler handler = this.handler;
        if (handler == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Success means no error, so a null model still goes to onSuccess.
                if (error == null) {
                    handler.onSuccess(ModelRequest.this, model);
                } else {
                    handler.onFailure(ModelRequest.this, error, content);
                }
            }
        });
    }

    /**
     * The address of a path on the server, with the station, the client and the given parameters.
     */
    static HttpUrl url(String path, Map<String, String> params) throws IOException {
        // server_url is read on every call, so a changed setting applies to the next request.
        HttpUrl base = HttpUrl.parse(PreferenceSettings.getInstance().getServerUrl());
        if (base == null) {
            throw new IOException("Bad server address " + PreferenceSettings.getInstance().getServerUrl());
        }
        HttpUrl.Builder url = base.newBuilder().addPathSegments(path);
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
        // stationID and clientID are left out when unknown.
        if (stationId != null) {
            url.addQueryParameter("stationID", stationId);
        }
        if (client != null) {
            url.addQueryParameter("clientID", client.getClientId());
        }
        // Added after them, so a name used again adds a second parameter rather than replacing the
        // first.
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        return url.build();
    }

    static void enqueue(Request request, Callback callback) {
        HTTP.newCall(request).enqueue(callback);
    }
}
