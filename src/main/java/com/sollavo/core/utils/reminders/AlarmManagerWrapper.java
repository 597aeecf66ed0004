/*
 * Schedules one-shot wake-up alarms per identifier and records each scheduled time in a
 * SharedPreferences string list, so the alarms can be cancelled later. `scheduleAlarm` builds the
 * PendingIntent and then persists the time. `removeAlarms` first rebuilds each stored
 * PendingIntent with FLAG_NO_CREATE to cancel it, then deletes the list. Cancelling must run
 * before the key is removed, because the stored dates are needed to rebuild the intents.
 */
package com.sollavo.core.utils.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmManagerWrapper {

    /**
     * The per-identifier key is the identifier plus this suffix, e.g. "show42" becomes
     * "show42-dates".
     */
    private static final String DATES_KEY_SUFFIX = "-dates";

    private static final String SERIALIZATION_PREFIX = "alarm_manager_wrapper_";

    /**
     * Fetched once per wrapper instance from the application context when the wrapper is
     * constructed.
     */
    AlarmManager _alarmManager = (AlarmManager)SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

    public void scheduleAlarm(String identifier, Calendar calendar, String title, String message){
        PendingIntent pendingIntent = getPendingIntent(identifier, DateHelper.iso8601.fromCalendar(calendar),
                false, title, message);
        // From KitKat on, `set` may be deferred or batched by the system, so `setExact` is used
        // for an exact trigger time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            _alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

        // The time is saved as the same ISO-8601 string that went into the request code, so
        // cancellation can rebuild an identical PendingIntent.
        persistAlarm(identifier, calendar);
    }

    private void persistAlarm(String identifier, Calendar calendar){
        SharedPreferences preferences = getPreferences();
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        ArrayList<String> dateStrings = null;
        // The stored list is copied into a new list before appending. Scheduling the same time
        // twice stores it twice.
        ArrayList<String> dateStringsOriginal = PreferencesHelper.getStringArrayPref(preferences,
             modelDatesKey);
        if(dateStringsOriginal != null){
            dateStrings = new ArrayList<String>(dateStringsOriginal);
        } else {
            dateStrings = new ArrayList<String>();
        }
        dateStrings.add(DateHelper.iso8601.fromCalendar(calendar));
        PreferencesHelper.setStringArrayPref(preferences, modelDatesKey, dateStrings);
    }

    /**
     * With cleanup, past or unparsable dates are dropped. The list is rewritten only if its size
     * changed, and if nothing is left the key is removed and null is returned. Example: stored
     * [yesterday, tomorrow] returns and saves [tomorrow].
     */
    public ArrayList<String> getAlarmDates(String identifier, boolean cleanup){
        SharedPreferences preferences = getPreferences();
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        ArrayList<String> dates =  PreferencesHelper.getStringArrayPref(preferences,
                modelDatesKey);
        if(dates != null && cleanup){
            Calendar now = GregorianCalendar.getInstance();
            ArrayList<String> newDates = new ArrayList<String> ();
            for(String dateString : dates){
                try {
                    Calendar calendar = DateHelper.iso8601.getCalendar(dateString);
                    if(calendar.after(now)){
                        newDates.add(dateString);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(newDates.size() != dates.size()){
                if(newDates.size() == 0){
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.remove(modelDatesKey);
                    preferencesEditor.commit();
                    dates = null;
                } else {
                    PreferencesHelper.setStringArrayPref(preferences, modelDatesKey, newDates);
                    dates = newDates;
                }
            }
        }
        return dates;
    }

    public void removeAlarms(String identifier){
        cancelPendingIntents( identifier);

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        preferencesEditor.remove(modelDatesKey);
        preferencesEditor.commit();
    }

    private void cancelPendingIntents(String identifier){
        // No cleanup here, so past dates are still tried and any PendingIntent left for them is
        // cancelled.
        ArrayList<String> dates = getAlarmDates(identifier, false);
        PendingIntent pendingIntent;
        if(dates != null){
            for(String dateString :  dates){
                // FLAG_NO_CREATE makes this return null instead of creating an intent when no
                // matching PendingIntent exists, for example after a one-shot alarm has fired.
                pendingIntent = getPendingIntent(identifier, dateString,
                                true, null, null);
                if(pendingIntent != null){
                    // Both the scheduled alarm and the PendingIntent itself are cancelled.
                    _alarmManager.cancel(pendingIntent);
                    pendingIntent.cancel();
                }
            }
        }
    }

    private SharedPreferences getPreferences(){
        return PreferencesHelper.getPreferences(SERIALIZATION_PREFIX + "alarms");
    }

    private PendingIntent getPendingIntent(String identifier, String timeString,
                boolean noCreate, String title, String message){
        Context context = SollavoApplication.getAppContext();
        // The identifier is passed as the JSON extra, so `AlarmIntent.filterEquals` matches on
        // identifier and time.
        AlarmIntent alarmIntent = new AlarmIntent(context,
                identifier, timeString);
        if (title != null) {
            alarmIntent.putExtra(AlarmIntent.TITLE_KEY, title);
        }

        if (message != null) {
            alarmIntent.putExtra(AlarmIntent.MESSAGE_KEY, message);
        }

        alarmIntent.putExtra(AlarmIntent.IDENTIFIER_KEY, identifier);
        alarmIntent.putExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, true);
        // The same identifier and time string always hash to the same request code, which is how
        // cancellation finds the intent created at scheduling time.
        int requestCode = (identifier+"^"+timeString).hashCode();
        return PendingIntent.getBroadcast(context, requestCode,
                alarmIntent, PendingIntent.FLAG_ONE_SHOT | (noCreate ? PendingIntent.FLAG_NO_CREATE : 0));
    }
}
