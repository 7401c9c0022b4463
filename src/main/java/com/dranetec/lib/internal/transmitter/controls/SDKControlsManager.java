package com.dranetec.lib.internal.transmitter.controls;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.HTConstants;
import com.dranetec.lib.internal.common.util.DateTimeUtility;

/**
 * Keeps the SDK controls in force (in preferences, so they outlive the process) and builds the
 * local modes: active (the default), aggressive (while the activity changes) and the one that
 * follows an expired TTL (active again).
 */
public class SDKControlsManager {

    private static final String TAG = SDKControlsManager.class.getSimpleName();
    private static final String SDK_CONTROLS_KEY = "com.dranetec:User.SDKControls";

    private Context context;

    public SDKControlsManager(Context context) {
        this.context = context;
    }

    /**
     * The controls in force, or the active mode when none are kept or a new session begins.
     */
    public SDKControls getSDKControls(boolean isNewSession) {
        SDKControls sdkControls = null;
        if (!isNewSession) {
            String json = getSharedPreferences().getString(SDK_CONTROLS_KEY, null);
            if (json != null) {
                try {
                    sdkControls = new Gson().fromJson(json, SDKControls.class);
                } catch (Exception e) {
                    HyperLog.exception(TAG, "getSDKControls: " + e.getMessage());
                }
            }
        }
        return sdkControls != null ? sdkControls : getActiveModeDefaultSDKControls();
    }

    public SDKControls getActiveModeDefaultSDKControls() {
        return new SDKControls(SDKControls.ACTIVE_DEFAULT_BATCH_DURATION, 5, 10);
    }

    public SDKControls getAggressiveModeSDKControls() {
        return new SDKControls(90, 2, 5);
    }

    public SDKControls getTTLExpiredSDKControls() {
        return getActiveModeDefaultSDKControls();
    }

    /**
     * Commands (go offline, flush) are handed on and not kept. Other controls are stamped with the
     * current time, from which their TTL runs, and kept; the callback hears what changed. A TTL
     * always asks for scheduling, so its alarm is armed again.
     */
    public void setSDKControls(SDKControls sdkControls, UpdateControlsCallback callback) {
        if (sdkControls.isGoOfflineCommand()) {
            callback.onGoOfflineCommand();
            return;
        }
        if (sdkControls.isFlushDataCommand()) {
            callback.onFlushDataCommand();
            return;
        }

        SDKControls currentSDKControls = getSDKControls(false);
        sdkControls.setStartedAt(DateTimeUtility.getCurrentTime());
        getSharedPreferences().edit().putString(SDK_CONTROLS_KEY, new Gson().toJson(sdkControls)).apply();

        boolean shouldUpdateScheduling = currentSDKControls.getBatchDuration() != sdkControls.getBatchDuration()
                || sdkControls.getTtl() != null || currentSDKControls.getTtl() != null;
        boolean shouldUpdateCollection = !equal(currentSDKControls.getMinimumDuration(), sdkControls.getMinimumDuration())
                || !equal(currentSDKControls.getMinimumDisplacement(), sdkControls.getMinimumDisplacement());
        if (shouldUpdateScheduling || shouldUpdateCollection) {
            callback.onUpdateControlsCommand(shouldUpdateScheduling, shouldUpdateCollection);
        }
    }

    public void clearControls() {
        getSharedPreferences().edit().remove(SDK_CONTROLS_KEY).apply();
    }

    private static boolean equal(Integer a, Integer b) {
        return a == null ? b == null : a.equals(b);
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(HTConstants.HT_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }
}
