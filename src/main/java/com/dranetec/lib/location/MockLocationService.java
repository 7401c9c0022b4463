/*
 * Replays a queue of recorded GPX points, stored in user preferences, as if they were live
 * locations. startUpdates reports a DRIVE activity at confidence 100 and then calls
 * scheduleNextTimer, which looks at the head point. If that point's date is in the future, it
 * posts a Handler callback for that delay. Otherwise handleNextLocation removes the point,
 * delivers it to the listener with the point's own formatted time, saves the shorter queue and
 * schedules again. When the last point is used, it records a STOP activity and a current stop at
 * that point; stopUpdates clears every pending callback.
 */
package com.dranetec.lib.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTecUtils;
import com.dranetec.lib.activity.MockActivityDetector;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.consumer.models.GPXLog;
import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.internal.transmitter.models.DraneTecStop;
import com.dranetec.lib.internal.transmitter.models.MockLocations;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.listeners.LocationUpdateListener;
import com.dranetec.lib.models.DraneTecLocation;

import java.util.Date;

/**
 * The <code>MockLocationService</code> is for mocking locations.
 *
 */
public class MockLocationService extends BaseLocationService {

    private static final String TAG = MockLocationService.class.getSimpleName();

    private MockActivityDetector mockActivityDetector;

    public MockLocationService(Context context, UserPreferences userPreferences, GoogleApiClient apiClient, MockActivityDetector mockActivityDetector, LocationUpdateListener locationUpdateListener, SDKControls sdkControls) {

        super(context, userPreferences, apiClient, locationUpdateListener, sdkControls);

        this.mockActivityDetector = mockActivityDetector;
    }

    public void startUpdates() {

        mockActivityDetector.startDetectedActivity(null, new UserActivity(UserActivity.ActivityType.DRIVE, 100), null);

        // To schedule next timer.
        scheduleNextTimer();
    }

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * this service. The runnable therefore runs on that thread, and construction must happen on a
     * thread that has a Looper.
     */
    private Handler handler = new Handler();

    /**
     * The runnable only reschedules. When it fires, the head point's date has normally passed, so
     * scheduleNextTimer takes the immediate branch and delivers it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // To schedule next timer.
            scheduleNextTimer();
        }
    };

    private void scheduleNextTimer() {

        MockLocations mockLocations = userPreferences.getMockLocations();

        // A missing or empty queue ends the replay loop, with nothing posted and nothing
        // delivered.
        if(mockLocations != null && mockLocations.coordinates != null && mockLocations.coordinates.size() > 0) {

            Date timeForNextLocation = mockLocations.coordinates.get(0).getDate();

            // For example, a head point dated 5000 ms from now posts the runnable with a 5000 ms
            // delay. A point dated now or in the past gives a value of 0 or less and is delivered
            // at once.
            long timeIntervalInMillis = timeForNextLocation.getTime() - new Date().getTime();

            // The immediate branch calls handleNextLocation directly, and that calls
            // scheduleNextTimer again. Consecutive past-dated points are therefore delivered in
            // one recursive burst.
            if(timeIntervalInMillis > 0) {

                // To replay mock locations.
                /*
                 * run after `timeForNextLocation`.
                 */
                handler.postDelayed(runnable, timeIntervalInMillis);
            } else {

                // Send location back to client.
                handleNextLocation();
            }
        }
    }

    /*
     * Send location back to client.
     */
    private void handleNextLocation() {

        // The queue is re-read from preferences, and the removal is saved by setMockLocations
        // before scheduling again. The next scheduleNextTimer reads the stored list, so saving
        // first keeps the same point from being replayed, and a restart resumes at the first
        // unreplayed point.
        MockLocations mockLocations = userPreferences.getMockLocations();

        if(mockLocations != null && mockLocations.coordinates != null && mockLocations.coordinates.size() > 0) {

            /*
             * This will return first mock location.
             * And also remove it from list.
             */
            GPXLog firstMockLocation = mockLocations.coordinates.remove(0);

            Location location = firstMockLocation.getLocation("Simulate");

            // The time passed is the recorded point's date, not the current time as in
            // LocationService.
            onLocationChanged(location, DateTimeUtility.getFormattedTime(firstMockLocation.getDate()));

            if(mockLocations.coordinates.size() == 0) {
                // Last mock location replayed: record a stop at it.
                userPreferences.addActivityToHistory(new UserActivity(UserActivity.ActivityType.STOP, 100));

                DraneTecStop currentStop = new DraneTecStop(new DraneTecLocation(firstMockLocation.getLocation("Simulate"))).updateStartTimeoutExpired();
                userPreferences.setCurrentStop(currentStop);
            }

            /*
             * Storing mock locations back to user preferences.
             * Resultset of above line after removing location from it.
             */
            userPreferences.setMockLocations(mockLocations);

            // To schedule next timer.
            scheduleNextTimer();
        }

    }

    private void onLocationChanged(Location location, String time) {

        // The same filters as LocationService apply here. A point with latitude or longitude of 0,
        // or one flagged as mock while mocks are disallowed, is dropped, but it has already been
        // removed from the queue.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {

            if(!userPreferences.areMockLocationsAllowed()) {

                if(DraneTecUtils.isMockLocation(location)) {

                    Log.e(TAG, "Mock Location Removed: "+location);
                    HyperLog.e(TAG, "Mock Location Removed: "+location);
                    return;
                }
            }

            HyperLog.i(TAG, "Location Changed: "+location.toString());

            locationUpdateListener.onLocationUpdate(location, time);
        } else {

            HyperLog.e(TAG,
                    "Invalid Location received in onLocationChanged: " + (location != null ? location.toString() : "null"));
        }
    }

    /**
     * Stop all the updates initiated for motion.
     */
    public void stopUpdates() {

        // To cancel all the message from the message queue
        handler.removeCallbacksAndMessages(null);
    }
}
