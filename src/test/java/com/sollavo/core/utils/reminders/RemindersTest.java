/*
 * Sets reminders for shows in the test server's schedule and checks three things: the alarms in
 * ShadowAlarmManager, the periodic job in JobScheduler and the notification shown when an alarm
 * fires. setUp sets the default time zone, resets the RemindersListener singleton and reloads the
 * station, its features and its shows. Tests may edit the server's data through schedule() and
 * then call loadSchedule, or let the periodic check fetch it. Helpers list alarm times sorted,
 * find a show by name, and tap the reminder button and confirm its dialog.
 */
package com.sollavo.core.utils.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Show reminders against the server replacement, in a time zone where it is about noon, so that
 * the day's Afternoon Session (14:00) is still to come and Morning Drive (06:00) has been.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final SollavoDataStore store = SollavoDataStore.getInstance();

    @Before
    public void setUp() throws Exception {
        // The offset is 12 minus the current UTC hour, e.g. at 03:xx UTC the zone is "GMT+9" and
        // at 20:xx UTC "GMT-8", so local time is always 12:xx; %+d always prints the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        // a singleton bound to an earlier test's JobScheduler
        ReflectionHelpers.setStaticField(RemindersListener.class, "instance", null);
        store.setCurrentStation(ServerRule.SECOND_STATION);
        // Switching away and back makes setting STATION a change, so its data is loaded again.
        store.setCurrentStation(ServerRule.STATION);
        store.getClientFeatures(true);
        loadSchedule();
        server.await(() -> store.getClientFeatures() != null && store.getCurrentShow() != null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aReminderSetInTheFullPlayerRingsAtTheShowsStart() throws Exception {
        ShowModel show = show("Afternoon Session");
        ActivityController<ExpandedPlayerActivity> player = Robolectric.buildActivity(ExpandedPlayerActivity.class,
                new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show)).setup();
        tapReminderAndConfirm(player.get(), "Get a reminder when this show starts?");
        // Exactly one alarm, at the show's start, plus one pending job for the periodic check.
        assertEquals(Arrays.asList(show.getStartTime().getTimeInMillis()), alarmTimes());
        assertEquals(1, jobs.getAllPendingJobs().size());

        // With a reminder set, the same button offers to remove it.
        tapReminderAndConfirm(player.get(), "Remove the reminder of this show?");
        assertEquals(0, alarmTimes().size());
        assertFalse(RemindersManager.getInstance().hasReminder(show));

        tapReminderAndConfirm(player.get(), "Get a reminder when this show starts?");
        // Fires the alarm and then runs the main looper so its receiver posts the notification.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Afternoon Session", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the reminder notification opens the splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        player.pause().stop().destroy();
    }

    @Test
    public void thePeriodicCheckMovesTheAlarmAndABootRestoresIt() throws Exception {
        ShowModel show = show("Afternoon Session");
        assertTrue(RemindersManager.getInstance().scheduleReminder(show, false));
        // The server's copy of show 3 moves from 14:00 to 16:00, so the check should move the
        // alarm two hours later.
        schedule().getJSONObject(3).put("from", "16:00");
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class).create();
        // Runs the periodic check as the job tagged with the listener's tag.
        service.get().onStartJob(() -> RemindersListener.TAG);
        final List<Long> moved = Arrays.asList(show.getStartTime().getTimeInMillis() + TimeUnit.HOURS.toMillis(2));
        server.await(() -> alarmTimes().equals(moved));
        service.destroy();

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        // With every alarm and job gone, the boot broadcast alone must restore both from the
        // stored reminders.
        jobs.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(moved, alarmTimes());
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void aFailedCheckPlansTheNextOneForOrdinaryUse() throws Exception {
        // Cleared so the only pending job afterwards is the one the failed check plans.
        jobs.cancelAll();
        server.stop();
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class).create();
        // the job runs on while the shows are fetched
        assertTrue(service.get().onStartJob(() -> RemindersListener.TAG));
        server.await(() -> jobs.getAllPendingJobs().size() == 1);
        JobInfo next = jobs.getAllPendingJobs().get(0);
        // The next check has no charging or idle requirement and runs on any network.
        assertFalse(next.isRequireCharging() || next.isRequireDeviceIdle());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, next.getNetworkType());
        service.destroy();
    }

    @Test
    public void aReminderRingsAtEachComingStartOfItsShow() throws Exception {
        // Appends a copy of show 3 from 20:00 to 21:00; copying through toString leaves the
        // original untouched, so the show starts twice a day.
        schedule().put(new JSONObject(schedule().getJSONObject(3).toString()).put("from", "20:00").put("to", "21:00"));
        loadSchedule();
        ShowModel show = show("Afternoon Session");
        assertTrue(RemindersManager.getInstance().scheduleReminder(show, false));
        // One alarm at 14:00 and one six hours later, at 20:00.
        assertEquals(Arrays.asList(show.getStartTime().getTimeInMillis(), show.getStartTime().getTimeInMillis() + TimeUnit.HOURS.toMillis(6)), alarmTimes());

        // one that has been today is not on the schedule again
        assertFalse(RemindersManager.getInstance().scheduleReminder(show("Morning Drive"), false));
        assertFalse(RemindersManager.getInstance().hasReminder(show("Morning Drive")));
        // The two alarms from before are unchanged.
        assertEquals(2, alarmTimes().size());
    }

    @Test
    public void onlyAlarmsStillToComeAreKept() {
        AlarmManagerWrapper wrapper = new AlarmManagerWrapper();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR, -1);
        Calendar coming = Calendar.getInstance();
        coming.add(Calendar.HOUR, 1);
        wrapper.scheduleAlarm("id", past, "title", "message");
        wrapper.scheduleAlarm("id", coming, "title", "message");
        // The past and coming dates share one id; under either flag only one of the two is listed.
        assertEquals(1, wrapper.getAlarmDates("id", true).size());
        assertEquals(1, wrapper.getAlarmDates("id", false).size());
    }

    private void loadSchedule() throws Exception {
        // Kept so the wait needs a new shows object and is not met by the cached one.
        final Object old = store.getShows(false, null);
        store.getShows(true, null);
        server.await(() -> store.getShows(false, null) != null && store.getShows(false, null) != old);
    }

    private JSONArray schedule() throws Exception {
        // The first station's show array in the server's live data; the edits the tests make to it
        // show up in what the server serves next.
        return server.data().getJSONArray("stations").getJSONObject(0).getJSONArray("shows");
    }

    private ShowModel show(String name) {
        for (ShowModel show : store.getShows(false, null).getAllShows()) {
            if (show.getName().equals(name)) {
                return show;
            }
        }
        // Fails the test with the missing show's name.
        throw new AssertionError(name);
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorted so comparisons do not depend on the order in which alarms were scheduled.
        Collections.sort(times);
        return times;
    }

    private void tapReminderAndConfirm(ExpandedPlayerActivity player, String question) throws Exception {
        // The previous dialog is kept so the wait below ends only when the tap has opened a new
        // one.
        final Object before = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.show_reminder_button).performClick();
        server.await(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirms the dialog, then runs the main looper so the reminder change takes effect
        // before the caller checks it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
