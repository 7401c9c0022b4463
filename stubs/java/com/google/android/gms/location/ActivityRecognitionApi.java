// Stand-in for Google Play services' ActivityRecognitionApi. Its host is not here, so no
// detector runs: the stand-in keeps the PendingIntent it is given, and a host or
// test sends results through it as intents carrying an ActivityRecognitionResult.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {

    private PendingIntent pendingIntent;

    ActivityRecognitionApi() {
    }

    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        this.pendingIntent = callbackIntent;
    }

    /**
     * Drops the kept PendingIntent when it matches the one given (PendingIntent equality).
     */
    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (pendingIntent != null && pendingIntent.equals(callbackIntent)) {
            pendingIntent = null;
        }
    }

    /**
     * The PendingIntent results are to be sent through, or null when no updates are requested.
     */
    public synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
