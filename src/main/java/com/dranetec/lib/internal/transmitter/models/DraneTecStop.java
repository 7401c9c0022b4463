package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.models.DraneTecLocation;

/**
 * The stop the user is at: where it is and whether the time to confirm its start has run out.
 */
public class DraneTecStop {

    @SerializedName("location")
    private DraneTecLocation location;

    @SerializedName("is_start_timeout_expired")
    private boolean isStartTimeoutExpired;

    public DraneTecStop(DraneTecLocation location) {
        this.location = location;
    }

    /**
     * Marks the start as confirmed (its timeout passed); returns this.
     */
    public DraneTecStop updateStartTimeoutExpired() {
        this.isStartTimeoutExpired = true;
        return this;
    }
}
