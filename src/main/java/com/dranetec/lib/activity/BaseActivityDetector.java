/*
 * Keeps the current activity segment up to date by ending it and starting a new one through
 * SDKDataManager, and tells the optional listener about each change. Known activities arrive
 * through startDetectedActivity. checkForSDKINActive opens unknown segments for an inactive SDK,
 * and checkUnknownActivitySegment opens them for location problems, escalating or clearing the
 * reason through checkPriority. Every path that records a segment goes through addActivityToDB,
 * which reads the current segment from UserPreferences. An unknown segment with NO_REASON acts as
 * a placeholder that the next known activity takes over instead of ending.
 */
package com.dranetec.lib.activity;

import android.content.Context;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.data.SDKDataManager;
import com.dranetec.lib.health.DeviceHealth;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.listeners.ActivityRecognitionUpdateListener;
import com.dranetec.lib.models.ActivitySegment;
import com.dranetec.lib.models.UnknownActivityReason;

public abstract class BaseActivityDetector {

    private static final String TAG = BaseActivityDetector.class.getSimpleName();
    /**
     * Used by startDetectedActivity for the location permission and services checks.
     */
    Context mContext;
    protected UserPreferences userPreferences;
    private SDKDataManager dataManager;
    /**
     * May be null; addActivityToDB checks it before calling.
     */
    private ActivityRecognitionUpdateListener activityUpdateListener;

    BaseActivityDetector(Context context, UserPreferences userPreferences, SDKDataManager dataManager, ActivityRecognitionUpdateListener activityUpdateListener){
        this.mContext = context;
        this.dataManager = dataManager;
        this.userPreferences = userPreferences;
        this.activityUpdateListener = activityUpdateListener;
    }

    /**
     * lastActivityLog is used only for the ON_FOOT check and may be null; unknownActivityReason is
     * applied only when the detected type is UNKNOWN.
     */
    public void startDetectedActivity(ActivitySegment lastActivityLog, UserActivity detectedActivity, UnknownActivityReason unknownActivityReason) {
        if (isIgnoreONFOOTActivityUpdate(lastActivityLog, detectedActivity)) {
            HyperLog.i(TAG, "OnFOOT Activity ignored because of last activity: " + lastActivityLog.getActivityString());
            return;
        }

        boolean isLocationAvailable = DraneTec.checkLocationPermission(mContext) && DraneTec.checkLocationServices(mContext);
        boolean isUnknown = detectedActivity.getType() == UserActivity.ActivityType.UNKNOWN;

        // Known activities are only recorded with location permission and services enabled
        if (isUnknown || isLocationAvailable) {
            ActivitySegment activitySegment = new ActivitySegment(detectedActivity);

            if (isUnknown){
                activitySegment.setUnknownReason(unknownActivityReason);
            }

            addActivityToDB(activitySegment, detectedActivity);
        }

        // History is cleared for every known activity, even when the location checks kept it from
        // being recorded, so the next vote in ActivityDetector starts from an empty history.
        if (!isUnknown){
            userPreferences.clearUserActivityHistory();
        }
    }

    /**
     * A missing or empty health report changes nothing.
     */
    public void checkUnknownActivitySegment(DeviceHealth deviceHealth) {
        if (deviceHealth == null || deviceHealth.isEmpty()){
            return;
        }

        ActivitySegment currentActivitySegment = userPreferences.getCurrentActivitySegment();
        //If the activity was truly unknown store it should not go into this check
        if (currentActivitySegment == null || !currentActivitySegment.isUnknown() || UnknownActivityReason.NO_REASON.equals(currentActivitySegment.getUnknownReason())){
            // Without locationHealth nothing is recorded.
            if (deviceHealth.locationHealth != null) {
                //Check if location permission or location enabled
                UserActivity userActivity = new UserActivity(UserActivity.ActivityType.UNKNOWN, 100);
                ActivitySegment activitySegment = new ActivitySegment(userActivity);
                // LOCATION_DISABLED is tested first, so with location off and permission denied
                // the reason is LOCATION_DISABLED; with both fine no reason is set and no segment
                // is written.
                if (!deviceHealth.locationHealth.isLocationEnabled){
                    activitySegment.setUnknownReason(UnknownActivityReason.LOCATION_DISABLED);
                } else if (!deviceHealth.locationHealth.hasLocationPermission){
                    activitySegment.setUnknownReason(UnknownActivityReason.LOCATION_PERMISSION_DENIED);
                }

                //It true, add an unknown segment with the reason
                if(activitySegment.getUnknownReason() != null){
                    addActivityToDB(activitySegment, userActivity);
                }
            }
        } else {
            //Else check the priority of the reason
            if(currentActivitySegment.isUnknown()){
                // Reached for unknown segments whose reason is not NO_REASON, including a null
                // reason, which checkPriority then ignores.
                checkPriority(deviceHealth, currentActivitySegment);
            }

            //Priority LOCATION_DISABLED > LOCATION_PERMISSION_DENIED
        }
    }

