/*
 * Adds nothing to BaseActivityDetector; it only forwards its constructor arguments, so it offers
 * the inherited segment methods without ActivityDetector's history vote.
 */
package com.dranetec.lib.activity;

import android.content.Context;

import com.dranetec.lib.data.SDKDataManager;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.listeners.ActivityRecognitionUpdateListener;

public class MockActivityDetector extends BaseActivityDetector{

    public MockActivityDetector(Context context, UserPreferences userPreferences, SDKDataManager dataManager, ActivityRecognitionUpdateListener activityUpdateListener) {
        super(context, userPreferences, dataManager, activityUpdateListener);
    }

}
