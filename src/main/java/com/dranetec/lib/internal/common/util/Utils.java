/*
 * Exposes device, battery, network, formatting and location helpers as static methods that all
 * forward to one shared MockableUtils instance. The instance is created lazily on first use, with
 * double-checked locking, unless one was supplied earlier through inject. Each public method first
 * calls initializeUtils and then delegates, so the static facade holds no logic of its own and
 * swapping the instance changes the behaviour of every method at once.
 */
package com.dranetec.lib.internal.common.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.dranetec.lib.models.DraneTecLocation;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Volatile is needed for double-checked locking: without it another thread could see a
     * non-null reference to a MockableUtils whose construction is not yet visible.
     */
    private static volatile MockableUtils mockableUtils;

    /**
     * Replaces the shared instance without locking; later calls use whatever was set last. Passing
     * null makes the next call create a fresh default MockableUtils.
     */
    public static void inject(MockableUtils mockableUtils) {
        Utils.mockableUtils = mockableUtils;
    }

    /**
     * The first null check skips the lock once an instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating an instance, so only one default is
     * built.
     */
    private static void initializeUtils() {
        if (Utils.mockableUtils == null) {
            synchronized (Utils.class) {
                if (Utils.mockableUtils == null) {
                    Utils.mockableUtils = new MockableUtils();
                }
            }
        }
    }

    public static boolean checkIfPowerSaverModeEnabled(Context context) {
        initializeUtils();
        return mockableUtils.checkIfPowerSaverModeEnabled(context);
    }
    public static String getDeviceId(Context context) {
        initializeUtils();
        return mockableUtils.getDeviceId(context);
    }

    public static String getOSVersion() {
        initializeUtils();
        return mockableUtils.getOSVersion();
    }

    public static String getSDKVersion() {
        initializeUtils();
        return mockableUtils.getSDKVersion();
    }

    public static String getDeviceModel() {
        initializeUtils();
        return mockableUtils.getDeviceModel();
    }

    public static String getDeviceManufacturer() {
        initializeUtils();
        return mockableUtils.getDeviceManufacturer();
    }

    public static String getTimezone() {
        initializeUtils();
        return mockableUtils.getTimezone();
    }

    public static HashMap<String, String> getBatteryHeader(Context context) {
        initializeUtils();
        return mockableUtils.getBatteryHeader(context);
    }

    public static double getBatteryPercentage(Context context) {
        initializeUtils();
        return mockableUtils.getBatteryPercentage(context);
    }

    public static String getBatteryChargingStatus(Context context) {
        initializeUtils();
        return mockableUtils.getBatteryChargingStatus(context);
    }

    public static String getBatteryPowerSource(Context context) {
        initializeUtils();
        return mockableUtils.getBatteryPowerSource(context);
    }

    /**
     * Returns Boolean rather than boolean like checkIfPowerSaverModeEnabled, passing through
     * whatever boxed value MockableUtils gives.
     */
    public static Boolean isPowerSaverModeEnabled(Context context) {
        initializeUtils();
        return mockableUtils.isPowerSaverModeEnabled(context);
    }

    public static String getLocationAccuracy(Context context) {
        initializeUtils();
        return mockableUtils.getLocationAccuracy(context);
    }

    public static String getNetworkType(Context context) {
        initializeUtils();
        return mockableUtils.getNetworkType(context);
    }

    public static String getMobileNetworkType(Context context) {
        initializeUtils();
        return mockableUtils.getMobileNetworkType(context);
    }

    public static String getNetworkState(Context context) {
        initializeUtils();
        return mockableUtils.getNetworkState(context);
    }

    public static String getNetworkOperatorName(Context context) {
        initializeUtils();
        return mockableUtils.getNetworkOperatorName(context);
    }

    /**
     * The comparison rules for the two positions, including any tolerance, are decided by
     * MockableUtils.
     */
    public static boolean isLatLngEqual(LatLng startPosition, LatLng finalPosition) {
        initializeUtils();
        return mockableUtils.isLatLngEqual(startPosition, finalPosition);
    }

    public static String writeDataToFile(List<?> data) {
        initializeUtils();
        return mockableUtils.writeDataToFile(data);
    }

    public static JSONArray getJSONArray(List<?> data){
        initializeUtils();
        return mockableUtils.getJSONArray(data);
    }

    public static String toCamelCase(String mixedString) {
        initializeUtils();
        return mockableUtils.toCamelCase(mixedString);
    }

    public static String toProperCase(String in) {
        initializeUtils();
        return mockableUtils.toProperCase(in);
    }

    public static String getAppVersion(Context context) {
        initializeUtils();
        return mockableUtils.getAppVersion(context);
    }

    public static String getPackageName(final Context context) {
        initializeUtils();
        return mockableUtils.getPackageName(context);
    }

    public static boolean isMyServiceRunning(Context context,Class<?> serviceClass) {
        initializeUtils();
        return mockableUtils.isMyServiceRunning(context,serviceClass);
    }

    /**
     * Takes the previous location and the new fix time in milliseconds; the threshold for
     * significantly older is decided by MockableUtils.
     */
    public static boolean isLocationSignificantlyOlder(DraneTecLocation lastLocation, long locationTimeInMilliseconds) {
        initializeUtils();
        return mockableUtils.isLocationSignificantlyOlder(lastLocation, locationTimeInMilliseconds);
    }

    /**
     * convertDpToPixel and convertPixelsToDp each take a Context along with the value and return
     * the converted float from MockableUtils.
     */
    public static float convertDpToPixel(float dp, Context context){
        initializeUtils();
        return mockableUtils.convertDpToPixel(dp,context);
    }

    public static float convertPixelsToDp(float px, Context context){
        initializeUtils();
        return mockableUtils.convertPixelsToDp(px,context);
    }
}
