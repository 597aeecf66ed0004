/*
 * Stand-in (stubs/) of firebase-jobdispatcher's GooglePlayDriver (no longer served): hands jobs on
 * to Android's JobScheduler. A job's id there is its tag's hash; the tag goes with the job in its
 * extras. The job's service (a JobService) must be declared in the manifest with
 * android:permission="android.permission.BIND_JOB_SERVICE".
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Jobs go to Android's JobScheduler, whereas the library's GooglePlayDriver sends them to Google
 * Play services. Each job's id there is its tag's hashCode, so two tags with equal hash codes
 * share one id; the library keys jobs by the tag itself.
 */
public class GooglePlayDriver implements Driver {

    static final String TAG_KEY = "com.firebase.jobdispatcher.TAG";

    private final Context context;
    private final JobScheduler scheduler;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
        this.scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public int schedule(Job job) {
        int id = job.tag.hashCode();
        if (!job.replaceCurrent) {
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == id) {
                    return 0;
                }
            }
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString(TAG_KEY, job.tag);
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.service))
                .setExtras(extras)
                .setPersisted(job.lifetime != Lifetime.UNTIL_NEXT_BOOT)
                .setRequiresCharging((job.constraints & Constraint.DEVICE_CHARGING) != 0)
                .setRequiresDeviceIdle((job.constraints & Constraint.DEVICE_IDLE) != 0);
        if ((job.constraints & Constraint.ON_UNMETERED_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else if ((job.constraints & Constraint.ON_ANY_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        if (job.recurring) {
            builder.setPeriodic(job.trigger.windowEnd * 1000L);
        } else {
            builder.setMinimumLatency(job.trigger.windowStart * 1000L)
                    .setOverrideDeadline(job.trigger.windowEnd * 1000L);
        }
        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS ? 0 : 1;
    }

    @Override
    public int cancel(String tag) {
        scheduler.cancel(tag.hashCode());
        return 0;
    }

    @Override
    public int cancelAll() {
        scheduler.cancelAll();
        return 0;
    }
}
