package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.Calendar;
import java.util.List;

/**
 * The wake-up alarm: at the set time (on the set weekdays, when it repeats) AlarmReceiver opens
 * the alarm screen. Its intents carry no IS_REMINDER_ALARM, which tells them from reminders.
 */
public class AlarmWakeUpManager {
    /**
     * Only the key is defined here; arm() never puts it into its intent.
     */
    public static final String IS_REMINDER_ALARM = "com.sollavo.v2.utils.AlarmWakeUpManager.IS_REMINDER_ALARM";

    /**
     * Both setup methods use this code with the same receiver intent, so arming again replaces the
     * pending alarm instead of adding a second one.
     */
    private static final int REQUEST_CODE = 4711;

    private static AlarmWakeUpManager instance;

    public static synchronized AlarmWakeUpManager getInstance() {
        if (instance == null) {
            instance = new AlarmWakeUpManager();
        }
        return instance;
    }

    /**
     * Arms the one-time alarm at the next coming set time.
     */
    public void setupAlarm() {
        // null allows any day: today if the set time is still ahead, otherwise tomorrow.
        Calendar time = nextTime(null);
        if (time != null) {
            arm(time);
        }
    }

    /**
     * Arms the repeating alarm at the set time of the next set weekday.
     */
    public void setupAlarmAfterBoot() {
        // Only the saved weekdays; an empty list behaves like null.
        Calendar time = nextTime(PreferenceSettings.getInstance().getRepeatAlarmDays());
        if (time != null) {
            arm(time);
        }
    }

    /**
     * @param days Calendar.DAY_OF_WEEK values, or null for any day
     * @return null when no wake-up alarm is set
     */
    private Calendar nextTime(List<Integer> days) {
        if (!PreferenceSettings.getInstance().isAlarmExists()) {
            return null;
        }
        int minutes = PreferenceSettings.getInstance().getAlarmMinutes();
        // now stays fixed while time moves forward, so every pass compares against the moment of
        // the call.
        Calendar now = Calendar.getInstance();
        Calendar time = (Calendar) now.clone();
        // Stored as minutes of the day: 450 gives 7:30.
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Today plus seven more days: if today's time has passed and today is the only allowed
        // weekday, the eighth pass lands on the same weekday next week.
        for (int i = 0; i < 8; i++) {
            // The weekday is read after each add, so the check follows the day being tried.
            boolean dayAllowed = days == null || days.isEmpty() || days.contains(time.get(Calendar.DAY_OF_WEEK));
            // Strictly after now: a time equal to now moves on to the next allowed day.
            if (time.after(now) && dayAllowed) {
                return time;
            }
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    private void arm(Calendar time) {
        Context context = SollavoApplication.getAppContext();
        PendingIntent intent = PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exact and waking the device, since it has to ring at the set minute even while the
        // device sleeps.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), intent);
    }
}
