/*
 * Stand-in (stubs/) of firebase-jobdispatcher's Constraint (no longer served): conditions a job
 * waits for; GooglePlayDriver hands them to JobScheduler. A job must meet all of its constraints.
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;
    public static final int DEVICE_CHARGING = 4;
    public static final int DEVICE_IDLE = 8;

    private Constraint() {
    }
}
