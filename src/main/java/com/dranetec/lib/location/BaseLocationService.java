/*
 * Holds the dependencies every location source shares: Android context, user preferences, the
 * Google API client, the location listener and SDK controls. It also declares the start and stop
 * pair that each subclass implements to begin and end delivering updates.
 */
package com.dranetec.lib.location;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.listeners.LocationUpdateListener;

public abstract class BaseLocationService {

    public Context context;

    public UserPreferences userPreferences;

    public GoogleApiClient mGoogleApiClient;

    LocationUpdateListener locationUpdateListener;

    SDKControls sdkControls;

    /**
     * The constructor is package-private, so only classes in this package can subclass it.
     */
    BaseLocationService(Context context, UserPreferences userPreferences, GoogleApiClient apiClient, LocationUpdateListener locationUpdateListener, SDKControls sdkControls) {

        this.context = context;

        this.userPreferences = userPreferences;

        this.mGoogleApiClient = apiClient;

        this.locationUpdateListener = locationUpdateListener;

        this.sdkControls = sdkControls;
    }

    public abstract void startUpdates();

    public abstract void stopUpdates();
}
