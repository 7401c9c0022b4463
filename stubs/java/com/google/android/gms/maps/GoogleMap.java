// Stand-in for Google Maps' GoogleMap (the maps library is not here): it keeps what is put on
// the map and where the camera points, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options.getPosition());
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline();
        polyline.setPoints(options.getPoints());
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options.getCenter(), options.getRadius());
    }

    /**
     * Padding only changes what a drawn map would leave free; nothing is drawn here.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.getTarget());
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
