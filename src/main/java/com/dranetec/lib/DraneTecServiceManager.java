/*
 * Provides one-off current-location requests and action expected-place geofences from the platform
 * LocationManager, separate from the tracking service. Each LocationRequest registers its own
 * listener with every enabled provider, adds itself to pendingLocationRequests and posts itself as
 * the timeout on a main-looper handler. Whichever comes first, a fix or the timeout, calls finish,
 * which acts only once because it first removes the request from that list. Geofences are
 * action-id-to-location entries that share one listener; each fix is tested against all of them,
 * hits are removed and reported to CoreManager, and the listener is unregistered when the map
 * empties.
 */
package com.dranetec.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.health.HealthDetector;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.DraneTecError;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.GeoJSONLocation;
import com.dranetec.lib.models.SuccessResponse;

import io.dranetec.smart_scheduler.SmartScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location work outside the tracking service: one-off current-location requests with a timeout,
 * and the geofences around the expected places of assigned actions. Fixes come from the
 * platform's LocationManager, on the main looper.
 */
public class DraneTecServiceManager {

    private static final String TAG = DraneTecServiceManager.class.getSimpleName();

    /**
     * A fix within this many metres of an action's expected place triggers its geofence.
     */
    private static final float EXPECTED_PLACE_GEOFENCE_RADIUS = 100;

    /**
     * Used to look up LocationManager and to check the location permission when a request cannot
     * start.
     */
    private Context context;

    /**
     * Carries the timeouts; each LocationRequest is itself the posted Runnable, so
     * removeCallbacks(this) cancels exactly its own timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Current-location requests still waiting for a fix.
     */
    private final List<LocationRequest> pendingLocationRequests = new ArrayList<>();

    /**
     * Expected-place geofences by action id, and the listener feeding them while any exist.
     */
    private final Map<String, GeoJSONLocation> actionGeofences = new HashMap<>();
    /**
     * Non-null only after at least one provider accepted it. If no provider accepted it, the entry
     * stays in the map and the next add tries to register again.
     */
    private android.location.LocationListener geofenceListener;

    DraneTecServiceManager(Context context, SmartScheduler smartScheduler, UserPreferences userPreferences,
                           HealthDetector healthDetector) {
        // Only the context is kept.
        this.context = context;
    }

    /**
     * Answers the first fix within timeoutSeconds as a DraneTecLocation, else
     * GET_CURRENT_LOCATION_TIMED_OUT.
     */
    void getCurrentLocation(int timeoutSeconds, DraneTecCallback callback) {
        // true selects the DraneTecLocation wrapper in finish.
        new LocationRequest(timeoutSeconds, callback, true).start();
    }

    /**
     * The same, answering the platform Location itself (DraneTec.getCurrentLocation).
     */
    void getCurrentPlatformLocation(int timeoutSeconds, DraneTecCallback callback) {
        // false hands the raw android.location.Location to the callback.
        new LocationRequest(timeoutSeconds, callback, false).start();
    }

