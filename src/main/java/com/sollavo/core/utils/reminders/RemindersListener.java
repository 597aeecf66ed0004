package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

/**
 * Singleton that schedules ReminderService through the job dispatcher under one tag.
 */
public class RemindersListener {

    public static final String TAG = "REMINDER_LISTENER";

    private FirebaseJobDispatcher dispatcher;
    private static RemindersListener instance = null;

    private RemindersListener(Context context){
        //init FirebaseJobDispatcher with GooglePlayDriver
        //and init dispatcher. We will use this dispatcher for setup background job execution
        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        //By default every job will run new clear instance of ReminderService and
        //request shows model and check all reminders.
    }

    public static RemindersListener getInstance(Context context) {
        if (instance == null) {
            instance = new RemindersListener(context);
        }

        return instance;
    }

    public void scheduleListenerByHours() {
        scheduleListenerByHours(24);
    }

    public void scheduleListenerByHours(int hours) {
        // The hour count is cast to int seconds, so very large inputs overflow.
        int seconds = (int)TimeUnit.HOURS.toSeconds(hours);
        Log.d(RemindersListener.TAG, "Setup new check after " + String.valueOf(hours) + " hours from now");
        scheduleListener(seconds);
    }

    public void scheduleListenerByMinutes(int minutes) {
        int seconds = (int)TimeUnit.MINUTES.toSeconds(minutes);
        Log.d(RemindersListener.TAG, "Setup new check after " + String.valueOf(minutes) + " minutes from now");
        scheduleListener(seconds);
    }

    public void scheduleListenerByMills(long millis) {
        // Milliseconds are truncated to whole seconds, so 1999 becomes 1.
        int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(millis);
        Log.d(RemindersListener.TAG, "Setup new check after " + String.valueOf(millis) + " milliseconds from now");
        scheduleListener(seconds);
    }

    public void scheduleListenerBySeconds(int seconds) {
        Log.d(RemindersListener.TAG, "Setup new check after " + String.valueOf(seconds) + " seconds from now");
        scheduleListener(seconds);
    }

    /**
     * The value is clamped to at least 1 so the window start fromSeconds - 1 is never negative.
     */
    private void scheduleListener(int fromSeconds) {
        if(fromSeconds <= 1) {
            fromSeconds = 1;
        }
        // Reusing the same tag with replace-current means only one pending check exists at a time.
        Job reminderJob = dispatcher.newJobBuilder()
                .setService(ReminderService.class) // the JobService that will be called
                .setReplaceCurrent(true) // update data if request exists
                .setRecurring(false) // run once
                .setTag(RemindersListener.TAG) // uniquely identifies the job
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                // run within the last second before fromSeconds from now
                .setTrigger(Trigger.executionWindow(fromSeconds - 1, fromSeconds))
                // the check fetches the shows, so it needs a network, of any kind
                .setConstraints(
                        Constraint.ON_ANY_NETWORK
                )
                .build();

        dispatcher.mustSchedule(reminderJob);
        Log.d(RemindersListener.TAG, "New Job has been successfully scheduled");
    }



    public void cancelAll() {
        if(dispatcher != null) {
            dispatcher.cancelAll();
        }
    }

    public void cancelWithTag(String tag) {
        if(dispatcher != null) {
            Log.d(RemindersListener.TAG, "cancel job with Tag " + tag);
            dispatcher.cancel(tag);
        }
    }
}
