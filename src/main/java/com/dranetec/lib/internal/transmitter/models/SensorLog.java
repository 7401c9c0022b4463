/*
 * Holds one sensor reading for upload as JSON. Gson maps the fields to user_id, recorded_at, type
 * and data, and each Type constant serializes as its dotted event string. Every constructor stamps
 * recordedAt with the current time from DateTimeUtility. The int constructors turn an Android
 * Sensor constant into a Type through Type.getSensorLogType, which leaves type null for sensors it
 * does not map.
 */
package com.dranetec.lib.internal.transmitter.models;

import android.hardware.Sensor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.DateTimeUtility;

public class SensorLog {

    @Expose(serialize = false, deserialize = false)
    private int id;

    @SerializedName("user_id")
    private String userID;

    @SerializedName("recorded_at")
    private String recordedAt;

    @SerializedName("type")
    private Type type;

    /**
     * Payload of any shape; the two-argument constructors leave it null.
     */
    @SerializedName("data")
    private Object data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public void setRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }

    public Type getType() {
        return type;
    }

    /**
     * Requires a non-null type, so it throws NullPointerException after an int constructor given a
     * sensor that getSensorLogType does not map; for a mapped sensor it returns the same dotted
     * string that Gson writes.
     */
    public String getTypeString() {
        return type.toString();
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Sensor.TYPE_GYROSCOPE, for example, gives GYROSCOPE_SENSOR_LOG, which serializes as
     * sensor.gyroscope.event, and data stays null.
     */
    public SensorLog(String userID, int sensorType) {
        this.userID = userID;
        this.type = Type.getSensorLogType(sensorType);
        this.recordedAt = DateTimeUtility.getCurrentTime();
    }

    public SensorLog(String userID, Type type) {
        this.userID = userID;
        this.type = type;
        this.recordedAt = DateTimeUtility.getCurrentTime();
    }

    public SensorLog(String userID, Type type, Object data) {
        this.userID = userID;
        this.type = type;
        this.data = data;
        this.recordedAt = DateTimeUtility.getCurrentTime();
    }

    public SensorLog(String userID, int sensorType, Object data) {
        this.userID = userID;
        this.data = data;
        this.type = Type.getSensorLogType(sensorType);
        this.recordedAt = DateTimeUtility.getCurrentTime();
    }

    public enum Type {

        @SerializedName("sensor.accelerometer.event")
        ACCELEROMETER_SENSOR_LOG("sensor.accelerometer.event"),
        @SerializedName("sensor.gyroscope.event")
        GYROSCOPE_SENSOR_LOG("sensor.gyroscope.event"),
        @SerializedName("sensor.activity.event")
        ACTIVITY_SENSOR_LOG("sensor.activity.event"),
        @SerializedName("sensor.pedometer.event")
        STEP_COUNTER_SENSOR_LOG("sensor.pedometer.event"),
        @SerializedName("sensor.step_detector.event")
        STEP_DETECTOR_SENSOR_LOG("sensor.step_detector.event");

        private String type;

        Type(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        // Maps an Android sensor type to its log type, or null if the sensor is not logged
        public static Type getSensorLogType(int sensorType) {
            Type type = null;

            // Only four Sensor constants are mapped. ACTIVITY_SENSOR_LOG is never returned here
            // and can only be set through the Type constructors or setType. Any other value, such
            // as Sensor.TYPE_LIGHT, falls through with type still null.
            switch (sensorType) {
                case Sensor.TYPE_ACCELEROMETER:
                    type = ACCELEROMETER_SENSOR_LOG;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    type = GYROSCOPE_SENSOR_LOG;
                    break;
                case Sensor.TYPE_STEP_COUNTER:
                    type = STEP_COUNTER_SENSOR_LOG;
                    break;
                case Sensor.TYPE_STEP_DETECTOR:
                    type = STEP_DETECTOR_SENSOR_LOG;
                    break;
            }

            return type;
        }

    }

    /**
     * Prints type through Type.toString, so it shows the dotted event string rather than the
     * constant name.
     */
    @Override
    public String toString() {
        return "SensorLog{" +
                "id=" + id +
                ", userID='" + userID +
                ", recordedAt='" + recordedAt +
                ", type=" + type +
                ", data=" + data +
                '}';
    }
}
