// Stand-in for Google Play services' fused-location LocationListener. The Play services host is
// not here; FusedLocationProviderApi hands on fixes from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
