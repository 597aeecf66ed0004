package com.sollavo.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.AppServer;

/**
 * Starts the server replacement (stubs/server) on a free loopback port for each test, points the
 * app's server_url setting at it, and stops it after the test.
 */
public class ServerRule extends ExternalResource {
    /** The applet's own station (res/values/applet.xml) and the second station of data.json. */
    public static final String STATION = "6509829855";
    public static final String SECOND_STATION = "7301442186";

    private AppServer server;

    @Override
    protected void before() throws Throwable {
        server = AppServer.start(0);
        PreferenceSettings.getInstance().setServerUrl(server.getBaseUrl());
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        server.stop();
    }

    /**
     * The server's data (data.json) as it answers from it; a test may change it.
     */
    public JSONObject data() {
        return server.getData();
    }

    /**
     * Runs the main looper until the condition holds (the app's callbacks come on it).
     */
    public void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * What the server kept of the given kind (play, end, record, push, upload, client).
     */
    public JSONArray received(String kind) throws Exception {
        try (InputStream in = new URL(server.getBaseUrl() + "received?kind=" + kind).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("items");
        }
    }
}
