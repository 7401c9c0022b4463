package com.dranetec.lib.health;

import android.content.Context;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.Utils;

/**
 * Reads the network type, state and operator, and hands them out only when they differ from the
 * copy in UserPreferences. A change of state stamps the time of the connect or disconnect.
 * Nothing is written to preferences here.
 */
class RadioState {
    private static final String TAG = "RadioState";

    private Context context;
    private UserPreferences userPreferences;

    RadioState(Context context, UserPreferences userPreferences) {
        this.context = context;
        this.userPreferences = userPreferences;
    }

    /**
     * Null when unchanged from the saved copy, or when the read failed.
     */
    DeviceHealth.RadioHealth getRadioHealth() {
        try {
            DeviceHealth.RadioHealth radioHealth = new DeviceHealth.RadioHealth();
            radioHealth.networkType = Utils.getNetworkType(context);
            radioHealth.networkState = Utils.getNetworkState(context);
            radioHealth.networkOperator = Utils.getNetworkOperatorName(context);

            DeviceHealth.RadioHealth savedRadioHealth = userPreferences.getRadioHealth();
            if (savedRadioHealth != null) {
                radioHealth.lastNetworkConnectedAt = savedRadioHealth.lastNetworkConnectedAt;
                radioHealth.lastNetworkDisconnectedAt = savedRadioHealth.lastNetworkDisconnectedAt;
            }

            boolean isConnected = "connected".equals(radioHealth.networkState);
            if (savedRadioHealth == null || isConnected != "connected".equals(savedRadioHealth.networkState)) {
                if (isConnected) {
                    radioHealth.lastNetworkConnectedAt = DateTimeUtility.getCurrentTime();
                } else {
                    radioHealth.lastNetworkDisconnectedAt = DateTimeUtility.getCurrentTime();
                }
            }

            if (!radioHealth.equals(savedRadioHealth)) {
                return radioHealth;
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getRadioHealth: " + e.getMessage());
        }
        return null;
    }
}
