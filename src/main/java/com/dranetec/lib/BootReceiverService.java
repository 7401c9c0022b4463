/*
 * Runs once per boot start. Getting the instance may build the SDK, which starts the kept session
 * itself, and initTrackingSession is then called again. A stored current segment that is unknown
 * with reason DEVICE_OFF is ended through CoreManager and cleared. The service stops itself after
 * this one start and asks not to be recreated.
 */
package com.dranetec.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.models.ActivitySegment;
import com.dranetec.lib.models.UnknownActivityReason;

/**
 * Started after the device boots: closes the device-off gap the shutdown opened and resumes the
 * tracking session that was on.
 */
public class BootReceiverService extends Service {

    private static final String TAG = BootReceiverService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DraneTecImpl draneTecImpl = DraneTecImpl.getInstance(this);
        CoreManager coreManager = draneTecImpl.coreManager;

        coreManager.initTrackingSession();

        ActivitySegment activitySegment = draneTecImpl.userPreferences.getCurrentActivitySegment();
        if (activitySegment != null && activitySegment.isUnknown()
                && UnknownActivityReason.DEVICE_OFF.equals(activitySegment.getUnknownReason())) {
            HyperLog.i(TAG, "Device powered on: device off segment ended");
            coreManager.endDeviceOffActivitySegment(activitySegment);
            // Cleared only after it was ended, so a later start finds no device-off segment to end
            // again.
            draneTecImpl.userPreferences.clearCurrentActivity();
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
