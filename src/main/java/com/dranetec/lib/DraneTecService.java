/*
 * Runs location collection as a started Android service that holds one Play services client with
 * the location and activity-recognition APIs. Each start command stops the previous collector and
 * builds a new one: a MockLocationService in a mock session whose detector is mock, otherwise a
 * LocationService. The new collector gets the SDK controls from the intent or from the stored
 * controls. Updates begin at once if the client is connected, or from onConnected after connect()
 * completes. Both stop paths stop the collector and clear the field, and the static reference
 * points at the live instance until it is destroyed.
 */
package com.dranetec.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.activity.MockActivityDetector;
import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.location.BaseLocationService;
import com.dranetec.lib.location.LocationService;
import com.dranetec.lib.location.MockLocationService;

/**
 * The tracking service. It runs LocationService, or MockLocationService in a mock session, with
 * the SDK controls it is started with ("com.dranetec:SDKControls") and CoreManager as the
 * listener. Each start replaces the running collection.
 */
public class DraneTecService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = DraneTecService.class.getSimpleName();

    /**
     * The running service, or null.
     */
    public static DraneTecService draneTecService;

    /**
     * Built once in onCreate and shared by every collector this service creates. It is connected
     * on the first start command and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Collector of the latest start command. It is null before the first start and after either
     * stop path, which is why every caller checks it.
     */
    private BaseLocationService locationService;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static reference is cleared in onDestroy only while it still points at this
        // instance.
        draneTecService = this;
        // The client is only built here; connect() is deferred to onStartCommand.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DraneTecImpl draneTecImpl = DraneTecImpl.getInstance(this);
        CoreManager coreManager = draneTecImpl.coreManager;

        // With START_STICKY a restarted service can receive a null intent, so the stored controls
        // are used instead.
        SDKControls sdkControls = intent != null ? (SDKControls) intent.getSerializableExtra("com.dranetec:SDKControls") : null;
        if (sdkControls == null) {
            sdkControls = draneTecImpl.sdkControlsManager.getSDKControls(false);
        }

        // Stopping the old collector first keeps two collectors from delivering updates at the
        // same time.
        if (locationService != null) {
            locationService.stopUpdates();
        }
        // A mock session alone is not enough: without a MockActivityDetector the real
        // LocationService is used.
        if (draneTecImpl.userPreferences.isMockSession() && coreManager.activityDetector instanceof MockActivityDetector) {
            locationService = new MockLocationService(this, draneTecImpl.userPreferences, googleApiClient,
                    (MockActivityDetector) coreManager.activityDetector, coreManager, sdkControls);
        } else {
            locationService = new LocationService(this, draneTecImpl.userPreferences, googleApiClient,
                    coreManager, coreManager, sdkControls);
        }
        HyperLog.i(TAG, "DraneTecService started with " + sdkControls);

        // Updates start once the client is connected (at once if it already is).
        if (googleApiClient.isConnected()) {
            locationService.startUpdates();
        } else {
            // When the connection completes, onConnected starts whichever collector is current at
            // that time.
            googleApiClient.connect();
        }
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The guard covers a connection that completes after stopSelfService has already cleared
        // the collector.
        if (locationService != null) {
            locationService.startUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; the collector is left as it is.
        HyperLog.w(TAG, "GoogleApiClient connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        HyperLog.e(TAG, "GoogleApiClient connection failed: " + connectionResult);
    }

    /**
     * Stops collecting and the service itself.
     */
    public void stopSelfService() {
        if (locationService != null) {
            locationService.stopUpdates();
            locationService = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (locationService != null) {
            locationService.stopUpdates();
            locationService = null;
        }
        googleApiClient.disconnect();
        // This keeps a newer instance created in the meantime from being unset.
        if (draneTecService == this) {
            draneTecService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is start-only.
        return null;
    }
}
