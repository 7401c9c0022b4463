package com.dranetec.lib.health;

import android.content.Context;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTecUtils;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.Utils;

/**
 * Reads the location settings and permission, and hands them out only when they differ from the
 * copy in UserPreferences. Nothing is written to preferences here.
 */
class LocationState {
    private static final String TAG = "LocationState";

    private Context context;
    private UserPreferences userPreferences;

    LocationState(Context context, UserPreferences userPreferences) {
        this.context = context;
        this.userPreferences = userPreferences;
    }

    /**
     * Null when unchanged from the saved copy, or when the read failed.
     */
    DeviceHealth.LocationHealth getLocationHealth() {
        try {
            DeviceHealth.LocationHealth locationHealth = new DeviceHealth.LocationHealth();
            locationHealth.isLocationEnabled = DraneTecUtils.isLocationEnabled(context);
            locationHealth.hasLocationPermission = DraneTecUtils.isLocationPermissionAvailable(context);
            locationHealth.locationAccuracy = Utils.getLocationAccuracy(context);
            locationHealth.isMockEnabled = userPreferences.areMockLocationsAllowed();

            DeviceHealth.LocationHealth savedLocationHealth = userPreferences.getLocationHealth();
            if (!locationHealth.equals(savedLocationHealth)) {
                return locationHealth;
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getLocationHealth: " + e.getMessage());
        }
        return null;
    }

    /**
     * The saved enabled state; true when none is saved yet.
     */
    boolean lastKnownLocationEnabledState() {
        DeviceHealth.LocationHealth savedLocationHealth = userPreferences.getLocationHealth();
        return savedLocationHealth == null || savedLocationHealth.isLocationEnabled;
    }

    /**
     * The saved permission state; true when none is saved yet.
     */
    boolean lastKnownLocationPermissionState() {
        DeviceHealth.LocationHealth savedLocationHealth = userPreferences.getLocationHealth();
        return savedLocationHealth == null || savedLocationHealth.hasLocationPermission;
    }
}
