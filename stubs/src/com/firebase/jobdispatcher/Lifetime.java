/*
 * Stand-in (stubs/) of firebase-jobdispatcher's Lifetime (no longer served): how long a scheduled
 * job lives.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {

    /** The job is forgotten on reboot (a JobScheduler job that is not persisted). */
    public static final int UNTIL_NEXT_BOOT = 1;

    private Lifetime() {
    }
}
