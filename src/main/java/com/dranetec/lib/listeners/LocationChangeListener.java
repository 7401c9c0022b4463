package com.dranetec.lib.listeners;

import android.location.Location;

public interface LocationChangeListener {
    /**
     * @param time the DateTimeUtility time of the fix
     */
    void onLocationChanged(Location location, String time);
}
