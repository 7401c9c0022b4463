/*
 * Turns a stream of recognised activity reports into activity segment changes.
 * onUserActivityUpdated drops UNKNOWN and ON_FOOT reports. processActivityUpdates then either
 * starts a segment at once or appends the report to the history kept in UserPreferences, and
 * processActivityHistory votes over that history before calling the inherited
 * startDetectedActivity. Starting a known activity clears that history, so each vote only sees
 * reports gathered since the last switch. The current segment read from UserPreferences is what a
 * winning report is compared against.
 */
package com.dranetec.lib.activity;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dranetec.lib.data.SDKDataManager;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.listeners.ActivityRecognitionUpdateListener;
import com.dranetec.lib.models.ActivitySegment;
import com.dranetec.lib.models.UnknownActivityReason;

import java.util.List;

public class ActivityDetector extends BaseActivityDetector {

    private static final String TAG = ActivityDetector.class.getSimpleName();

    public ActivityDetector(Context context, UserPreferences userPreferences, SDKDataManager dataManager, ActivityRecognitionUpdateListener activityUpdateListener){
        super(context, userPreferences, dataManager, activityUpdateListener);
    }

    /**
     * Entry point for each report; UNKNOWN and ON_FOOT reports are discarded here, so they never
     * enter the history through this path.
     */
    public void onUserActivityUpdated(@NonNull UserActivity updatedActivity) {
        if (!UserActivity.ActivityType.UNKNOWN.equals(updatedActivity.getType()) && !UserActivity.ActivityType.ON_FOOT.equals(updatedActivity.getType())) {
            processActivityUpdates(updatedActivity);
        }
    }

    private void processActivityUpdates(UserActivity updatedActivity) {

        ActivitySegment currentActivitySegment = userPreferences.getCurrentActivitySegment();
        // True when there is no segment yet, or the segment is an unknown placeholder with
        // NO_REASON; an unknown segment with another reason, such as LOCATION_DISABLED, counts as
        // an existing segment here.
        boolean isCurrentActivitySegmentUnknown = currentActivitySegment == null || (currentActivitySegment.isUnknown() && UnknownActivityReason.NO_REASON.equals(currentActivitySegment.getUnknownReason()));
        // Must use the same count and window as processActivityHistory, or the two checks
        // look at different histories.
        List<UserActivity> userActivities = userPreferences.getActivityHistory(UserActivity.ACTIVITY_HISTORY_COUNT_THRESHOLD, DateTimeUtility.getFormattedTimeInPast(UserActivity.ACTIVITY_HISTORY_TIME_THRESHOLD));
        boolean isUserActivityHistoryEmpty = userActivities == null || userActivities.isEmpty();

        // With nothing to compare against and no pending history, a single report at or above the
        // high-confidence threshold starts a segment at once, with null as the last segment, and
        // the report is not added to history.
        if (isCurrentActivitySegmentUnknown && isUserActivityHistoryEmpty && updatedActivity.getConfidence() >= UserActivity.ACTIVITY_HIGH_CONFIDENCE_THRESHOLD) {
            startDetectedActivity(null, updatedActivity, null);
        } else {
            // Otherwise the report is stored first so that the vote below includes it.
            userPreferences.addActivityToHistory(updatedActivity);
            processActivityHistory(currentActivitySegment);
        }
    }

    private void processActivityHistory(@NonNull ActivitySegment activitySegment) {
        List<UserActivity> userActivityHistory = userPreferences.getActivityHistory(UserActivity.ACTIVITY_HISTORY_COUNT_THRESHOLD, DateTimeUtility.getFormattedTimeInPast(UserActivity.ACTIVITY_HISTORY_TIME_THRESHOLD));

        // No decision is made until the history holds at least the count threshold of entries;
        // with fewer, the report just waits in history.
        if (userActivityHistory != null && userActivityHistory.size() >= UserActivity.ACTIVITY_HISTORY_COUNT_THRESHOLD) {
            int maxCountHighConfidenceActivity = 0;
            // Indexed by ActivityType ordinal, so every ordinal must be below 9.
            int[] activityCountHigh = new int[9];
            UserActivity currentActivityHigh = null;
            for (UserActivity userActivity : userActivityHistory) {
                if (userActivity != null && userActivity.getConfidence() >= UserActivity.ACTIVITY_HIGH_CONFIDENCE_THRESHOLD) {
                    int activityType = userActivity.getType().ordinal();
                    activityCountHigh[activityType]++;
                    // The >= hands ties to the later entry, so the winner is the latest report of
                    // the type that last reached the top count; e.g. high-confidence WALK, RUN,
                    // WALK, RUN gives counts 2 and 2 and picks the second RUN.
                    if (activityCountHigh[activityType] >= maxCountHighConfidenceActivity) {
                        maxCountHighConfidenceActivity = activityCountHigh[activityType];
                        currentActivityHigh = userActivity;
                    }
                }
            }

            // The count pass decides only if its top type reached the high-confidence count
            // threshold; otherwise every non-null report is weighed, whatever its confidence.
            if (currentActivityHigh == null || maxCountHighConfidenceActivity < UserActivity.ACTIVITY_HIGH_CONFIDENCE_COUNT_THRESHOLD) {
                // Fall back to the activity with the largest share of summed confidence
                double maxActivityWeight = 0;
                double[] activityWeight = new double[9];
                double totalActivityWeight = 0;
                UserActivity currentActivity = null;
                for (UserActivity userActivity : userActivityHistory) {
                    if (userActivity != null) {
                        int activityType = userActivity.getType().ordinal();
                        // Each confidence is divided by 100: WALK 80, WALK 70 and RUN 50 give WALK
                        // 1.5 out of a 2.0 total, a share of 0.75, which must reach the weight
                        // threshold.
                        activityWeight[activityType] = activityWeight[activityType] + userActivity.getConfidence() / (double) 100;
                        if (activityWeight[activityType] >= maxActivityWeight) {
                            maxActivityWeight = activityWeight[activityType];
                            currentActivity = userActivity;
                        }
                        totalActivityWeight = totalActivityWeight + userActivity.getConfidence() / (double) 100;

                    }
                }
                // If every confidence is 0 the share is 0/0, which is NaN and fails the test. No
                // segment is started when the winner equals the current segment, so a repeat of
                // the ongoing activity does not open a new one.
                if (currentActivity != null && maxActivityWeight / totalActivityWeight >= UserActivity.ACTIVITY_CONFIDENCE_WEIGHT_THRESHOLD
                        && !currentActivity.equals(activitySegment)) {
                    startDetectedActivity(activitySegment, currentActivity, null);
                }
            } else {
                if (!currentActivityHigh.equals(activitySegment)) {
                    startDetectedActivity(activitySegment, currentActivityHigh, null);
                }
            }
        }
    }

}
