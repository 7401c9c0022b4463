/*
 * Handles an activity recognition Intent from Google Play services. It returns null when tracking
 * is off or the Intent carries no result; otherwise it asks the given Markov for a prediction from
 * the extracted result and forwards that prediction to ActivityDetector.onUserActivityUpdated. The
 * returned UserActivity is the forwarded prediction, or null when nothing was forwarded.
 */
package com.dranetec.lib.activity;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.listeners.SensorUpdateListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionServiceUtil {

    private static final String TAG = "ActivityRecogServiceUtil";

    public static UserActivity handleActivityRecognitionResult(Intent intent, UserPreferences userPreferences, SensorUpdateListener sensorUpdateListener, Markov markov, ActivityDetector activityDetector) {
        UserActivity userActivity = null;
        // Checked before the Intent is read, so updates that arrive while tracking is off are
        // logged and dropped.
        if (!userPreferences.isTracking()){
            HyperLog.e(TAG, "Activity update received when user is not being tracked");
            return userActivity;
        }

        if (ActivityRecognitionResult.hasResult(intent)) {
            userActivity = onUserActivityUpdateReceived(userPreferences, sensorUpdateListener, markov, activityDetector, ActivityRecognitionResult.extractResult(intent));
        } else {
            HyperLog.e(TAG, "ActivityRecognitionResult has no result.");
        }
        return userActivity;
    }

    private static UserActivity onUserActivityUpdateReceived(UserPreferences userPreferences, SensorUpdateListener sensorUpdateListener, Markov markov, ActivityDetector activityDetector, ActivityRecognitionResult result) {
        UserActivity markovPredictedActivity = null;
        if (result == null) {
            return markovPredictedActivity;
        } else {
            markovPredictedActivity = getMarkovPredictedActivity(result, markov);
            // UNKNOWN and ON_FOOT predictions are neither forwarded nor returned; the caller gets
            // null for them, the same as for a missing result.
            if (!UserActivity.ActivityType.UNKNOWN.equals(markovPredictedActivity.getType()) && !UserActivity.ActivityType.ON_FOOT.equals(markovPredictedActivity.getType())) {
                List<UserActivity> otherProbableActivities = new ArrayList<>();
                for (DetectedActivity detectedActivity : result.getProbableActivities()) {
                    if (detectedActivity.getType() != markovPredictedActivity.getDetectedActivity().getType()) {
                        otherProbableActivities.add(new UserActivity(detectedActivity.getType(), detectedActivity.getConfidence()));
                    }
                }
                activityDetector.onUserActivityUpdated(markovPredictedActivity);
            } else {
                markovPredictedActivity = null;
            }
        }

        return markovPredictedActivity;
    }

    /**
     * The Markov prediction is always the one returned, even when it differs from the platform's
     * most probable activity; a mismatch between the two is only logged.
     */
    private static UserActivity getMarkovPredictedActivity(ActivityRecognitionResult result, Markov markov) {
        DetectedActivity detectedActivity = result.getMostProbableActivity();
        UserActivity markovPredictedActivity = markov.getMarkovPrediction(result);
        if (markovPredictedActivity.getDetectedActivity().getType() != detectedActivity.getType()) {
            HyperLog.i(TAG, "Most Probable activity: " + detectedActivity + "diff from Markov Prediction: " + markovPredictedActivity.getDetectedActivity());
        }
        return markovPredictedActivity;
    }


}
