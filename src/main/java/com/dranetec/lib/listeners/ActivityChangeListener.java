/*
 * Callback receiving a UserActivity whenever the user's activity changes.
 */
package com.dranetec.lib.listeners;

import com.dranetec.lib.internal.transmitter.models.UserActivity;

public interface ActivityChangeListener {
    void onActivityChanged(UserActivity userActivity);
}
