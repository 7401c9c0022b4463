/*
 * Starts and stops fused location updates and activity recognition through the shared
 * GoogleApiClient. Each location the fused provider reports is filtered before it goes to the
 * location listener with the current time. startUpdates first builds or refreshes the
 * LocationRequest from SDK controls. It requests location updates only if the client is connected,
 * location is enabled and permission is held. Activity updates are sent to
 * ActivityRecognitionService through a PendingIntent. stopUpdates removes both registrations, and
 * failures are logged through HyperLog instead of being thrown.
 */
package com.dranetec.lib.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.ActivityRecognitionService;
import com.dranetec.lib.DraneTecUtils;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.internal.transmitter.models.SensorData;
import com.dranetec.lib.internal.transmitter.models.SensorLog;
import com.dranetec.lib.listeners.LocationUpdateListener;
import com.dranetec.lib.listeners.SensorUpdateListener;

/**
 * To help initialize and stop location/activity/sensor updates
 *
 */
public class LocationService extends BaseLocationService implements LocationListener, SensorEventListener {

    private static final String TAG = LocationService.class.getSimpleName();

    private LocationRequest mLocationRequest;

    private SensorUpdateListener sensorUpdateListener;

    private SensorManager mSensorManager;

    private Sensor mGyroscopeSensor;

    private Sensor mAccelerometerSensor;

    private Sensor mStepDetectorSensor;

    private Sensor mStepCounterSensor;

    public LocationService(Context context, UserPreferences userPreferences, GoogleApiClient apiClient, LocationUpdateListener locationUpdateListener, SensorUpdateListener sensorUpdateListener, SDKControls sdkControls) {

        super(context, userPreferences, apiClient, locationUpdateListener, sdkControls);

        this.sensorUpdateListener = sensorUpdateListener;
    }

