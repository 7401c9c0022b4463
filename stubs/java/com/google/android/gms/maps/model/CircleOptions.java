// Stand-in for Google Maps' CircleOptions (the maps library is not here): centre and radius of a
// new circle.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng center;

    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
