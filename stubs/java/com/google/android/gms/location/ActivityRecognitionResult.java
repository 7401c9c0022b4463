// Stand-in for Google Play services' ActivityRecognitionResult. Its host is not here: a result
// reaches the SDK as an intent carrying this object (Serializable) under EXTRA_ACTIVITY_RESULT.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.ActivityRecognitionResult";

    private final List<DetectedActivity> probableActivities;

    /**
     * @param probableActivities the detected activities, in any order
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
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
}
