// Stand-in for the maker's smart_scheduler library (io.dranetec.smart_scheduler, not served): a
// periodic job SmartScheduler runs, built by Job.Builder.
package io.dranetec.smart_scheduler;

public class Job {

    private final int jobId;
    private final SmartScheduler.JobScheduledCallback callback;
    private final long periodMillis;
    private final boolean requiresCharging;

    private Job(Builder builder) {
        this.jobId = builder.jobId;
        this.callback = builder.callback;
        this.periodMillis = builder.periodMillis;
        this.requiresCharging = builder.requiresCharging;
    }

    public int getJobId() {
        return jobId;
    }

    public long getPeriodMillis() {
        return periodMillis;
    }

    SmartScheduler.JobScheduledCallback getCallback() {
        return callback;
    }

    boolean requiresCharging() {
        return requiresCharging;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private long periodMillis;
        private boolean requiresCharging;

        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, String tag) {
            this.jobId = jobId;
            this.callback = callback;
        }

        public Builder setPeriodic(long periodMillis) {
            this.periodMillis = periodMillis;
            return this;
        }

        /**
         * The window at the end of a period in which the job may run; this scheduler runs it at the
         * end of each period.
         */
        public Builder setFlex(long flexMillis) {
            return this;
        }

        /**
         * 0: no network needed; this scheduler runs the job whatever the network.
         */
        public Builder setRequiredNetworkType(int networkType) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
