// Stand-in for Google Play services' ActivityRecognitionApi. Its host is not here, so no
// detector runs: results reach the SDK as intents carrying an ActivityRecognitionResult, sent by a
// host or test to the service the callback PendingIntent names.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {

    ActivityRecognitionApi() {
    }

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
    }
}
