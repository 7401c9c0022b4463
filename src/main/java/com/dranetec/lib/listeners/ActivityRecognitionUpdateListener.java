/*
 * Callback receiving each UserActivity that activity recognition reports.
 */
package com.dranetec.lib.listeners;

import com.dranetec.lib.internal.transmitter.models.UserActivity;

public interface ActivityRecognitionUpdateListener {
    void onActivityRecognitionUpdate(UserActivity userActivity);
}
