/*
 * Relays the current user's location from the DraneTec SDK to one registered listener. Registering
 * a listener installs this object's event callback on the SDK and asks for a one-shot current
 * location. After that, each non-null location from a "location.changed" event is forwarded. The
 * latest location is kept in prevLocation, and removal clears both the listener and the SDK event
 * callback.
 */
package com.dranetec.lib.internal.consumer.utils;

import android.location.Location;
import android.support.annotation.NonNull;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.callbacks.DraneTecEventCallback;
import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.SuccessResponse;

public class CurrentLocationForCurrentUser {
    private static final String TAG = CurrentLocationForCurrentUser.class.getSimpleName();
    private DraneTecLocation prevLocation;
    private LocationListenerForCurrentUser locationListenerForCurrentUser;
    private boolean isCurrentUser;

    /**
     * Besides storing the listener and hearing the SDK's events, starts a one-shot fetch so the
     * listener gets a location without waiting for the next change event.
     */
    public void setLocationListenerForCurrentUser(LocationListenerForCurrentUser locationListenerForCurrentUser) {
        this.locationListenerForCurrentUser = locationListenerForCurrentUser;
        DraneTec.setEventCallback(draneTecEventCallback);
        DraneTec.getCurrentLocation(new DraneTecCallback() {
            @Override
            public void onSuccess(@NonNull SuccessResponse successResponse) {
                // The response object is cast to a platform Location, so a null object skips the
                // listener.
                Location location = (Location) successResponse.getResponseObject();
                if (location != null) {
                    prevLocation = new DraneTecLocation(location);
                    // The field is re-read because the listener may have been removed or cleared
                    // before this asynchronous result arrives.
                    if (CurrentLocationForCurrentUser.this.locationListenerForCurrentUser != null) {
                        CurrentLocationForCurrentUser.this.locationListenerForCurrentUser.OnCurrentLocationChanged(prevLocation);
                    }
                }
            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {

            }
        });
    }

    public void removeLocationListenerForCurrentUser() {
        this.locationListenerForCurrentUser = null;
        // Passing null to the SDK setter ends event delivery to this object.
        DraneTec.setEventCallback(null);
    }

    public interface LocationListenerForCurrentUser {
        void OnCurrentLocationChanged(DraneTecLocation draneTecLocation);
    }

    /**
     * As a field initializer this exists before any listener is set, so the setter can register
     * it.
     */
    DraneTecEventCallback draneTecEventCallback = new DraneTecEventCallback() {
        @Override
        public void onEvent(@NonNull DraneTecEvent draneTecEvent) {
            switch (draneTecEvent.getEventType()) {
                case "location.changed":

                    if (draneTecEvent.getLocation() != null) {
                        if (locationListenerForCurrentUser != null) {
                            locationListenerForCurrentUser.OnCurrentLocationChanged(draneTecEvent.getLocation());
                        }
                        // The stored location is updated even when no listener is set.
                        prevLocation = draneTecEvent.getLocation();
                    }

                    break;
                case "action.completed":
                    // Only the listener is dropped; the SDK callback stays installed, so later
                    // location events still update prevLocation.
                    locationListenerForCurrentUser = null;
                    break;
            }
        }

        @Override
        public void onError(@NonNull ErrorResponse errorResponse) {
            HyperLog.e(TAG, "Error occurred in Location Changed Event Callback: " + errorResponse.getErrorMessage());
        }
    };
}