    private void initializeSensors() {

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        }
    }

    public void startUpdates() {
        // With no client, nothing starts. Each step catches its own exceptions, so a failure in
        // location polling still lets activity recognition be requested.
        if (mGoogleApiClient != null) {
            startLocationPolling();
            startActivityRecognition();
        }
    }

    /**
     * Checks that the client is connected, location is enabled and location permission is
     * available; if so, requests fused location updates.
     */
    @SuppressLint("MissingPermission")
    private void startLocationPolling() {

        // createLocationRequest runs before the connection check, so the request reflects the
        // current SDK controls. When the client is not connected, this method only logs and
        // returns, and no location updates are registered by this call.
        try {
           createLocationRequest();
           if (mGoogleApiClient.isConnected()) {

                //Check for GPS Enabled/Disabled
                if (DraneTecUtils.isLocationEnabled(context)) {

                    if (!DraneTecUtils.isLocationPermissionAvailable(context)) {

                        HyperLog.e(TAG, "Location Permission unavailable, startLocationPolling failed");
                    } else {

                        // Passing this as the LocationListener routes fixes to onLocationChanged.
                        // stopLocationPolling removes updates with the same instance.
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

                        HyperLog.i(TAG, "FusedLocation Updates Initiated!");
                    }

                } else {

                    HyperLog.e(TAG, "Could not initiate startLocationPolling: locationEnabled: " + DraneTecUtils.isLocationEnabled(context));
                }
            } else {

                HyperLog.w(TAG, "GoogleAPIClient not connected yet. Retrying to connect");
            }

        } catch (Exception e) {

            HyperLog.e(TAG, "Exception occurred while startLocationPolling: " + e.getMessage());
        }
    }

    /**
     * Requests activity recognition updates at the minimum duration interval
     */
    private void startActivityRecognition() {
        try {
            // The minimum duration is treated as seconds and turned into milliseconds; for
            // example, 30 gives 30000.
            long detectionInterval = sdkControls.getMinimumDuration().intValue() * 1000;

            // The PendingIntent targets ActivityRecognitionService, so detected activities are
            // delivered there and not to this class.
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                    mGoogleApiClient,
                    detectionInterval,
                    getActivityRecognitionPendingIntent());
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while startActivityRecognition: " + e);
        }
    }

    private void startListeningForSensorUpdates() {
        mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mGyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Callback from FusedLocationApi when location is changed
     * send the updated location to locationUpdateListener
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {

        // Null fixes and fixes whose latitude or longitude is exactly 0 are only logged, never
        // forwarded.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {

            // The mock check applies only when preferences disallow mock locations; when they are
            // allowed, mock fixes pass through like real ones.
            if(!userPreferences.areMockLocationsAllowed()) {

                if(DraneTecUtils.isMockLocation(location)) {

                    Log.e(TAG, "Mock Location Removed: "+location);
                    HyperLog.e(TAG, "Mock Location Removed: "+location);
                    return;
                }
            }

            HyperLog.i(TAG, "Location Changed: "+location.toString());

            // The time sent is the current time at delivery, not the fix's own timestamp.
            locationUpdateListener.onLocationUpdate(location, DateTimeUtility.getCurrentTime());
        } else {

            HyperLog.e(TAG,
                    "Invalid Location received in onLocationChanged: " + (location != null ? location.toString() : "null"));
        }
    }

    /*
     * Sensor Listener
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        HyperLog.i(TAG, "Sensor Log Changed:");
    }

    private SensorLog getSensorLogForSensorEvents(SensorEvent event) {
        SensorLog sensorLog = new SensorLog(userPreferences.getUserId(), event.sensor.getType());

        try {

            switch (event.sensor.getType()) {

                case Sensor.TYPE_ACCELEROMETER:
                    sensorLog.setData(new SensorData.AccelerometerData(event.values[0], event.values[1], event.values[2]));
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    sensorLog.setData(new SensorData.GyroscopeData(event.values[0], event.values[1], event.values[2]));
                    break;
                case Sensor.TYPE_STEP_DETECTOR:
                    // SensorEvent.timestamp is in nanoseconds, so dividing by 1,000,000 gives
                    // milliseconds before formatting.
                    sensorLog.setData(new SensorData.StepDetectorData(DateTimeUtility.getFormattedTime(event.timestamp / 1000000)));
                    break;
                case Sensor.TYPE_STEP_COUNTER:
                    String startTime = DateTimeUtility.getFormattedTime(SystemClock.elapsedRealtime());
                    String endTime = DateTimeUtility.getFormattedTime(event.timestamp/1000000);
                    sensorLog.setData(new SensorData.StepCounterData(event.values[0], startTime, endTime));
                    break;
                default:
                    // Sensor types other than the four handled return null without logging.
                    return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            HyperLog.exception(TAG, e);
            // Any exception while reading values, such as a shorter values array than expected,
            // turns the result into null.
            sensorLog = null;
        }

        return sensorLog;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stop all the updates initiated for motion.
     */
    public void stopUpdates() {
        // This uses the same guard as startUpdates; without a client, nothing was registered and
        // nothing is removed.
        if(mGoogleApiClient != null) {
            stopLocationPolling();
            stopActivityRecognition();
        }
    }

    /**
     * METHOD TO STOP FUSED LOCATION UPDATES
     */
    private void stopLocationPolling() {
        try {
            if (mGoogleApiClient.isConnected()) {
                // Removal is skipped while disconnected, and any exception is only logged.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while stopLocationPolling: " + e);
        }
    }

    private void stopActivityRecognition() {
        try {
            // The null check repeats the guard in stopUpdates, so this method also works when
            // called on its own.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                        mGoogleApiClient,
                        getActivityRecognitionPendingIntent());
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while stopActivityRecognition: " + e);
        }
    }

    private void stopListeningForSensorUpdates() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * Generating Params for location requests
     */
    private void createLocationRequest() {
        // One LocationRequest is created and reused. Every call overwrites its settings, so
        // changed SDK controls take effect on the next startUpdates.
        if(mLocationRequest == null) {

            mLocationRequest = new LocationRequest();
        }

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval and fastest interval are set equal; for example, a minimum duration of 10
        // gives 10000 ms for both. Smallest displacement, in meters, also holds back updates until
        // the device has moved at least that far.
        mLocationRequest.setInterval(sdkControls.getMinimumDuration() * 1000);
        mLocationRequest.setFastestInterval(sdkControls.getMinimumDuration() * 1000);
        mLocationRequest.setSmallestDisplacement(sdkControls.getMinimumDisplacement());
    }

    private PendingIntent getActivityRecognitionPendingIntent() {
        final Intent activityIntent = new Intent(context, ActivityRecognitionService.class);
        // The same component, request code 0 and FLAG_UPDATE_CURRENT yield a matching
        // PendingIntent on every call. This lets removeActivityUpdates in stopActivityRecognition
        // match the registration made in startActivityRecognition.
        return PendingIntent.getService(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
