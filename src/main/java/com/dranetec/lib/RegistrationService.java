package com.dranetec.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.models.UserPushToken;

/**
 * The GCM path of push registration: fetches this install's token, stores it as the GCM token and
 * posts it to gcmdevices/.
 */
public class RegistrationService extends Service {

    private static final String TAG = RegistrationService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DraneTecImpl draneTecImpl = DraneTecImpl.getInstance(this);
        String gcmToken = FirebaseInstanceId.getInstance().getToken();
        if (!HTTextUtils.isEmpty(gcmToken)) {
            // setGcmToken only replaces a GCM token already kept, so the first one is stored whole.
            UserPushToken userPushToken = new UserPushToken();
            userPushToken.pushRegistrationType = "GCM";
            userPushToken.pushToken = gcmToken;
            draneTecImpl.userPreferences.setPushToken(userPushToken);
            HyperLog.i(TAG, "Gcm Token registered successfully");
            draneTecImpl.coreManager.userAPIService.postRegistrationToken();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
