/*
 * Builds a device-info snapshot from utility lookups and returns it only when it differs from the
 * copy held in UserPreferences. The result is null both when nothing changed and when any lookup
 * throws, so callers read null as no new device info to report.
 */
package com.dranetec.lib.health;

import android.content.Context;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTecUtils;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.Utils;

class DeviceInfoState {
    private static final String TAG = "DeviceInfoState";

    private Context context;
    private UserPreferences userPreferences;

    DeviceInfoState(Context context, UserPreferences userPreferences) {
        this.context = context;
        this.userPreferences = userPreferences;
    }

    /**
     * Reads every field afresh on each call, then compares it with equals against the saved value;
     * a null saved value never equals the new object, so a call with nothing saved returns the
     * snapshot. This method reads the saved value but does not write the new one.
     */
    DeviceHealth.DeviceInfoHealth getDeviceModelHealth() {
        try {
            DeviceHealth.DeviceInfoHealth deviceInfoHealth = new DeviceHealth.DeviceInfoHealth();
            deviceInfoHealth.deviceID = Utils.getDeviceId(context);
            // The OS name is a constant; only the other fields can vary between calls.
            deviceInfoHealth.osName = "Android";
            deviceInfoHealth.osVersion = Utils.getOSVersion();
            deviceInfoHealth.sdkVersion = Utils.getSDKVersion();
            deviceInfoHealth.appVersion = Utils.getAppVersion(context);
            deviceInfoHealth.appPackageName = Utils.getPackageName(context);
            deviceInfoHealth.model = Utils.getDeviceModel();
            deviceInfoHealth.manufacturer = Utils.getDeviceManufacturer();
            deviceInfoHealth.timeZone = Utils.getTimezone();


            deviceInfoHealth.hasPlayServices = DraneTecUtils.isPlayServicesAvailable(context);
            deviceInfoHealth.playServicesVersion = DraneTecUtils.getPlayServicesVersion(context);

            DeviceHealth.DeviceInfoHealth savedDeviceInfoHealth = userPreferences.getDeviceInfoHealth();
            if (!deviceInfoHealth.equals(savedDeviceInfoHealth)) {
                return deviceInfoHealth;
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getDeviceInfoHealth: " + e.getMessage());
        }
        return null;
    }
}
