// Stand-in for Google Play services' ActivityRecognition entry point. See ActivityRecognitionApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {

    public static final Api<Void> API = new Api<>();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
