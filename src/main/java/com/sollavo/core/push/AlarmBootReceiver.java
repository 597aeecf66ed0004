/*
 * Restores the app's alarm, saved reminders and reminder checker from stored settings each time
 * this broadcast arrives; no intent action is checked. The alarm uses one of two setup calls,
 * chosen by the stored repeat days. Each reminder is rescheduled, then the checker is queued again
 * from the stored scheduler time.
 */
package com.sollavo.core.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceSettings.getInstance().isAlarmExists()) {
            // Runs only when an alarm is stored. An empty repeat-day list takes the plain setup
            // call, and one or more days take the after-boot variant.
            if(PreferenceSettings.getInstance().getRepeatAlarmDays().size() == 0){
                AlarmWakeUpManager.getInstance().setupAlarm();
            }else{
                AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
            }

        }

        try {
            ArrayList<ShowReminderModel> remindersList = RemindersManager.getInstance().getReminders();
            Log.d("REMINDERS", "Setup reminders, if exists, after system reboot. Reminders count = " + String.valueOf(remindersList.size()));
            for (ShowReminderModel model : remindersList){
                RemindersManager.getInstance().scheduleReminder(model, false);
            }

            // A stored time of zero skips the checker entirely.
            if (PreferenceSettings.getInstance().getSchedulerTime() != 0){
                final RemindersListener listener = RemindersListener.getInstance(context);
                listener.cancelWithTag("REMINDER_LISTENER");
                long nextTrigger = PreferenceSettings.getInstance().getSchedulerTime();
                long currentTime = System.currentTimeMillis();
                // The listener takes a delay, not a clock time, so a trigger stored ten minutes
                // ahead becomes a delay of 600000 ms.
                if (nextTrigger > currentTime){
                    nextTrigger = nextTrigger - currentTime;
                    Log.d("REMINDER_LISTENER", "Re-setup the reminder checker after system rebooting at " + String.valueOf(nextTrigger) + " from now");
                    listener.scheduleListenerByMills(nextTrigger);
                }else{
                    Log.d("REMINDER_LISTENER", "Next scheduled check after system reboot is outdated. Setup new check after 2 minutes after reboot");
                    // A past trigger moves to two minutes from now and is saved, so the stored
                    // time matches the 120000 ms delay queued next.
                    nextTrigger = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
                    PreferenceSettings.getInstance().setSchedulerTime(nextTrigger);
                    listener.scheduleListenerByMills(TimeUnit.MINUTES.toMillis(2));
                }
            }
        } catch (NullPointerException e) {
            // A null in the reminder or settings path ends the work here; the alarm part above has
            // already run.
            e.printStackTrace();
        }
    }

}
