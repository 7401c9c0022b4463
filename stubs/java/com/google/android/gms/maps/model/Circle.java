// Stand-in for Google Maps' Circle (the maps library is not here): a centre and a radius in
// metres, drawn by nothing.
package com.google.android.gms.maps.model;

public class Circle {

    private LatLng center;

    private double radius;

    public Circle(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
