// Stand-in for Google Maps' MapView (the maps library is not here): an empty view that hands out
// one GoogleMap stand-in, which keeps the markers, lines, circles and camera it is given and draws
// nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
