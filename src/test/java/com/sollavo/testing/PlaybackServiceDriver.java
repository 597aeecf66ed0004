package com.sollavo.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sollavo.core.player.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the playback service as Android would for what the app starts and stops, while the main
 * looper runs in steps of 50 ms of its clock (the players' time).
 */
public class PlaybackServiceDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlaybackService> service;
    /**
     * Never reset, so start ids keep rising after the service is destroyed and made again.
     */
    private int startId;

    /** The running service; null before the app starts it and after it stops it. */
    public ServiceController<PlaybackService> service() {
        return service;
    }

    /** The service, made now if it does not run (as for an app that binds it). */
    public ServiceController<PlaybackService> create() {
        if (service == null) {
            service = Robolectric.buildService(PlaybackService.class).create();
        }
        return service;
    }

    public void destroy() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /**
     * Runs the main looper in steps of 50 ms, handing the service what the app starts and stops,
     * until the condition holds.
     */
    public void await(Callable<Boolean> condition) throws Exception {
        // Each step waits up to 15 s of real time in total and sleeps 5 ms so other threads get to
        // run, while the looper's clock moves 50 ms per step whatever the real time spent.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Every start the app asked for since the last step is handed over, each with the next
            // startId (1, 2, 3 and on across services), and a service is made if none runs.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                create().withIntent(intent).startCommand(0, ++startId);
            }
            // One stop request destroys the service whatever start id it followed.
            if (shadowOf(app).getNextStoppedService() != null) {
                destroy();
            }
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
