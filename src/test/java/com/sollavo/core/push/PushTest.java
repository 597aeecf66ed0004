/*
 * Delivers push payloads the way the platform would and checks three outcomes: what
 * NotificationManager shows, what tapping it starts, and what the test server records. GCM
 * payloads come from gcm(). They are either broadcast, to check that the receiver only enqueues a
 * job, or handed straight to GcmIntentService.onHandleWork by handle(). FCM messages go directly
 * to the Firebase messaging service. inBackground marks the app's process as cached, because
 * nothing is shown while it is in the foreground. open runs SplashActivity with an intent and
 * returns the activity it starts next.
 */
package com.sollavo.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.NewsFeedActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * Push messages: GCM through the c2dm receiver and GcmIntentService, FCM through the Firebase
 * services; what shows, what a tap opens, what the server receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aGcmMessageShowsOnceAndItsTapOpensThePage() throws Exception {
        // Messages only show while the app is in the background, so the process is marked cached
        // first.
        inBackground();
        Intent push = gcm("{\"msgID\":\"m1\",\"title\":\"Storm warning\",\"text\":\"Roads closed\",\"page\":\"activity\"}");
        app.sendBroadcast(push);
        // Runs the main looper so the receiver handles the broadcast and schedules its job.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver only enqueues work under JOB_ID; the notification is not shown yet.
        assertEquals(GcmIntentService.class.getName(), jobs.getPendingJob(GcmIntentService.JOB_ID).getService().getClassName());

        // Robolectric does not run scheduled jobs, so handle runs the same work on the service by
        // hand.
        Notification shown = handle(push);
        assertEquals("Storm warning", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Roads closed", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap's PendingIntent carries an intent for the splash screen, which forwards to the
        // home tabs.
        Intent next = open(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        // The home tabs read the "page" value "activity" and go on to the news feed with source
        // "news".
        Intent page = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(NewsFeedActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("news", page.getStringExtra("source"));
        home.pause().stop().destroy();

        notifications.cancelAll();
        // After the notification is cleared, the same message (msgID m1) is handled again and
        // shows nothing: each message id is shown once.
        assertEquals(null, handle(push));
    }

    @Test
    public void nothingShowsInTheForegroundNorWithPushOff() throws Exception {
        // Without inBackground the app counts as being in the foreground, so nothing shows, yet
        // the server still records the push event.
        assertEquals(null, handle(gcm("{\"msgID\":\"m2\",\"title\":\"Seen\"}")));
        server.await(() -> server.received("record").length() == 1);
        JSONObject recorded = server.received("record").getJSONObject(0);
        assertEquals("push", recorded.getString("event"));
        assertEquals("m2", recorded.getString("msgID"));

        inBackground();
        // The second station's features have push disabled; the wait below holds until the
        // refreshed features say so.
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.SECOND_STATION);
        try {
            SollavoDataStore.getInstance().getClientFeatures(true);
            server.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null
                    && !SollavoDataStore.getInstance().getClientFeatures().isPushEnabled());
            assertEquals(null, handle(gcm("{\"msgID\":\"m3\",\"title\":\"Off\"}")));
            // The Firebase path is checked under the same features, and it must show nothing
            // either.
            Robolectric.buildService(SollavoFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage("Off", "", Collections.singletonMap("page", "playlist")));
            assertEquals(0, shadowOf(notifications).size());
        } finally {
            SollavoDataStore.getInstance().setCurrentStation(ServerRule.STATION);
            SollavoDataStore.getInstance().getClientFeatures(true);
            server.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null
                    && SollavoDataStore.getInstance().getClientFeatures().isPushEnabled());
        }
        // The message handled with push off (m3) added no record, so only m2's remains.
        assertEquals(1, server.received("record").length());
    }

    @Test
    public void aTapOpensTheStoreForAnUpdateAndThePlayerForAShow() throws Exception {
        inBackground();
        Notification update = handle(gcm("{\"msgID\":\"m4\",\"title\":\"Update\",\"new_version_available\":true}"));
        // An update message's tap opens the app's store listing through a view intent instead of
        // the splash screen.
        Intent store = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());

        Intent player = open(new Intent(app, SplashActivity.class)
                .putExtra(SplashActivity.NOTIFICATION_PARAMS, "{\"page\":\"\",\"station\":\"\",\"showid\":\"nc-evening\"}"));
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        ShowModel show = player.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY);
        assertEquals("Evening Talk", show.getName());
    }

    @Test
    public void firebaseShowsMessagesAndRegistersTheToken() throws Exception {
        // The features must be loaded before the Firebase service handles a message.
        SollavoDataStore.getInstance().getClientFeatures(true);
        server.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        ServiceController<SollavoFirebaseMessagingService> messaging = Robolectric.buildService(SollavoFirebaseMessagingService.class).create();
        messaging.get().onMessageReceived(new RemoteMessage("Tonight", "Live from the harbour", Collections.singletonMap("page", "playlist")));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tonight", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live from the harbour", shown.extras.getString(Notification.EXTRA_TEXT));
        // The message's data map is passed as the JSON in NOTIFICATION_PARAMS, so the splash
        // screen can open the "playlist" page.
        assertEquals("playlist", new JSONObject(shadowOf(shown.contentIntent).getSavedIntent()
                .getStringExtra(SplashActivity.NOTIFICATION_PARAMS)).getString("page"));

        notifications.cancelAll();
        // With no title or text of its own, the notification takes them from the GCM-style JSON in
        // the "message" data entry.
        messaging.get().onMessageReceived(new RemoteMessage(null, null, Collections.singletonMap("message",
                "{\"msgID\":\"f1\",\"title\":\"Quiz\",\"text\":\"Call now\"}")));
        assertEquals("Quiz", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        messaging.destroy();

        // Starting the instance-id service sends the registration to the server's "push" endpoint;
        // its token must match the Firebase token and carry a "firebase" field.
        Robolectric.buildService(SollavoFirebaseInstanceIdService.class).create().startCommand(0, 1).destroy();
        server.await(() -> server.received("push").length() == 1);
        JSONObject registration = server.received("push").getJSONObject(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.getString("token"));
        assertFalse(registration.isNull("firebase"));
    }

    private void inBackground() {
        // A single process entry for this package with importance CACHED makes the app read as not
        // in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private static Intent gcm(String message) {
        // The action and category the c2dm receiver listens for; the payload JSON goes under
        // "message".
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.bralevio.wls_6509829855.rc")
                .putExtra("message", message);
    }

    /** The work the job scheduler hands the service; the notification shown, or null. */
    private Notification handle(Intent push) {
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class).create();
        service.get().onHandleWork(push);
        service.destroy();
        // The first notification shown, so an earlier notification that was not cleared would be
        // returned instead of a new one.
        return shadowOf(notifications).size() > 0 ? shadowOf(notifications).getAllNotifications().get(0) : null;
    }

    /** The launcher opened with the intent: what it starts. */
    private Intent open(Intent intent) throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // The splash screen starts its next activity only after its server data arrives. peek
        // waits without consuming the intent, and getNextStartedActivity then takes it.
        server.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        return next;
    }
}
