/*
 * Stand-in (stubs/) of firebase-jobdispatcher's FirebaseJobDispatcher (no longer served): builds
 * jobs and schedules and cancels them through its Driver (GooglePlayDriver: Android's
 * JobScheduler).
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job, or throws when the driver could not.
     */
    public void mustSchedule(Job job) {
        // IllegalStateException here; the library throws ScheduleFailedException.
        if (driver.schedule(job) != 0) {
            throw new IllegalStateException("Could not schedule job " + job.getTag());
        }
    }

    public int cancel(String tag) {
        return driver.cancel(tag);
    }

    public int cancelAll() {
        return driver.cancelAll();
    }
}
