package com.dranetec.lib.internal.consumer.models;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.DateTimeUtility;

import java.util.Date;

/**
 * One point of a simulated route: where the device is to be, and when.
 */
public class GPXLog {

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    /**
     * A DateTimeUtility time.
     */
    @SerializedName("time")
    private String time;

    @SerializedName("accuracy")
    private Float accuracy;

    @SerializedName("bearing")
    private Float bearing;

    @SerializedName("speed")
    private Float speed;

    /**
     * Null when the time is missing or unparsable.
     */
    public Date getDate() {
        return DateTimeUtility.getFormattedDate(time);
    }

    /**
     * The point as a fix from the given provider, timed at the point's time (now when it has
     * none).
     */
    public Location getLocation(String provider) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        if (bearing != null) {
            location.setBearing(bearing);
        }
        if (speed != null) {
            location.setSpeed(speed);
        }
        Date date = getDate();
        location.setTime(date != null ? date.getTime() : System.currentTimeMillis());
        return location;
    }
}
