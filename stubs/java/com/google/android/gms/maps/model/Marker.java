// Stand-in for Google Maps' Marker (the maps library is not here): a plain holder of the state
// MarkerAnimation moves and turns.
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;

    private float rotation;

    private float infoWindowAnchorU = 0.5f;

    private float infoWindowAnchorV = 0f;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        this.infoWindowAnchorU = anchorU;
        this.infoWindowAnchorV = anchorV;
    }
}
