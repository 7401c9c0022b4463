/*
 * Checks that tracking stores location fixes as events and that the post-data job delivers them to
 * the local API. It also covers two more cases: when one batch of a flush cannot become a JSON
 * array, the other batches still post and the failed one goes out on the next flush; and an action
 * broadcast is handled once while tracking but not after stopping. Events are written to the SDK's
 * database by the data manager and removed once posted, so storedEventTypes holds what has not yet
 * reached the API.
 */
package com.dranetec.lib;

import android.location.Location;

import com.dranetec.lib.data.SDKDataManager;
import com.dranetec.lib.internal.common.util.MockableUtils;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.internal.transmitter.utils.BroadcastManagerImpl;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.User;
import com.google.gson.JsonArray;

import org.json.JSONArray;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Tracking records fixes as events, the post-data job delivers them, stopping ends it. */
public class TrackingTest extends SdkTestBase {

    @Test
    public void trackedFixesReachTheApiAndStopTrackingSendsTrackingEnded() {
        User user = initializeWithUser("+919800000002");
        startTrackingWithService();
        assertTrue(DraneTec.isTracking());
        // tracking.started and the session's first segment are posted at once, health waits.
        waitUntil(() -> api.eventCount() >= 2);

        feedLocation(28.6139, 77.2090);
        // Advances the idled clock six seconds between the two fixes before feeding the second
        // one.
        idleFor(Duration.ofSeconds(6));
        feedLocation(28.6145, 77.2100);
        assertTrue(storedEventTypes().contains("location.changed"));
        // Events already posted plus events still stored is the least the API must hold once the
        // stored ones are delivered.
        int expected = api.eventCount() + storedEventTypes().size();

        // Idling one default active batch duration brings the post-data job due.
        idleFor(Duration.ofSeconds(SDKControls.ACTIVE_DEFAULT_BATCH_DURATION));
        awaitEventsPosted();
        assertTrue(api.eventCount() >= expected);
        JsonArray lastLocation = api.user(user.getId()).getAsJsonObject("last_location")
                .getAsJsonObject("geojson").getAsJsonArray("coordinates");
        // GeoJSON puts longitude first, so index 0 is 77.2100 and index 1 is 28.6145, both from
        // the second fix.
        assertEquals(77.2100, lastLocation.get(0).getAsDouble(), 1e-6);
        assertEquals(28.6145, lastLocation.get(1).getAsDouble(), 1e-6);

        DraneTec.stopTracking();
        assertFalse(DraneTec.isTracking());
        // stopTracking stores tracking.ended locally before it is posted, so it is found in the
        // table first and only then awaited on the API.
        assertTrue(storedEventTypes().contains("tracking.ended"));
        awaitEventsPosted();
    }

    @Test
    public void aBatchWhoseJsonCannotBeBuiltLeavesTheOtherBatchesOfTheFlushPosted() {
        initializeWithUser("+919800000012");
        SDKDataManager dataManager = DraneTecImpl.getInstance().coreManager.dataManager;
        // The 60 fixes go straight to the data manager, without the tracking service, so each
        // becomes one stored event.
        for (int i = 0; i < 60; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(28.6139 + i * 1e-4);
            fix.setLongitude(77.2090);
            fix.setTime(System.currentTimeMillis());
            dataManager.onLocationChangedEvent(new DraneTecLocation(fix));
        }
        // The first batch's JSON array cannot be built.
        Utils.inject(new MockableUtils() {
            // Only the first call returns null; every later call builds the array normally.
            boolean failed;

            @Override
            public JSONArray getJSONArray(List<?> data) {
                boolean fail = !failed;
                failed = true;
                return fail ? null : super.getJSONArray(data);
            }
        });
        Answer flushed = new Answer();
        try {
            dataManager.flushEvents(flushed);
            await(flushed);
        } finally {
            // Clearing the injected utilities in finally keeps the failing override from reaching
            // later tests even if the flush throws.
            Utils.inject(null);
        }
        assertNotNull(flushed.error);
        // Of the 60 stored events, 10 posted, so the batch that failed held the other 50, and they
        // remained stored.
        assertEquals(10, api.eventCount());

        // The next flush posts the failed batch.
        Answer again = new Answer();
        dataManager.flushEvents(again);
        assertNotNull(await(again).success);
        // The second flush brings the total to 60, so nothing was lost or posted twice.
        assertEquals(60, api.eventCount());
    }

    @Test
    public void anActionBroadcastIsHandledOnceWhileTrackingAndNotAfterItStops() {
        initializeWithUser("+919800000013");
        startTrackingWithService();
        // A second start while already tracking must not make the broadcast be handled twice; the
        // count below stays 1.
        DraneTec.startTracking();
        new BroadcastManagerImpl(app).userActionAssignedBroadcast(DraneTec.getUserId(), "action-13", "trip-13");
        idle();
        assertEquals(1, logged("Action Assigned broadcast received"));

        DraneTec.stopTracking();
        new BroadcastManagerImpl(app).userActionAssignedBroadcast(DraneTec.getUserId(), "action-14", "trip-14");
        idle();
        // The count is still 1 after stopping, so the broadcast sent after stop was not handled.
        assertEquals(1, logged("Action Assigned broadcast received"));
    }
}
