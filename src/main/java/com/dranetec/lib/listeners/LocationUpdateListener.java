package com.dranetec.lib.listeners;

import android.location.Location;

public interface LocationUpdateListener {
    /**
     * @param time the DateTimeUtility time of the fix
     */
    void onLocationUpdate(Location location, String time);
}
