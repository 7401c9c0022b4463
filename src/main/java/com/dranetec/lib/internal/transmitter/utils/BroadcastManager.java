/*
 * Every method receives the user id the change concerns. The three action methods also receive the
 * action id, and assignment and completion add its lookup id, which cancellation does not pass.
 */
package com.dranetec.lib.internal.transmitter.utils;

import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.models.DraneTecLocation;

/**
 * The SDK's broadcasts of tracking, location, activity and action changes.
 */
public interface BroadcastManager {

    void userCurrentLocationBroadcast(DraneTecLocation location, String userId);

    void userCurrentActivityChange(UserActivity userActivity, String userId);

    void userTrackingStartedBroadcast(String userId);

    void userTrackingEndedBroadcast(String userId);

    void userActionAssignedBroadcast(String userId, String actionId, String lookupId);

    void userActionCompletedBroadcast(String userId, String actionId, String lookupId);

    void userActionCancelledBroadcast(String userId, String actionId);
}
