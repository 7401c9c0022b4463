package com.dranetec.lib.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user with the live details the API adds: the last location and what to display of it.
 */
public class ExpandedUser extends User {

    @SerializedName("last_location")
    private DraneTecLocation lastLocation;

    @SerializedName("display")
    private Display display;

    public DraneTecLocation getLastLocation() {
        return lastLocation;
    }

    public Display getDisplay() {
        return display;
    }

    public static class Display {

        /**
         * Metres per second; null when unknown.
         */
        @SerializedName("speed")
        private Float speed;

        /**
         * Percent; null when unknown.
         */
        @SerializedName("battery")
        private Integer battery;

        public Float getSpeed() {
            return speed;
        }

        public Integer getBattery() {
            return battery;
        }
    }
}
