package com.dranetec.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dranetec.lib.activity.ActivityDetector;
import com.dranetec.lib.activity.ActivityRecognitionServiceUtil;
import com.dranetec.lib.activity.Markov;

/**
 * Receives the activity recognition results (the PendingIntent LocationService registers) and
 * hands each to ActivityRecognitionServiceUtil, which smooths it with Markov and passes it to the
 * tracking session's ActivityDetector. A mock session's detector takes no real results.
 */
public class ActivityRecognitionService extends Service {

    /**
     * The smoothing carries over from one result to the next.
     */
    private static final Markov markov = new Markov();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DraneTecImpl draneTecImpl = DraneTecImpl.getInstance(this);
        CoreManager coreManager = draneTecImpl.coreManager;
        if (coreManager.activityDetector instanceof ActivityDetector) {
            ActivityRecognitionServiceUtil.handleActivityRecognitionResult(intent, draneTecImpl.userPreferences,
                    coreManager, markov, (ActivityDetector) coreManager.activityDetector);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
