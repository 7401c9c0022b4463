/*
 * Represents a point in GeoJSON form for Gson: a type string and a two-element coordinate array in
 * longitude, latitude order. Three constructors fill it from raw degrees, a Maps LatLng or an
 * Android Location. The accessors swap the order back, reading index 1 as latitude and index 0 as
 * longitude.
 */
package com.dranetec.lib.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class GeoJSONLocation implements Serializable {
    @SerializedName("type")
    private String type;

    // Stored in GeoJSON order: [longitude, latitude]
    @SerializedName("coordinates")
    private double[] coordinates;

    /**
     * Latitude comes first in the parameters but second in storage, so (12.5, 77.6) is stored as
     * [77.6, 12.5].
     */
    public GeoJSONLocation(double latitude, double longitude) {
        this.type = "Point";
        this.coordinates = new double[]{longitude, latitude};
    }

    /**
     * A null LatLng leaves both type and coordinates null. The latitude, longitude and LatLng
     * getters then throw NullPointerException, and only getDisplayString returns null instead.
     */
    public GeoJSONLocation(LatLng latLng) {
        if (latLng != null) {
            this.type = "Point";
            this.coordinates = new double[]{latLng.longitude, latLng.latitude};
        }
    }

    /**
     * Follows the same rule as the LatLng constructor: a null Location leaves both fields null.
     */
    public GeoJSONLocation(Location location) {
        if (location != null) {
            this.type = "Point";
            this.coordinates = new double[]{location.getLongitude(), location.getLatitude()};
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double[] coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String toString() {
        return "GeoJSONLocation{" +
                "type='" + type + '\'' +
                ", coordinates=" + Arrays.toString(coordinates) +
                '}';
    }

    public double getLatitude() {
        return coordinates[1];
    }

    public double getLongitude() {
        return coordinates[0];
    }

    /**
     * Builds a new LatLng on each call, putting the stored values back into latitude, longitude
     * order.
     */
    public LatLng getLatLng() {
        return new LatLng(coordinates[1], coordinates[0]);
    }

    /**
     * Formats both values to one decimal place with the default locale, so [77.64, 12.97] gives
     * "13.0° N, 77.6° E". The N and E suffixes are fixed, so southern or western points show as
     * negative numbers before them.
     */
    public String getDisplayString() {
        return getCoordinates() == null ? null : String.format("%.1f° N, %.1f° E", coordinates[1], coordinates[0]);
    }

    @Override
    public int hashCode() {
        // Only the coordinates count, as in equals; the type may be null.
        return Arrays.hashCode(coordinates);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != this.getClass()) {
            return false;
        }
        // An instance with null coordinates equals only itself, through the reference check above,
        // even when the other instance also has null coordinates.
        if (this.coordinates == null) {
            return false;
        }
        GeoJSONLocation that = (GeoJSONLocation) other;
        // Only the first two elements are compared, with exact double equality, so 12.5 and
        // 12.500000001 count as different points.
        return that.coordinates != null && this.coordinates[0] == that.coordinates[0] && this.coordinates[1] == that.coordinates[1];
    }
}
