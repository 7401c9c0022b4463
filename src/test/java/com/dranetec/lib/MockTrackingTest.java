/*
 * Starts mock tracking between two points and runs the service the SDK started. It then advances
 * the main looper until the stored mock coordinates are used up. It checks that the last location
 * is the destination and that location events were stored and later posted.
 */
package com.dranetec.lib;

import com.dranetec.lib.internal.common.util.UserPreferencesImpl;
import com.dranetec.lib.internal.transmitter.models.MockLocations;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.models.DraneTecLocation;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Mock tracking replays the route the API simulates. */
public class MockTrackingTest extends SdkTestBase {

    @Test
    public void mockTrackingDrivesTheSimulatedRouteToItsEnd() {
        initializeWithUser("+919800000004");
        Answer answer = new Answer();
        DraneTec.startMockTracking(new LatLng(28.6139, 77.2090), new LatLng(28.6142, 77.2092), answer);
        await(answer);
        assertTrue(((MockLocations) answer.success.getResponseObject()).coordinates.size() > 1);
        assertTrue(DraneTec.isMockTracking());

        runStartedService(DraneTecService.class);
        UserPreferencesImpl preferences = UserPreferencesImpl.getInstance(app);
        assertEquals(UserActivity.ActivityType.DRIVE, preferences.getCurrentActivitySegment().getType());

        // The route's points are timed 5 s apart from the API's clock; the replay follows them.
        long end = System.nanoTime() + 15_000_000_000L;
        // The loop is bounded at 15 s of real time. Each pass moves the looper clock 500 ms ahead
        // and sleeps 100 ms of real time, so other threads can progress.
        while (!preferences.getMockLocations().coordinates.isEmpty() && System.nanoTime() < end) {
            idleFor(Duration.ofMillis(500));
            sleep(100);
        }
        DraneTecLocation last = preferences.getCurrentLocation();
        // The replay's final fix must match the destination within 1e-6 degrees.
        assertEquals(28.6142, last.getGeoJSONLocation().getLatitude(), 1e-6);
        assertEquals(77.2092, last.getGeoJSONLocation().getLongitude(), 1e-6);
        assertTrue(preferences.getMockLocations().coordinates.isEmpty());

        assertTrue(storedEventTypes().contains("location.changed"));

        DraneTec.stopMockTracking();
        assertFalse(DraneTec.isMockTracking());
        awaitEventsPosted();
    }

    /**
     * Turns an interrupt into an unchecked exception, so the polling loop needs no throws clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