    /**
     * Moves an unknown segment to the reason that now applies. E.g. with current reason
     * LOCATION_DISABLED, location now on and permission missing, the first test fails and the
     * second opens a LOCATION_PERMISSION_DENIED segment; with permission also granted, the third
     * test opens a NO_REASON placeholder. A reason that still matches the device state, or
     * SDK_INACTIVE while everything is fine, matches no branch and records nothing.
     */
    private void checkPriority(DeviceHealth deviceHealth, ActivitySegment currentActivitySegment) {
        if (deviceHealth.locationHealth != null){
            DeviceHealth.LocationHealth locationHealth = deviceHealth.locationHealth;

            //Check if location permission or location enabled
            UserActivity userActivity = new UserActivity(UserActivity.ActivityType.UNKNOWN, 100);
            ActivitySegment activitySegment = new ActivitySegment(userActivity);
            UnknownActivityReason currentReason = currentActivitySegment.getUnknownReason();

            if (currentReason != null){
                if (!locationHealth.isLocationEnabled && !currentReason.equals(UnknownActivityReason.LOCATION_DISABLED)){
                    activitySegment.setUnknownReason(UnknownActivityReason.LOCATION_DISABLED);
                } else if (locationHealth.isLocationEnabled && !locationHealth.hasLocationPermission && !currentReason.equals(UnknownActivityReason.LOCATION_PERMISSION_DENIED)){
                    activitySegment.setUnknownReason(UnknownActivityReason.LOCATION_PERMISSION_DENIED);
                } else if ((locationHealth.isLocationEnabled && currentReason.equals(UnknownActivityReason.LOCATION_DISABLED)) || (locationHealth.hasLocationPermission && currentReason.equals(UnknownActivityReason.LOCATION_PERMISSION_DENIED))){
                    userActivity = new UserActivity(UserActivity.ActivityType.UNKNOWN, 100);
                    activitySegment = new ActivitySegment(userActivity);
                    activitySegment.setUnknownReason(UnknownActivityReason.NO_REASON);
                }

                //It true, add an unknown segment with the reason
                if (activitySegment.getUnknownReason() != null){
                    addActivityToDB(activitySegment, userActivity);
                }
            }
        }
    }

    private void addActivityToDB(ActivitySegment activitySegment, UserActivity userActivity) {
        String currentTime;

        // An SDK_INACTIVE segment is dated from the stored heartbeat instead of now, and the
        // segment it replaces is ended at that same time.
        if (UnknownActivityReason.SDK_INACTIVE.equals(activitySegment.getUnknownReason())){
            currentTime = DateTimeUtility.getFormattedTime(userPreferences.getHeartbeat().longValue());
        } else {
            currentTime = DateTimeUtility.getCurrentTime();
        }

        ActivitySegment currentActivitySegment = userPreferences.getCurrentActivitySegment();

        // A known activity that follows a NO_REASON placeholder inherits the placeholder's lookup
        // id and start time, so the placeholder is taken over instead of ended and no end event is
        // sent for it.
        if (currentActivitySegment != null && currentActivitySegment.isUnknown() && UnknownActivityReason.NO_REASON.equals(currentActivitySegment.getUnknownReason()) && !activitySegment.isUnknown()){
            activitySegment.setLookupId(currentActivitySegment.getLookupId());
            currentTime = currentActivitySegment.getStartedAt();
        } else if (currentActivitySegment != null) {
            currentActivitySegment.setEndedAt(currentTime);
            dataManager.onActivitySegmentEndedEvent(currentActivitySegment);
        }

        // The listener is told between the end and start events.
        if (activityUpdateListener != null) {
            activityUpdateListener.onActivityRecognitionUpdate(userActivity);
        }

        activitySegment.setStartedAt(currentTime);
        dataManager.onActivitySegmentStartedEvent(activitySegment);
    }

    /**
     * True only for an ON_FOOT report while the last segment is WALK or RUN, so ON_FOOT cannot
     * replace an ongoing WALK or RUN segment.
     */
    private boolean isIgnoreONFOOTActivityUpdate(ActivitySegment currentActivitySegment, UserActivity userActivity) {
        if (currentActivitySegment != null
                && userActivity.getType() == UserActivity.ActivityType.ON_FOOT &&
                (currentActivitySegment.getType() == UserActivity.ActivityType.WALK || currentActivitySegment.getType() == UserActivity.ActivityType.RUN)) {
            return true;
        }
        return false;
    }

    /**
     * Opens an SDK_INACTIVE unknown segment unless the current segment is already unknown for any
     * reason. Passing null as the last segment skips the ON_FOOT check, and the UNKNOWN type skips
     * the location checks.
     */
    public void checkForSDKINActive() {
        ActivitySegment currentActivitySegment = userPreferences.getCurrentActivitySegment();

        if (currentActivitySegment == null || !currentActivitySegment.isUnknown()){
            UserActivity userActivity = new UserActivity(UserActivity.ActivityType.UNKNOWN, 100);
            startDetectedActivity(null, userActivity, UnknownActivityReason.SDK_INACTIVE);
        }
    }
}
