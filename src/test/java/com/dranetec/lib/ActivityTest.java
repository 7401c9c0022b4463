package com.dranetec.lib;

import android.content.Intent;

import com.dranetec.lib.internal.common.util.UserPreferencesImpl;
import com.dranetec.lib.internal.consumer.view.Placeline.PlacelineData;
import com.dranetec.lib.internal.consumer.view.Placeline.Segment;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An activity result of "still" opens a stop segment, which the API's placeline shows; a
 * walking result is predicted as walking.
 */
public class ActivityTest extends SdkTestBase {

    @Test
    public void stillResultOpensAStopSegment() {
        initializeWithUser("+919800000008");
        startTrackingWithService();
        feedLocation(28.6139, 77.2090);

        // The result travels as an extra on an intent addressed to the service. Its confidence of
        // 100 makes it the only candidate activity.
        Intent result = new Intent(app, ActivityRecognitionService.class);
        result.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(DetectedActivity.STILL, 100))));
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(ActivityRecognitionService.class, result).create().startCommand(0, 1);

        assertEquals(UserActivity.ActivityType.STOP,
                UserPreferencesImpl.getInstance(app).getCurrentActivitySegment().getType());
        assertTrue(storedEventTypes().contains("activity.started"));
        awaitEventsPosted();

        Answer placeline = new Answer();
        DraneTec.getUserPlaceline(null, placeline);
        await(placeline);
        // Any one stop segment among those returned is enough to pass.
        boolean stop = false;
        for (Segment segment : ((PlacelineData) placeline.success.getResponseObject()).getSegments())
            stop |= segment.isStop();
        assertTrue(stop);

        // A walking result: the Markov prediction (walk) is the most probable activity.
        result.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(DetectedActivity.WALKING, 100))));
        Robolectric.buildService(ActivityRecognitionService.class, result).create().startCommand(0, 1);
        // No log line containing that text means the walking result agreed with the prediction.
        assertEquals(0, logged("diff from Markov Prediction"));
    }
}
