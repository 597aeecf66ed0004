/*
 * Stand-in (stubs/) of firebase-jobdispatcher's JobService (no longer served): an Android
 * JobService, so JobScheduler runs it directly; it hands each job on to onStartJob/onStopJob with
 * the job's tag. Declare the subclass in the manifest with
 * android:permission="android.permission.BIND_JOB_SERVICE".
 */
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(parametersOf(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(parametersOf(params));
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
