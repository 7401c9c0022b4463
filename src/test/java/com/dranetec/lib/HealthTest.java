package com.dranetec.lib;

import android.content.Intent;
import android.location.LocationManager;

import com.dranetec.lib.health.DeviceHealth;
import com.dranetec.lib.internal.common.util.UserPreferencesImpl;
import com.dranetec.lib.models.ActivitySegment;
import com.dranetec.lib.models.UnknownActivityReason;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location turned off is recorded as health, and turned on again restarts tracking. */
public class HealthTest extends SdkTestBase {

    @Test
    public void locationTurnedOffAndOnAgainRestartsTracking() {
        initializeWithUser("+919800000007");
        startTrackingWithService();

        setLocationEnabled(false);
        assertTrue(storedEventTypes().contains("health.location.changed"));
        assertFalse(wasStarted(DraneTecService.class));

        // Health checks with location still off: the first opens a location-disabled segment, a
        // later one (only its accuracy changed) keeps it.
        DeviceHealth health = new DeviceHealth();
        health.locationHealth = new DeviceHealth.LocationHealth();
        health.locationHealth.hasLocationPermission = true;
        DraneTecImpl.getInstance().coreManager.onHealthChanged(health);
        ActivitySegment disabled = UserPreferencesImpl.getInstance(app).getCurrentActivitySegment();
        assertEquals(UnknownActivityReason.LOCATION_DISABLED, disabled.getUnknownReason());
        health.locationHealth.locationAccuracy = "high";
        DraneTecImpl.getInstance().coreManager.onHealthChanged(health);
        assertEquals(disabled.getLookupId(), UserPreferencesImpl.getInstance(app).getCurrentActivitySegment().getLookupId());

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
