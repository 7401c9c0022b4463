// Stand-in for Google Play services' ActivityRecognitionResult. Its host is not here: a result
// reaches the SDK as an intent carrying this object (Serializable) under EXTRA_ACTIVITY_RESULT,
// e.g. sent through the PendingIntent that ActivityRecognitionApi.requestActivityUpdates keeps.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;

    private final long time;

    private final long elapsedRealtimeMillis;

    /**
     * @param probableActivities the detected activities, most probable first or in any order
     * @param time               UTC time of the detection, in ms
     * @param elapsedRealtimeMillis elapsed realtime of the detection, in ms
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        this.probableActivities = new ArrayList<>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
    }

    /**
     * Null when the intent carries no result.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    /**
     * The activity with the highest confidence; UNKNOWN at 0 when none was detected.
     */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity mostProbable = null;
        for (DetectedActivity activity : probableActivities) {
            if (mostProbable == null || activity.getConfidence() > mostProbable.getConfidence()) {
                mostProbable = activity;
            }
        }
        return mostProbable != null ? mostProbable : new DetectedActivity(DetectedActivity.UNKNOWN, 0);
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + time
                + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }
}
