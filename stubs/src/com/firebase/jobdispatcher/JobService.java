/*
 * Stand-in (stubs/) of firebase-jobdispatcher's JobService (no longer served): an Android
 * JobService, so JobScheduler runs it directly; it hands each job on to onStartJob/onStopJob with
 * the job's tag. Declare the subclass in the manifest with
 * android:permission="android.permission.BIND_JOB_SERVICE".
 */
package com.firebase.jobdispatcher;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends android.app.job.JobService {

    /** The jobs onStartJob left running, by tag, until jobFinished or onStopJob. */
    private final Map<String, android.app.job.JobParameters> running = new HashMap<String, android.app.job.JobParameters>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        JobParameters job = parametersOf(params);
        running.put(job.getTag(), params);
        boolean more = onStartJob(job);
        if (!more) {
            running.remove(job.getTag());
        }
        return more;
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        JobParameters job = parametersOf(params);
        running.remove(job.getTag());
        return onStopJob(job);
    }

    /**
     * Tells the scheduler that a job onStartJob left running (by returning true) is done; a job
     * that is not running is ignored.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        android.app.job.JobParameters params = running.remove(job.getTag());
        if (params != null) {
            jobFinished(params, needsReschedule);
        }
    }

    private static JobParameters parametersOf(android.app.job.JobParameters params) {
        final String tag = params.getExtras().getString(GooglePlayDriver.TAG_KEY);
        return new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }
        };
    }
}
