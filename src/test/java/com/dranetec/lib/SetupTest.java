/*
 * Checks that set-up keeps the publishable key, that the location checks follow the emulated
 * settings and permissions, and that the permission and location-settings requests use request
 * codes 0 and 1. It also checks that calls made without a key fail with error code 100 and leave
 * tracking off.
 */
package com.dranetec.lib;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;

import com.dranetec.lib.models.UserParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set-up, the permission and location-services checks and requests, and the key check. */
public class SetupTest extends SdkTestBase {

    @Test
    public void initializeKeepsTheKeyAndRequestsUseCodesZeroAndOne() {
        DraneTec.initialize(app, "pk_test_sl_driver");
        assertEquals("pk_test_sl_driver", DraneTec.getPublishableKey(app));

        assertTrue(DraneTec.checkLocationServices(app));
        // Switching the emulated location provider off must flip the check from true to false, so
        // the check reads the live setting each time.
        shadowOf(locationManager).setLocationEnabled(false);
        assertFalse(DraneTec.checkLocationServices(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Denying fine location makes the permission check false before the request, so
        // requestPermissions actually has something to ask for.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(DraneTec.checkLocationPermission(app));
        DraneTec.requestPermissions(activity);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        DraneTec.requestLocationServices(activity);
        // The settings screen is launched for a result, so the request code travels with the
        // started intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
    }

    @Test
    public void callsWithoutAPublishableKeyAreRefused() {
        // A null key is accepted at initialize; the refusal comes later, from each call that needs
        // the key.
        DraneTec.initialize(app, null);

        Answer create = new Answer();
        DraneTec.getOrCreateUser(new UserParams().setLookupId("+919800000009"), create);
        assertEquals(100, create.error.getErrorCode());

        Answer tracking = new Answer();
        DraneTec.startTracking(tracking);
        assertEquals(100, tracking.error.getErrorCode());
        // The refused start must not leave the tracking flag set.
        assertFalse(DraneTec.isTracking());
    }
}
