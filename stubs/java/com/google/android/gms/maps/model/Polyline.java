// Stand-in for Google Maps' Polyline (the maps library is not here): a plain holder of the
// points MarkerAnimation sets.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private List<LatLng> points = new ArrayList<>();

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
