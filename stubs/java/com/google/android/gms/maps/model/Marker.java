// Stand-in for Google Maps' Marker (the maps library is not here): a plain holder of the state
// MarkerAnimation moves and turns.
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;

    private float rotation;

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

    /**
     * The anchor only places a drawn info window; nothing is drawn here.
     */
    public void setInfoWindowAnchor(float anchorU, float anchorV) {
    }
}
