// Stand-in for the maker's smart_scheduler library (io.dranetec.smart_scheduler, not served): a
// periodic job SmartScheduler runs, built by Job.Builder.
package io.dranetec.smart_scheduler;

public class Job {

    private final int jobId;
    private final SmartScheduler.JobScheduledCallback callback;
    private final String tag;
    private final long periodMillis;
    private final boolean requiresCharging;

    private Job(Builder builder) {
        this.jobId = builder.jobId;
        this.callback = builder.callback;
        this.tag = builder.tag;
        this.periodMillis = builder.periodMillis;
        this.requiresCharging = builder.requiresCharging;
    }

    public int getJobId() {
        return jobId;
    }

    public String getTag() {
        return tag;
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
        private final String tag;
        private long periodMillis;
        private long flexMillis;
        private int requiredNetworkType;
        private boolean requiresCharging;

        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, String tag) {
            this.jobId = jobId;
            this.callback = callback;
            this.tag = tag;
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
            this.flexMillis = flexMillis;
            return this;
        }

        /**
         * 0: no network needed.
         */
        public Builder setRequiredNetworkType(int networkType) {
            this.requiredNetworkType = networkType;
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
