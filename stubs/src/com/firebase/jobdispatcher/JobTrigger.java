/*
 * Stand-in (stubs/) of firebase-jobdispatcher's JobTrigger (no longer served): when a job runs.
 * Made by Trigger.
 */
package com.firebase.jobdispatcher;

public abstract class JobTrigger {

    private JobTrigger() {
    }

    /**
     * Runs the job between windowStart and windowEnd seconds after it is scheduled.
     */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        final int windowStart;
        final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }
    }
}
