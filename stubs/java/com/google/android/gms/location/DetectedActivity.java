// Stand-in for Google Play services' DetectedActivity. The codes follow the SDK's own use:
// UserActivity.getDetectedActivity sends each ActivityType's ordinal (DRIVE, CYCLE, ON_FOOT,
// STOP, UNKNOWN, WALK, RUN = 0..6) and getActivityType maps the codes back, so IN_VEHICLE..RUNNING
// take those ordinals and TILTING the next free code.
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int WALKING = 5;
    public static final int RUNNING = 6;
    public static final int TILTING = 7;

    private final int type;

    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    /**
     * 0 to 100.
     */
    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity{type=" + type + ", confidence=" + confidence + "}";
    }
}
