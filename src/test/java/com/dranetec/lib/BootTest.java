/*
 * Sends shutdown, boot and restart-alarm intents straight to DraneTecAlarmReceiver. It then checks
 * the current activity segment, the stored events and which services were asked to start.
 */
package com.dranetec.lib;

import android.content.Intent;

import com.dranetec.lib.internal.common.util.UserPreferencesImpl;
import com.dranetec.lib.models.UnknownActivityReason;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A shutdown opens a device-off gap; boot closes it and resumes tracking; the watchdog restarts. */
public class BootTest extends SdkTestBase {

    @Test
    public void bootResumesTrackingAndTheWatchdogRestartsTheService() {
        initializeWithUser("+919800000011");
        startTrackingWithService();
        UserPreferencesImpl preferences = UserPreferencesImpl.getInstance(app);

        // The receiver is called directly with the platform's shutdown action.
        new DraneTecAlarmReceiver().onReceive(app, new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertEquals(UnknownActivityReason.DEVICE_OFF, preferences.getCurrentActivitySegment().getUnknownReason());

        // The process starts again after boot, without the service.
        DraneTecService.draneTecService = null;
        // Drains the queue of started services, so the check after boot sees only starts caused by
        // the boot.
        wasStarted(DraneTecService.class);
        new DraneTecAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedService(BootReceiverService.class);
        assertTrue(wasStarted(DraneTecService.class));
        assertNull(preferences.getCurrentActivitySegment());
        // The device-off segment was closed, so its ended event waits to be posted.
        assertTrue(storedEventTypes().contains("activity.ended"));

        // Clearing the reference again means only the alarm below can cause the next service
        // start.
        DraneTecService.draneTecService = null;
        new DraneTecAlarmReceiver().onReceive(app, new Intent("com.dranetec:StartServiceAlarm"));
        assertTrue(wasStarted(DraneTecService.class));
    }
}
