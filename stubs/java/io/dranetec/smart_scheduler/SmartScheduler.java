// Stand-in for the maker's smart_scheduler library (io.dranetec.smart_scheduler, not served):
// runs each added periodic job on the main looper, calling its JobScheduledCallback once per
// period until the job is removed.
package io.dranetec.smart_scheduler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

public class SmartScheduler {

    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private static SmartScheduler instance;

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final SparseArray<Runnable> runningJobs = new SparseArray<>();

    private SmartScheduler(Context context) {
        this.context = context;
    }

    public static synchronized SmartScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SmartScheduler(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Schedules the job to run at the end of each of its periods; a job with the same id is
     * replaced. A job that requires charging skips the periods in which the device is known not
     * to be charging. False when the job has no period.
     */
    public synchronized boolean addJob(final Job job) {
        if (job == null || job.getPeriodMillis() <= 0) {
            return false;
        }
        removeJob(job.getJobId());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (SmartScheduler.this) {
                    if (runningJobs.get(job.getJobId()) != this) {
                        return;
                    }
                    handler.postDelayed(this, job.getPeriodMillis());
                }
                if (job.getCallback() != null && (!job.requiresCharging() || !isKnownNotCharging())) {
                    job.getCallback().onJobScheduled(context, job);
                }
            }
        };
        runningJobs.put(job.getJobId(), runnable);
        handler.postDelayed(runnable, job.getPeriodMillis());
        return true;
    }

    public synchronized boolean contains(int jobId) {
        return runningJobs.get(jobId) != null;
    }

    public synchronized boolean removeJob(int jobId) {
        Runnable runnable = runningJobs.get(jobId);
        if (runnable == null) {
            return false;
        }
        handler.removeCallbacks(runnable);
        runningJobs.remove(jobId);
        return true;
    }

    private boolean isKnownNotCharging() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
    }
}
