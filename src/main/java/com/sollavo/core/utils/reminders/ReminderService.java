/*
 * Runs as a FirebaseJobDispatcher job that refreshes show reminders. It first checks whether the
 * side menu has a reminders page. If so, it registers as a data-store listener and requests the
 * shows. When the shows arrive, each show that has a reminder is rescheduled on a background
 * thread, the job is finished, and a new check is planned 12 hours ahead. A failed fetch also
 * finishes the job and plans the next check.
 */
package com.sollavo.core.utils.reminders;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.concurrent.TimeUnit;

public class ReminderService extends JobService implements DataStore.ModelsListener {

    /**
     * Kept so the listener callbacks can call `jobFinished` for this run.
     */
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        // Starts true, so the check still runs when features or pages are missing or empty.
        boolean shouldContinue = true;
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if(clientFeaturesModel != null) {
            PagesModel sideMenuModel =  clientFeaturesModel.getPagesModel();
            // Each page that is not REMINDERS sets false, and finding REMINDERS sets true and
            // stops. Pages [HOME, REMINDERS] give true; [HOME, NEWS] give false.
            if (sideMenuModel != null && sideMenuModel.getPages() != null && sideMenuModel.getPages().size() > 0) {
                for(PageModel page : sideMenuModel.getPages()) {
                    if (page.getType() == PageModel.Type.REMINDERS) {
                        shouldContinue = true;
                        break;
                    }
                    shouldContinue = false;
                }
            }
        }

        if(shouldContinue) {
            Log.d(RemindersListener.TAG, "Job has been started. Register listener and call all list of the shows");
            // The listener is registered before the request, so a response that arrives quickly is
            // still delivered. The name must match the one checked in both callbacks.
            SollavoDataStore.getInstance().registerListener(this, "SHOWS_NOTIFICATIONnull");
            SollavoDataStore.getInstance().getShows(true, "null");
        } else {
            Log.d(RemindersListener.TAG, "Job has been started, but Reminder page not found. Skip next reminder checks");
        }
        // While the fetch goes on the job keeps running; jobFinished ends it when the fetch does.
        return shouldContinue;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means the job is not retried if the system stops it early.
        return false;
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // A null model is ignored, so the listener stays registered and the job keeps running.
        if ("SHOWS_NOTIFICATIONnull".equals(notificationName) && model != null) {
            SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATIONnull");
            // Reminder work runs on its own thread, so `jobFinished` below may be called before
            // rescheduling completes.
            checkRemindersAndSetupIfNeeded((ShowsModel)model);
            jobFinished(jobParameters, false);
            // The next check is planned after a fetch, whether it succeeded or failed.
            scheduleNewCheck();
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable throwable) {
        if ("SHOWS_NOTIFICATIONnull".equals(notificationName)) {
            Log.d(RemindersListener.TAG, "ShowsModel fetch failed");
            SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATIONnull");
            jobFinished(jobParameters, false);
            scheduleNewCheck();
        }
    }

    private void scheduleNewCheck() {
        // Stores the time of the next check, now plus 43,200,000 ms, in preferences.
        final long newTime = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12);
        PreferenceSettings.getInstance().setSchedulerTime(newTime);
        RemindersListener remindersListener = RemindersListener.getInstance(this);
        // The pending job with this tag is cancelled before a new one is scheduled.
        remindersListener.cancelWithTag(RemindersListener.TAG);
        Log.d(RemindersListener.TAG, "Scheduled new Job after 12 hours from now");
        remindersListener.scheduleListenerByHours(12);
    }

    private void checkRemindersAndSetupIfNeeded(final ShowsModel showsModel) {
        if(showsModel != null && showsModel.getAllShows() != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Background priority keeps this work from competing with UI threads.
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // When no reminders exist, the per-show loop is skipped.
                    if(RemindersManager.getInstance().getReminders() != null &&
                            !RemindersManager.getInstance().getReminders().isEmpty()) {
                        Log.d(RemindersListener.TAG, "Reminders Exists. Re-check all of them and re-init if needed");
                        for (ShowModel show : showsModel.getAllShows()) {
                            if(RemindersManager.getInstance().hasReminder(show)) {
                                // The old alarms are removed before scheduling again, so each show
                                // ends with only its freshly scheduled reminders.
                                RemindersManager.getInstance().removeReminders(show);
                                RemindersManager.getInstance().scheduleReminder(show, false);
                            }
                        }
                    } else {
                        Log.d(RemindersListener.TAG, "Reminders not found. Skip this step");
                    }
                }
            });
            thread.start();
        }
    }
}
