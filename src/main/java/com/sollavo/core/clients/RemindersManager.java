package com.sollavo.core.clients;

import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmManagerWrapper;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The shows the user asked to be reminded of: kept across starts, each with an alarm at the
 * show's coming start (AlarmManagerWrapper, which AlarmReceiver turns into the notification).
 * The schedule of the station's shows is loaded through the data store.
 */
public class RemindersManager implements DataStore.ModelsListener {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    /**
     * This matches the name SollavoDataStore builds for getShows(..., null): SHOWS_NOTIFICATION +
     * null concatenates to "SHOWS_NOTIFICATIONnull". If loadSchedule passes another source, this
     * name must change with it.
     */
    private static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATIONnull";
    private static final String PREFERENCES = "reminders";
    private static final String REMINDERS_KEY = "reminders";

    private static RemindersManager instance;

    private Listener listener;

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager();
        }
        return instance;
    }

    /**
     * null clears the listener.
     */
    public void setOnScheduleReadyListener(RemindersManager.Listener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the station's shows; the listener hears when they arrive or fail.
     */
    public void loadSchedule() {
        // The listener stays registered after the answer, until unregisterScheduleListener. Later
        // shows answers under this name also reach the listener, including fetches made by others.
        SollavoDataStore.getInstance().registerListener(this, SHOWS_NOTIFICATION);
        SollavoDataStore.getInstance().getShows(true, null);
    }

    public void unregisterScheduleListener() {
        SollavoDataStore.getInstance().unregisterListener(this, SHOWS_NOTIFICATION);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Any shows answer under this name counts as the schedule being loaded, whoever asked for
        // it.
        if (SHOWS_NOTIFICATION.equals(notificationName) && listener != null) {
            listener.onScheduleLoaded();
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        if (SHOWS_NOTIFICATION.equals(notificationName) && listener != null) {
            listener.onScheduleLoadFailed();
        }
    }

    public synchronized boolean hasReminder(ShowModel show) {
        // The saved reminders are read from preferences on each call.
        return show != null && indexOf(show) >= 0;
    }

    /**
     * Every saved reminder, never null.
     */
    public synchronized ArrayList<ShowReminderModel> getReminders() {
        ArrayList<ShowReminderModel> reminders = new ArrayList<ShowReminderModel>();
        JSONArray saved = readSaved();
        for (int i = 0; i < saved.length(); i++) {
            try {
                reminders.add(new ShowReminderModel(saved.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.logW("RemindersManager: bad saved reminder", e);
            }
        }
        return reminders;
    }

    /**
     * Arms an alarm at each coming start of the show: its own, those of its entries in the
     * station's schedule as the data store keeps it, and those of its alarms still to come. Saves
     * the reminder, and arms the periodic check (ReminderService) when none was ever planned.
     *
     * @param replaceSaved unused: a saved reminder of the show is always replaced
     * @return false when the show has no coming start
     */
    public synchronized boolean scheduleReminder(ShowModel show, boolean replaceSaved) {
        if (show == null) {
            return false;
        }
        String identifier = identifier(show);
        AlarmManagerWrapper alarms = new AlarmManagerWrapper();
        List<ShowModel> entries = new ArrayList<ShowModel>();
        entries.add(show);
        // With forceReload false this returns only the schedule already kept, or null while none
        // has come; it does not wait for a fetch.
        ShowsModel schedule = SollavoDataStore.getInstance().getShows(false, null);
        if (schedule != null && schedule.getAllShows() != null) {
            entries.addAll(schedule.getAllShows());
        }
        // the coming starts, once each
        TreeMap<Long, Calendar> coming = new TreeMap<Long, Calendar>();
        for (ShowModel entry : entries) {
            Calendar start = entry.getStartTime();
            // Only the entries of this same show whose start is still in the future are kept.
            if (identifier(entry).equals(identifier) && start != null && start.after(Calendar.getInstance())) {
                coming.put(start.getTimeInMillis(), start);
            }
        }
        // Dates are parsed as ISO 8601. A date that cannot be parsed is logged and skipped. The
        // TreeMap is keyed by milliseconds, so a start found both in the schedule and among the
        // alarms gives one alarm.
        ArrayList<String> dates = alarms.getAlarmDates(identifier, true);
        for (int i = 0; dates != null && i < dates.size(); i++) {
            try {
                Calendar start = DateHelper.iso8601.getCalendar(dates.get(i));
                coming.put(start.getTimeInMillis(), start);
            } catch (ParseException e) {
                Logger.logW("RemindersManager: bad alarm date", e);
            }
        }
        // With nothing coming, the method returns before changing any alarm or saved reminder, so
        // the existing ones stay.
        if (coming.isEmpty()) {
            return false;
        }
        // All alarms of the show are cancelled before rearming, so exactly one alarm remains per
        // coming start.
        alarms.removeAlarms(identifier);
        for (Calendar start : coming.values()) {
            alarms.scheduleAlarm(identifier, start, show.getName(), show.getSummary());
        }
        // Any saved entry of the show is dropped and the show is appended at the end, so a show is
        // saved once.
        JSONArray saved = readSaved();
        int index = indexOf(show);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            if (i != index) {
                updated.put(saved.opt(i));
            }
        }
        updated.put(show.getJSONObject());
        write(updated);
        // A stored time of 0 means the periodic check was never planned. The first check is set 24
        // hours ahead: now plus 86,400,000 ms.
        if (PreferenceSettings.getInstance().getSchedulerTime() == 0) {
            PreferenceSettings.getInstance().setSchedulerTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24));
            RemindersListener.getInstance(SollavoApplication.getAppContext()).scheduleListenerByHours();
        }
        return true;
    }

    /**
     * Cancels the show's alarms and forgets its reminder.
     */
    public synchronized void removeReminders(ShowModel show) {
        // The alarms are cancelled even when no reminder of the show is saved.
        new AlarmManagerWrapper().removeAlarms(identifier(show));
        JSONArray saved = readSaved();
        JSONArray updated = new JSONArray();
        int index = indexOf(show);
        for (int i = 0; i < saved.length(); i++) {
            if (i != index) {
                updated.put(saved.opt(i));
            }
        }
        write(updated);
    }

    /**
     * Returns an index into getReminders(), or -1 when the show has none. Every caller already
     * holds this object's lock.
     */
    private int indexOf(ShowModel show) {
        ArrayList<ShowReminderModel> reminders = getReminders();
        for (int i = 0; i < reminders.size(); i++) {
            if (identifier(reminders.get(i)).equals(identifier(show))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The show's identity (its id, through Model.hashCode) as the alarms' identifier.
     */
    private static String identifier(ShowModel show) {
        // Alarms, saved reminders and schedule entries are matched only through this string, so
        // they must all hash the same show alike.
        return "show-" + show.hashCode();
    }

    /**
     * A missing key reads as an empty list. Stored text that cannot be parsed also reads as empty,
     * and the next write replaces it.
     */
    private JSONArray readSaved() {
        try {
            return new JSONArray(getPreferences().getString(REMINDERS_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void write(JSONArray reminders) {
        // apply() writes to disk later, but the in-memory preferences change at once, so the next
        // readSaved sees the new list.
        getPreferences().edit().putString(REMINDERS_KEY, reminders.toString()).apply();
    }

    private static SharedPreferences getPreferences() {
        return PreferencesHelper.getPreferences(PREFERENCES);
    }
}
