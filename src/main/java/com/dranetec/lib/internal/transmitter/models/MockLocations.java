package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.consumer.models.GPXLog;

import java.util.List;

/**
 * The simulated route still to replay, earliest point first.
 */
public class MockLocations {

    @SerializedName("coordinates")
    public List<GPXLog> coordinates;
}
