package com.dranetec.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms CoreManager sets (start-service watchdog, SDK controls TTL, stop back-off)
 * and the device broadcasts tracking follows (boot, shutdown, location provider changes), and hands
 * each to CoreManager.
 */
public class DraneTecAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        CoreManager coreManager = DraneTecImpl.getInstance(context).coreManager;

        switch (intent.getAction()) {
            case "com.dranetec:StartServiceAlarm":
                // Restarts a stopped service, and arms the watchdog for its next round.
                coreManager.initTrackingSession();
                if (DraneTec.isTracking() || DraneTec.isMockTracking()) {
                    coreManager.setStartServiceAlarm();
                }
                break;
            case "com.dranetec:SDKControlsTTLAlarm":
                coreManager.onBatchDurationTTLExpired();
                break;
            case "com.dranetec:StopSDKControlsAlarm":
                coreManager.SDKControlsChangedAlarmInvoked(intent.getLongExtra("interval_duration", -1));
                break;
            default:
                // Boot, shutdown and location provider changes.
                coreManager.onBroadcastReceived(intent);
                break;
        }
    }
}
