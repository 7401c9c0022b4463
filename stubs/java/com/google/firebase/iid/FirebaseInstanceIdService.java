// Stand-in for Firebase's FirebaseInstanceIdService: a Service whose onTokenRefresh subclasses may
// override. The stand-in's token (FirebaseInstanceId) never changes in a process, so nothing here
// calls onTokenRefresh by itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
