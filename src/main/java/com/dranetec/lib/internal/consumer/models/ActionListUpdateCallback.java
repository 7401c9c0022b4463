package com.dranetec.lib.internal.consumer.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Told of every point MarkerAnimation.interpolateLatLng computes between two locations of an
 * action's user.
 */
public interface ActionListUpdateCallback {
    void onLocationUpdated(String actionID, LatLng previous, LatLng current, List<LatLng> points);
}
