/*
 * Bundles one small payload class per reading kind. Every field is private and set only by its
 * constructor, so an instance stays fixed once built, and Gson writes it under the annotated keys.
 */
package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;

/**
 * The data of each kind of SensorLog.
 */
public class SensorData {

    /**
     * One reading as three float axis values, x, y and z.
     */
    public static class AccelerometerData {
        @SerializedName("x")
        private float x;
        @SerializedName("y")
        private float y;
        @SerializedName("z")
        private float z;

        public AccelerometerData(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Same three-axis shape as AccelerometerData, kept as a separate type.
     */
    public static class GyroscopeData {
        @SerializedName("x")
        private float x;
        @SerializedName("y")
        private float y;
        @SerializedName("z")
        private float z;

        public GyroscopeData(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Only the time of a single step, kept as a string.
     */
    public static class StepDetectorData {
        @SerializedName("recorded_at")
        private String recordedAt;

        public StepDetectorData(String recordedAt) {
            this.recordedAt = recordedAt;
        }
    }

    /**
     * A float count together with the start and end time strings that bound it.
     */
    public static class StepCounterData {
        @SerializedName("step_count")
        private float stepCount;
        @SerializedName("started_at")
        private String startedAt;
        @SerializedName("ended_at")
        private String endedAt;

        public StepCounterData(float stepCount, String startedAt, String endedAt) {
            this.stepCount = stepCount;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
        }
    }
}
