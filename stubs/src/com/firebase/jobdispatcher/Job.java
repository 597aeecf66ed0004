/*
 * Stand-in (stubs/) of firebase-jobdispatcher's Job (no longer served): a job to schedule, made
 * with FirebaseJobDispatcher.newJobBuilder().
 */
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {

    Class<? extends JobService> service;
    String tag;
    boolean replaceCurrent;
    boolean recurring;
    int lifetime = Lifetime.UNTIL_NEXT_BOOT;
    JobTrigger.ExecutionWindowTrigger trigger;
    int constraints;

    private Job() {
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private final Job job = new Job();

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            job.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            job.recurring = recurring;
            return this;
        }

        public Builder setTag(String tag) {
            job.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            job.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            job.trigger = (JobTrigger.ExecutionWindowTrigger) trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            job.constraints = 0;
            for (int constraint : constraints) {
                job.constraints |= constraint;
            }
            return this;
        }

        /**
         * Returns the builder's single Job with no checks, so setter calls after build() still
         * change it. The library's build() validates the job and returns a new Job.
         */
        public Job build() {
            return job;
        }
    }
}
