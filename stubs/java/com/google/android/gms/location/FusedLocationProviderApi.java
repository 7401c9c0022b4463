// Stand-in for Google Play services' FusedLocationProviderApi. Its host, the Play services app,
// is not here, so fixes are handed on from android.location.LocationManager's GPS provider
// (on a device the platform, under Robolectric its location shadow).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    /**
     * The platform listener registered for each fused listener, so removeLocationUpdates can undo
     * exactly what requestLocationUpdates did.
     */
    private final Map<LocationListener, android.location.LocationListener> platformListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Asks the GPS provider for fixes at the request's fastest interval and smallest displacement,
     * delivered on the main looper. A listener requested again replaces its earlier request.
     */
    @SuppressLint("MissingPermission")
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = getLocationManager(client);
        android.location.LocationListener previous = platformListeners.remove(listener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }

        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        platformListeners.put(listener, platformListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Math.min(request.getInterval(), request.getFastestInterval()),
                request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = platformListeners.remove(listener);
        if (platformListener != null) {
            getLocationManager(client).removeUpdates(platformListener);
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
