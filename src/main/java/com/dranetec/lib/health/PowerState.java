/*
 * Reads the current battery percentage, charging status, power source and power saver flag into a
 * new snapshot, then compares it with the snapshot held in user preferences. The snapshot is
 * returned only when the two differ; an unchanged reading or any exception yields null, with
 * exceptions logged rather than thrown.
 */
package com.dranetec.lib.health;

import android.content.Context;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.Utils;

class PowerState {
    private static final String TAG = "PowerState";

    private Context context;
    private UserPreferences userPreferences;

    PowerState(Context context, UserPreferences userPreferences) {
        this.context = context;
        this.userPreferences = userPreferences;
    }

    DeviceHealth.PowerHealth getBatteryHealth() {
        try {
            DeviceHealth.PowerHealth powerHealth = new DeviceHealth.PowerHealth();
            // The cast to int drops any fractional part, so a reading of 57.8 becomes 57.
            powerHealth.batteryPercentage = (int) Utils.getBatteryPercentage(context);
            powerHealth.chargingStatus = Utils.getBatteryChargingStatus(context);
            powerHealth.powerSource = Utils.getBatteryPowerSource(context);
            powerHealth.isPowerSaverMode = Utils.isPowerSaverModeEnabled(context);

            DeviceHealth.PowerHealth savedPowerHealth = userPreferences.getPowerHealth();
            // An equal reading falls through to the null return, so callers see a value only on
            // change.
            if (!powerHealth.equals(savedPowerHealth)) {
                return powerHealth;
            }
        } catch (Exception e) {
            e.printStackTrace();
            HyperLog.exception(TAG, "getPowerHealth: " + e.getMessage());
        }
        // Shared exit for both the unchanged case and the failure case, so null alone does not
        // tell them apart.
        return null;
    }
}
