/*
 * Robolectric tests of the wake-up alarm. A one-time 07:30 alarm is scheduled for tomorrow. Firing
 * it takes a wake lock and opens AlarmActivity, which starts PlaybackService on the live stream
 * and clears the stored alarm; destroying the screen releases the lock. A repeating alarm is
 * scheduled again by the boot broadcast. setUp sets the default time zone so local time is about
 * noon, and tearDown puts the zone back.
 */
package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The wake-up alarm at 07:30, in a time zone where it is about noon.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmWakeUpManagerTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Captured when the test object is made, before setUp changes the default, so tearDown
     * restores the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() {
        // The offset is 12 minus the UTC hour, so the local hour is always 12: at 09:40 UTC this
        // gives "GMT+3" and 12:40 local, at 23:10 UTC "GMT-11" and 12:10 local; today's 07:30 is
        // therefore always past.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        // the app starts cold: nothing kept of the station
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.SECOND_STATION);
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.STATION);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void theAlarmOpensItsScreenUnderAWakeLockAndPlaysTheStation() throws Exception {
        // An empty day list gives the one-time alarm, which is expected to be gone once it has
        // fired.
        PreferenceSettings.getInstance().setAlarm(7, 30, new ArrayList<Integer>());
        AlarmWakeUpManager.getInstance().setupAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Local time is past 07:30, so the next trigger is tomorrow's 07:30.
        assertEquals(daysAhead(1), alarm.triggerAtTime);

        shadowOf(alarms).fireAlarm(alarm);
        // Runs the main-thread work the fired alarm queued before the lock and the started
        // activity are checked.
        ShadowLooper.idleMainLooper();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Robolectric only records the started intent; building the activity from it takes the
        // screen through to resumed.
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, opened).setup();
        // The service starts only after the screen's own requests to the test server, so the test
        // polls for it.
        server.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(PreferenceSettings.getInstance().getServerUrl() + "audio/live.mp3",
                shadowOf(app).getNextStartedService().getStringExtra(PlaybackService.STREAM_URL_KEY));
        assertFalse(PreferenceSettings.getInstance().isAlarmExists());
        screen.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aRepeatingAlarmIsBackAfterABootOnItsNextDay() {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(daysAhead(2));
        // Repeats only on the weekday two days ahead, e.g. Wednesday when today is Monday, so
        // tomorrow is skipped.
        PreferenceSettings.getInstance().setAlarm(7, 30, Arrays.asList(day.get(Calendar.DAY_OF_WEEK)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(day.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    /**
     * Today's date in the zone set by setUp, moved by the given days (across month ends too), at
     * 07:30:00.000, as epoch milliseconds.
     */
    private static long daysAhead(int days) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, days);
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.set(Calendar.MINUTE, 30);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
