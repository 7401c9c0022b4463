// Stand-in for Firebase's FirebaseInstanceIdService: the Service the app's
// MyFirebaseInstanceIDService extends. The stand-in's token (FirebaseInstanceId) never changes in
// a process, so there is no refresh to tell of.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