    /**
     * Watches the action's expected place; a fix inside it calls
     * CoreManager.onActionExpectedPlaceGeofenceTriggered once.
     */
    void addActionExpectedPlaceGeofence(Action action) {
        // Actions without an id or without expected-place coordinates are ignored, and nothing is
        // registered.
        if (action == null || HTTextUtils.isEmpty(action.getId()) || action.getExpectedPlace() == null
                || action.getExpectedPlace().getLocation() == null) {
            return;
        }
        // Adding the same action id again replaces its location, so each action has at most one
        // geofence.
        actionGeofences.put(action.getId(), action.getExpectedPlace().getLocation());
        if (geofenceListener == null) {
            geofenceListener = new PlatformLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onGeofenceLocation(location);
                }
            };
            // Reset so that a later add retries registration.
            if (!requestLocationUpdates(geofenceListener)) {
                geofenceListener = null;
            }
        }
        HyperLog.i(TAG, "Expected place geofence added for action: " + action.getId());
    }

    /**
     * Removes the geofence of this action; "" or null removes them all.
     */
    void removeActionGeofence(String actionId) {
        if (HTTextUtils.isEmpty(actionId)) {
            actionGeofences.clear();
        } else {
            actionGeofences.remove(actionId);
        }
        // Updates stop only once no geofence is left.
        if (actionGeofences.isEmpty() && geofenceListener != null) {
            getLocationManager().removeUpdates(geofenceListener);
            geofenceListener = null;
        }
    }

    /**
     * Ends every current-location request still waiting; each hears an error.
     */
    void clearPendingCommands() {
        // A copy is iterated because finish removes each request from the list. finish(null)
        // reports GET_CURRENT_LOCATION_TIMED_OUT.
        for (LocationRequest request : new ArrayList<>(pendingLocationRequests)) {
            request.finish(null);
        }
    }

    private void onGeofenceLocation(Location location) {
        // Hits are collected first because removeActionGeofence changes the map, which would break
        // the entry-set iteration.
        List<String> triggered = new ArrayList<>();
        for (Map.Entry<String, GeoJSONLocation> geofence : actionGeofences.entrySet()) {
            // distanceBetween writes the distance in metres into the first slot.
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.getValue().getLatitude(), geofence.getValue().getLongitude(), distance);
            // The boundary is inclusive: a fix 100.0 m away triggers the geofence, and one 100.1 m
            // away does not.
            if (distance[0] <= EXPECTED_PLACE_GEOFENCE_RADIUS) {
                triggered.add(geofence.getKey());
            }
        }
        for (String actionId : triggered) {
            // Removing the geofence before notifying makes it fire once. Removing the last one
            // also unregisters the listener.
            removeActionGeofence(actionId);
            HyperLog.i(TAG, "Expected place geofence entered for action: " + actionId);
            // CoreManager is called once per triggered action and is not told which action it was.
            DraneTecImpl.getInstance().coreManager.onActionExpectedPlaceGeofenceTriggered();
        }
    }

    /**
     * Registers the listener with every enabled provider, on the main looper. False when none
     * could be asked (no permission or no provider).
     */
    @SuppressLint("MissingPermission")
    private boolean requestLocationUpdates(android.location.LocationListener listener) {
        LocationManager locationManager = getLocationManager();
        boolean requested = false;
        // Only enabled providers are used; an empty list leaves requested false.
        for (String provider : locationManager.getProviders(true)) {
            try {
                // A minimum time and distance of 0 ask for every fix, delivered on the main
                // looper.
                locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                requested = true;
            } catch (SecurityException | IllegalArgumentException e) {
                // A failure on one provider is logged and the remaining providers are still tried.
                HyperLog.e(TAG, "requestLocationUpdates " + provider + ": " + e.getMessage());
            }
        }
        return requested;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One current-location request: the first fix or the timeout ends it.
     */
    private class LocationRequest implements Runnable {
        private final int timeoutSeconds;
        private final DraneTecCallback callback;
        private final boolean asDraneTecLocation;
        /**
         * Each request has its own listener so that removeUpdates in finish leaves other requests
         * and the geofences registered.
         */
        private final android.location.LocationListener listener = new PlatformLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                finish(location);
            }
        };

        LocationRequest(int timeoutSeconds, DraneTecCallback callback, boolean asDraneTecLocation) {
            this.timeoutSeconds = timeoutSeconds;
            this.callback = callback;
            this.asDraneTecLocation = asDraneTecLocation;
        }

        void start() {
            if (!requestLocationUpdates(listener)) {
                // The error depends on whether the fine-location permission is granted:
                // LOCATION_SETTINGS_DISABLED if it is, PERMISSIONS_NOT_REQUESTED if not. The
                // request is never added to the pending list.
                if (callback != null)
                    callback.onError(new ErrorResponse(DraneTecUtils.isLocationPermissionAvailable(context)
                            ? DraneTecError.Type.LOCATION_SETTINGS_DISABLED : DraneTecError.Type.PERMISSIONS_NOT_REQUESTED));
                return;
            }
            pendingLocationRequests.add(this);
            // The multiplication uses long arithmetic, so 30 gives 30000 ms; 0 or less fires the
            // timeout at the next turn of the main looper.
            handler.postDelayed(this, timeoutSeconds * 1000L);
        }

        /**
         * The timeout.
         */
        @Override
        public void run() {
            finish(null);
        }

        void finish(Location location) {
            // remove returns false once the request has finished, so a late fix after the timeout,
            // or a second fix, does nothing.
            if (!pendingLocationRequests.remove(this)) {
                return;
            }
            handler.removeCallbacks(this);
            getLocationManager().removeUpdates(listener);
            // Without a callback the request is still cleaned up; nothing is reported.
            if (callback == null) {
                return;
            }
            if (location != null) {
                callback.onSuccess(new SuccessResponse(asDraneTecLocation ? new DraneTecLocation(location) : location));
            } else {
                callback.onError(new ErrorResponse(DraneTecError.Type.GET_CURRENT_LOCATION_TIMED_OUT));
            }
        }
    }

    /**
     * Empty bodies for the status and provider callbacks, so the anonymous listeners above
     * implement only onLocationChanged.
     */
    private abstract static class PlatformLocationListener implements android.location.LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
