// Stand-in for Google Maps' CameraUpdate (the maps library is not here): the point the camera
// moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }

    LatLng getTarget() {
        return target;
    }
}
