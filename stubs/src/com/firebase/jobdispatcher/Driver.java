/*
 * Stand-in (stubs/) of firebase-jobdispatcher's Driver (no longer served): what schedules and
 * cancels jobs for FirebaseJobDispatcher. Results: 0 = done, anything else = failed.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    int schedule(Job job);

    int cancel(String tag);

    int cancelAll();
}
