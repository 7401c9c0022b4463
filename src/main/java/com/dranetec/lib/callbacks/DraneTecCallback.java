package com.dranetec.lib.callbacks;

import android.support.annotation.NonNull;

import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.SuccessResponse;

/**
 * Answer of an SDK call: exactly one of onSuccess or onError is called.
 */
public abstract class DraneTecCallback {

    public abstract void onSuccess(@NonNull SuccessResponse response);

    public abstract void onError(@NonNull ErrorResponse errorResponse);
}
