/*
 * Registers one local receiver for three SDK actions and records each action it gets, in order of
 * arrival. Tracking is then started, given one fix and stopped.
 */
package com.dranetec.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Tracking started, the location and tracking ended reach local broadcast receivers. */
public class BroadcastsTest extends SdkTestBase {

    @Test
    public void trackingSendsItsLocalBroadcasts() {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dranetec:onUserTrackingStartedIntent");
        filter.addAction("com.dranetec.UserCurrentLocationIntent");
        filter.addAction("com.dranetec:onUserTrackingStoppedIntent");
        // Registered before the SDK is initialised, so no broadcast can be sent before anything is
        // listening.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        initializeWithUser("+919800000012");
        startTrackingWithService();
        feedLocation(28.6139, 77.2090);
        DraneTec.stopTracking();
        // Runs the main looper, which delivers any local broadcasts still queued.
        idle();

        // The exact list requires exactly one location broadcast and this order of start, location
        // and stop.
        assertEquals(Arrays.asList("com.dranetec:onUserTrackingStartedIntent", "com.dranetec.UserCurrentLocationIntent",
                "com.dranetec:onUserTrackingStoppedIntent"), received);
    }
}
