/*
 * Represents one detected user activity with its confidence and recording time, serialized by Gson
 * as type, confidence and recorded_at. Constructors accept an ActivityType, a Play Services
 * DetectedActivity, or its int code, and turn codes into types through getActivityType;
 * getDetectedActivity converts back. Instances are Serializable so they can travel as Intent
 * extras, as BroadcastManagerImpl sends them. Equality and hashing look only at the activity type.
 */
package com.dranetec.lib.internal.transmitter.models;

import android.support.annotation.NonNull;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.DateTimeUtility;

import java.io.Serializable;

public class UserActivity implements Serializable {

   /**
    * In milliseconds: 2 * 60 * 1000 = 120000.
    */
   public static final long ACTIVITY_HISTORY_TIME_THRESHOLD = 2 * 60 * 1000; //2 Minutes
    public static final int ACTIVITY_HISTORY_COUNT_THRESHOLD = 3;

    /**
     * DetectedActivity confidences run from 0 to 100, so 50 is the midpoint.
     */
    public static final int ACTIVITY_HIGH_CONFIDENCE_THRESHOLD = 50;
    public static final int ACTIVITY_HIGH_CONFIDENCE_COUNT_THRESHOLD = 3;

    public static final double ACTIVITY_CONFIDENCE_WEIGHT_THRESHOLD = 0.4;

    public enum ActivityType {
        @SerializedName("drive")
        DRIVE("drive"),
        @SerializedName("cycle")
        CYCLE("cycle"),
        @SerializedName("on_foot")
        ON_FOOT("on_foot"),
        @SerializedName("stop")
        STOP("stop"),
        @SerializedName("unknown")
        UNKNOWN("unknown"),
        @SerializedName("walk")
        WALK("walk"),
        @SerializedName("run")
        RUN("run");

        @Override
        public String toString() {
            return type;
        }

        private String type;

        ActivityType(String type) {
            this.type = type;
        }
    }


    @SerializedName("type")
    public ActivityType type;

    @SerializedName("confidence")
    public int confidence;

    @SerializedName("recorded_at")
    public String recordedAt;

    /**
     * Gson uses a no-argument constructor when one exists, so a deserialized object starts from
     * UNKNOWN, 0 and the current time, and fields missing from the JSON keep those values.
     */
    public UserActivity() {
        this(ActivityType.UNKNOWN, 0);
    }

    public UserActivity(ActivityType type, int confidence) {
        this.type = type;
        this.confidence = confidence;

        this.recordedAt = DateTimeUtility.getCurrentTime();
    }

    /**
     * The int is a DetectedActivity code; codes that getActivityType does not list, such as
     * TILTING, become UNKNOWN.
     */
    public UserActivity(int type, int confidence) {
        this(getActivityType(type), confidence);
    }

    public UserActivity(@NonNull DetectedActivity detectedActivity) {
        this(getActivityType(detectedActivity.getType()), detectedActivity.getConfidence());
    }

    /**
     * Copies all three fields as they are, so the copy keeps the source's recordedAt instead of
     * taking a fresh timestamp as the other constructors do.
     */
    protected UserActivity(UserActivity userActivity) {
        this.type = userActivity.getType();
        this.confidence = userActivity.getConfidence();
        this.recordedAt = userActivity.getRecordedAt();
    }

    public ActivityType getType() {
        return type;
    }

    /**
     * Requires type to be non-null; the field is public and can be set to null directly.
     */
    public String getActivityString() {
        return type.toString();
    }

    public int getConfidence() {
        return confidence;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public void setRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }

    /**
     * Returns this so calls can be chained; recordedAt is left unchanged.
     */
    public UserActivity setType(ActivityType type) {
        this.type = type;

        return this;
    }

    /**
     * DRIVE to UNKNOWN have their ordinals as codes; WALK and RUN become WALKING and RUNNING.
     */
    public DetectedActivity getDetectedActivity() {
        // Example: WALK gives DetectedActivity.WALKING (7) rather than its ordinal 5, and STOP
        // gives ordinal 3, which is STILL. Passing the result's type back to getActivityType
        // returns the original type for all seven constants.
        int code = type == ActivityType.WALK ? DetectedActivity.WALKING
                : type == ActivityType.RUN ? DetectedActivity.RUNNING : this.type.ordinal();
        return new DetectedActivity(code, this.confidence);
    }

    public static ActivityType getActivityType(int activityType) {
        ActivityType type;

        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                type = ActivityType.DRIVE;
                break;
            case DetectedActivity.ON_BICYCLE:
                type = ActivityType.CYCLE;
                break;
            case DetectedActivity.ON_FOOT:
                type = ActivityType.ON_FOOT;
                break;
            case DetectedActivity.RUNNING:
                type = ActivityType.RUN;
                break;
            case DetectedActivity.STILL:
                type = ActivityType.STOP;
                break;
            case DetectedActivity.WALKING:
                type = ActivityType.WALK;
                break;
            case DetectedActivity.UNKNOWN:
            // TILTING has no counterpart, and any unrecognised code also falls back to UNKNOWN.
            case DetectedActivity.TILTING:
            default:
                type = ActivityType.UNKNOWN;
                break;
        }

        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The instanceof test also accepts subclass instances of any kind.
        if (!(o instanceof UserActivity)) {
            return false;
        }

        UserActivity that = (UserActivity) o;

        // Only type is compared, so a WALK at confidence 30 equals a WALK at 90 recorded at
        // another time; hashCode uses type alone to stay consistent with this.
        if (type != that.type) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "UserActivity{" +
                "type=" + type +
                ", confidence=" + confidence +
                ", recordedAt=" + recordedAt +
                '}';
    }
}
