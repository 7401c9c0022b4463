/*
 * Runs a chosen set of setup checks (publishable key, Play Services, location permission and
 * settings, user id) and reports the first one that fails. Each validate method records a result,
 * or for location only a request, in a field that stays null when that check was not asked for.
 * apply then walks the checks in a fixed order, stops at the first failure, sends the error to
 * each callback that is set, logs it and returns it.
 */
package com.dranetec.lib.internal.common.util;

import android.content.Context;
import android.util.Log;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.DraneTecUtils;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.callbacks.DraneTecEventCallback;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.DraneTecError;

import static android.content.ContentValues.TAG;

public class ValidationBuilder {

    /**
     * Null means the check was not requested and apply skips it; true or false is the recorded
     * outcome, kept across repeated apply calls.
     */
    private Boolean publishableKey = null;
    private Boolean userId = null;
    private Boolean playService = null;
    private Boolean locationService = null;

    private Context context;
    private DraneTecCallback callback;
    private DraneTecEventCallback eventCallback;

    public ValidationBuilder(Context context, DraneTecCallback callback,
                             DraneTecEventCallback draneTecEventCallback) {
        this.context = context;
        this.callback = callback;
        this.eventCallback = draneTecEventCallback;
    }

    public ValidationBuilder validatePublishableKey() {
        publishableKey = DraneTecUtils.isPublishableKeyConfigured(context);
        return this;
    }

    public ValidationBuilder validatePlayService() {
        playService = DraneTecUtils.isPlayServicesAvailable(context);
        return this;
    }

    /**
     * Stores only a request; the permission, enabled and accuracy checks run later inside apply,
     * so they reflect device state at that moment.
     */
    public ValidationBuilder validateLocationService() {
        locationService = true;
        return this;
    }

    public ValidationBuilder validateUserId() {
        // Fails when HTTextUtils.isEmpty reports the current DraneTec user id as empty.
        userId = !(HTTextUtils.isEmpty(DraneTec.getUserId()));
        return this;
    }

    public ErrorResponse validateAll() {
        validatePublishableKey();
        validatePlayService();
        validateLocationService();
        validateUserId();
        return apply();
    }

    /**
     * Order matters: with publishableKey true and playService false, validate turns false in the
     * second block, the location and user id blocks are skipped, and the caller gets
     * PLAY_SERVICES_UNAVAILABLE.
     */
    public ErrorResponse apply() {
        boolean validate = true;
        ErrorResponse errorResponse = null;
        if(publishableKey !=null) {
            validate &= publishableKey;
            if(!publishableKey) {
                errorResponse = new ErrorResponse(DraneTecError.Type.PUBLISHABLE_KEY_NOT_CONFIGURED);
            }
        }

        if(validate) {
            if (playService != null) {
                validate &= playService;
                if (!playService) {
                    errorResponse = new ErrorResponse(DraneTecError.Type.PLAY_SERVICES_UNAVAILABLE);
                    HyperLog.e(TAG,"Play Services error: " + DraneTecUtils.getPlayServicesError(context));
                    Log.e(TAG, "Play Services error: " + DraneTecUtils.getPlayServicesError(context));
                }
            }
        }

        if(validate) {
            if (locationService != null && locationService) {
                // Only the first failing location condition is reported: missing permission wins
                // over disabled location, which wins over low accuracy.
                if (!DraneTecUtils.isLocationPermissionAvailable(context)) {
                    errorResponse = new ErrorResponse(DraneTecError.Type.PERMISSIONS_NOT_REQUESTED);
                    validate = false;
                } else if (!DraneTecUtils.isLocationEnabled(context)) {
                    errorResponse = new ErrorResponse(DraneTecError.Type.LOCATION_SETTINGS_DISABLED);
                    validate = false;
                } else if (!DraneTecUtils.isLocationAccuracyHigh(context)) {
                    errorResponse = new ErrorResponse(DraneTecError.Type.LOCATION_SETTINGS_LOW_ACCURACY);
                    validate = false;
                }
            }
        }

        if(validate) {
            if (userId != null) {
                validate &= userId;
                if(!userId) {
                    errorResponse = new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED);
                }
            }
        }

        // Every path that sets validate to false also sets errorResponse, so a failure always
        // reaches the callbacks; a fully passing run returns null and notifies no one.
        if(!validate && errorResponse!=null) {
            if(callback!=null)
                callback.onError(errorResponse);
            if(eventCallback!=null) {
                eventCallback.onError(errorResponse);
            }
            HyperLog.e(TAG,errorResponse.getErrorMessage());
        }
        return errorResponse;
    }
}
