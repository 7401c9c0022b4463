// Stand-in for Google Play services' places Place (a place picked in the Places UI, which is not
// here): the members ActionParamsBuilder.setExpectedPlace reads.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();

    CharSequence getName();

    CharSequence getAddress();
}
