/*
 * Stand-in (stubs/) of firebase-jobdispatcher's JobParameters (no longer served): what a running
 * JobService is told of its job.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getTag();
}
