/*
 * Gson reads and writes each constant as its snake_case name, e.g. LOCATION_DISABLED as
 * "location_disabled"; an unmatched string reads as null.
 */
package com.dranetec.lib.models;

import com.google.gson.annotations.SerializedName;

/**
 * Why an activity segment is unknown.
 */
public enum UnknownActivityReason {
    @SerializedName("no_reason")
    NO_REASON,
    @SerializedName("location_disabled")
    LOCATION_DISABLED,
    @SerializedName("location_permission_denied")
    LOCATION_PERMISSION_DENIED,
    @SerializedName("sdk_inactive")
    SDK_INACTIVE,
    @SerializedName("device_off")
    DEVICE_OFF
}
