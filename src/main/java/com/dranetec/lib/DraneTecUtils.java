package com.dranetec.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.dranetec.lib.internal.common.util.HTTextUtils;

/**
 * Checks of the device and the SDK's set-up that the SDK makes before and while it works.
 */
public class DraneTecUtils {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String PLAY_SERVICES_LOCATION_API = "com.google.android.gms.location.LocationServices";

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isLocationPermissionAvailable(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * High accuracy means the GPS provider is on.
     */
    public static boolean isLocationAccuracyHigh(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isMockLocation(Location location) {
        return location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && location.isFromMockProvider();
    }

    /**
     * The SDK reaches Play services through their client library's location API; available means
     * that library is linked into the app.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        return HTTextUtils.isEmpty(getPlayServicesError(context));
    }

    /**
     * Empty when Play services are available, else what is missing.
     */
    public static String getPlayServicesError(Context context) {
        try {
            Class.forName(PLAY_SERVICES_LOCATION_API);
            return "";
        } catch (ClassNotFoundException e) {
            return "Play services location API missing: " + PLAY_SERVICES_LOCATION_API;
        }
    }

    /**
     * The installed Play services app's version, or null when it is not installed.
     */
    public static String getPlayServicesVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPublishableKeyConfigured(Context context) {
        return !HTTextUtils.isEmpty(DraneTec.getPublishableKey(context));
    }
}
