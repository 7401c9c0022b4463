/*
 * Gathers device health by asking four state readers, for location, power, radio and device info,
 * for their current part and bundling the results into one DeviceHealth. Each per-part method also
 * sends the optional listener a DeviceHealth holding only that part whenever the reader returns
 * non-null, so one saveDeviceHealth call can fire the listener up to four times. New reader
 * objects are built on every call, all sharing the stored Context and UserPreferences.
 */
package com.dranetec.lib.health;

import android.content.Context;

import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.listeners.HealthChangedListener;

public class HealthDetector {
    private Context context;
    private UserPreferences userPreferences;
    private HealthChangedListener healthChangedListener;

    public HealthDetector(Context context, UserPreferences userPreferences, HealthChangedListener healthChangedListener) {
        this.context = context;
        this.userPreferences = userPreferences;
        this.healthChangedListener = healthChangedListener;
    }

    /**
     * Parts are read in the order location, power, radio, device info, and listener callbacks
     * arrive in that order. A part with no result stays null, so the returned object can be empty.
     */
    public DeviceHealth saveDeviceHealth() {
        DeviceHealth deviceHealth = new DeviceHealth();

        deviceHealth.locationHealth = saveLocationHealth(new LocationState(context, userPreferences));
        deviceHealth.powerHealth = saveBatteryHealth(new PowerState(context, userPreferences));
        deviceHealth.radioHealth = saveRadioHealth(new RadioState(context, userPreferences));
        deviceHealth.deviceInfoHealth = saveDeviceModelHealth(new DeviceInfoState(context, userPreferences));

        return deviceHealth;
    }

    /**
     * Builds a new LocationState for each call and returns its answer unchanged.
     */
    public boolean lastKnownLocationEnabledState() {
        LocationState locationState = new LocationState(context, userPreferences);
        return locationState.lastKnownLocationEnabledState();
    }

    public boolean lastKnownLocationPermissionState() {
        LocationState locationState = new LocationState(context, userPreferences);
        return locationState.lastKnownLocationPermissionState();
    }

    /**
     * The listener receives a new DeviceHealth with only deviceInfoHealth set, so isEmpty is false
     * for it; with no listener, the value is only returned.
     */
    public DeviceHealth.DeviceInfoHealth saveDeviceModelHealth(DeviceInfoState deviceInfoState) {
        DeviceHealth.DeviceInfoHealth deviceInfoHealth = deviceInfoState.getDeviceModelHealth();
        if (deviceInfoHealth != null) {
            DeviceHealth deviceHealth = new DeviceHealth();
            deviceHealth.deviceInfoHealth = deviceInfoHealth;

            if (healthChangedListener != null) {
                healthChangedListener.onHealthChanged(deviceHealth);
            }
        }

        return deviceInfoHealth;
    }

    /**
     * Same pattern as saveDeviceModelHealth, applied to the location part.
     */
    public DeviceHealth.LocationHealth saveLocationHealth(LocationState locationState) {
        DeviceHealth.LocationHealth locationHealth = locationState.getLocationHealth();
        if (locationHealth != null) {
            DeviceHealth deviceHealth = new DeviceHealth();
            deviceHealth.locationHealth = locationHealth;

            if (healthChangedListener != null) {
                healthChangedListener.onHealthChanged(deviceHealth);
            }
        }

        return locationHealth;
    }

    public DeviceHealth.RadioHealth saveRadioHealth(RadioState radioState) {
        DeviceHealth.RadioHealth radioHealth = radioState.getRadioHealth();
        if (radioHealth != null) {
            DeviceHealth deviceHealth = new DeviceHealth();
            deviceHealth.radioHealth = radioHealth;

            if (healthChangedListener != null) {
                healthChangedListener.onHealthChanged(deviceHealth);
            }
        }

        return radioHealth;
    }

    /**
     * Fills the power part from PowerState.getBatteryHealth, and notifies the listener just as the
     * other per-part methods do.
     */
    public DeviceHealth.PowerHealth saveBatteryHealth(PowerState powerState) {
        DeviceHealth.PowerHealth powerHealth = powerState.getBatteryHealth();
        if (powerHealth != null) {
            DeviceHealth deviceHealth = new DeviceHealth();
            deviceHealth.powerHealth = powerHealth;

            if (healthChangedListener != null) {
                healthChangedListener.onHealthChanged(deviceHealth);
            }
        }

        return powerHealth;
    }

}
