// Stand-in for Google Play services' LocationServices entry point. The Play services host is
// not here; FusedLocationApi hands on fixes from android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Void> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
