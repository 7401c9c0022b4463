package com.dranetec.lib.callbacks;

import android.support.annotation.NonNull;

import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;
import com.dranetec.lib.models.ErrorResponse;

/**
 * Receives the SDK's events as they are recorded, or the error that stopped them.
 */
public abstract class DraneTecEventCallback {

    public abstract void onEvent(@NonNull DraneTecEvent event);

    public abstract void onError(@NonNull ErrorResponse errorResponse);
}
