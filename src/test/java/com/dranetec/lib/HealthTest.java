package com.dranetec.lib;

import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S7: location turned off is recorded as health, and turned on again restarts tracking. */
public class HealthTest extends SdkTestBase {

    @Test
    public void locationTurnedOffAndOnAgainRestartsTracking() {
        initializeWithUser("+919800000007");
        startTrackingWithService();

        setLocationEnabled(false);
        assertTrue(storedEventTypes().contains("health.location.changed"));
        assertFalse(wasStarted(DraneTecService.class));

        setLocationEnabled(true);
        assertTrue(wasStarted(DraneTecService.class));
        assertTrue(DraneTec.isTracking());
    }

    /** The setting changes and the platform's PROVIDERS_CHANGED reaches the SDK's receiver. */
    private void setLocationEnabled(boolean enabled) {
        wasStarted(DraneTecService.class);
        shadowOf(locationManager).setLocationEnabled(enabled);
        new DraneTecAlarmReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }
}
