package com.dranetec.lib.internal.consumer.view;

import com.google.android.gms.maps.model.LatLng;

/**
 * Straight-line interpolation between two points, taking the short way across the 180th
 * meridian. Fractions outside 0..1 extrapolate along the same line.
 */
public class LatLngInterpolator {

    public LatLng interpolate(float fraction, LatLng a, LatLng b) {
        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lngDelta = b.longitude - a.longitude;
        if (Math.abs(lngDelta) > 180) {
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + a.longitude;
        if (lng > 180) {
            lng -= 360;
        } else if (lng < -180) {
            lng += 360;
        }
        return new LatLng(lat, lng);
    }
}
