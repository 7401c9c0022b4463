/*
 * Copies an Android Location's fields once, in the constructor, into private fields that Gson
 * writes under the annotated keys. Nothing changes them afterwards, and only the GeoJSON point, a
 * LatLng view of it and the time can be read. Because the class is Serializable, Java
 * serialization works only if GeoJSONLocation is Serializable too; otherwise writing one throws.
 */
package com.dranetec.lib.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.DateTimeUtility;

import java.io.Serializable;

/**
 * A location fix as the SDK records and sends it: the point as GeoJSON plus the fix's accuracy,
 * speed, bearing, altitude, provider and time.
 */
public class DraneTecLocation implements Serializable {

    @SerializedName("geojson")
    private GeoJSONLocation geoJSONLocation;

    /**
     * Metres, as Android reports accuracy.
     */
    @SerializedName("accuracy")
    private float accuracy;

    /**
     * Metres per second, from Location.getSpeed.
     */
    @SerializedName("speed")
    private float speed;

    /**
     * Degrees, from Location.getBearing.
     */
    @SerializedName("bearing")
    private float bearing;

    @SerializedName("altitude")
    private double altitude;

    @SerializedName("provider")
    private String provider;

    @SerializedName("recorded_at")
    private String recordedAt;

    /**
     * The time recorded is the fix's own time.
     */
    public DraneTecLocation(Location location) {
        // The location must not be null; the first dereference would throw. The point and every
        // other field come from this same fix.
        this.geoJSONLocation = new GeoJSONLocation(location);
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.bearing = location.getBearing();
        this.altitude = location.getAltitude();
        this.provider = location.getProvider();
        // Location.getTime is milliseconds since the epoch in UTC; DateTimeUtility turns it into
        // the string form the API uses.
        this.recordedAt = DateTimeUtility.getFormattedTime(location.getTime());
    }

    public GeoJSONLocation getGeoJSONLocation() {
        return geoJSONLocation;
    }

    /**
     * Null when the location has no point.
     */
    public LatLng getLatLng() {
        // Checks both the GeoJSON object and its coordinates before calling getLatLng, so a
        // location lacking either, as one read from JSON may, returns null without that call.
        return geoJSONLocation != null && geoJSONLocation.getCoordinates() != null ? geoJSONLocation.getLatLng() : null;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    @Override
    public String toString() {
        return "DraneTecLocation{" +
                "geoJSONLocation=" + geoJSONLocation +
                ", accuracy=" + accuracy +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", altitude=" + altitude +
                ", provider=" + provider +
                ", recordedAt=" + recordedAt +
                '}';
    }
}
