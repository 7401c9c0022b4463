/*
 * Reads device and platform state (power saving, battery, network, telephony, location mode, app
 * and device identity) and turns each reading into a plain string or number, alongside small
 * helpers for JSON, word casing, dp and pixel conversion and location age. The three battery reads
 * share getBatteryIntent, and getNetworkType and getNetworkState share getActiveNetworkInfo.
 * getBatteryHeader gathers four of these reads into one map of header values. The class keeps no
 * instance state; only getDeviceId persists anything, in shared preferences.
 */
package com.dranetec.lib.internal.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.models.DraneTecLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;

/**
 * The device reads behind Utils, as instance methods so tests can replace them (Utils.inject).
 */
public class MockableUtils {

    private static final String TAG = MockableUtils.class.getSimpleName();

    /**
     * The SDK version, as CustomLogFormat names it.
     */
    private static final String SDK_VERSION = "0.6.6";

    /**
     * A last location older than this, next to a newer fix, counts as significantly older.
     */
    private static final long SIGNIFICANTLY_OLDER_MILLIS = 2 * 60 * 1000;

    /**
     * False when the power service is missing, so a missing service reads as power saving off.
     */
    public boolean checkIfPowerSaverModeEnabled(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    /**
     * The platform's ANDROID_ID; where there is none, an id of this install's own, kept in
     * preferences.
     */
    public String getDeviceId(Context context) {
        // An empty or null ANDROID_ID falls through to the stored id; a non-empty one is returned
        // as is and nothing is stored.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (HTTextUtils.isEmpty(deviceId)) {
            SharedPreferences preferences = context.getSharedPreferences("com.dranetec:SharedPreference", Context.MODE_PRIVATE);
            // The stored id, once written, is returned on every later call, so the fallback id
            // stays the same for the install.
            deviceId = preferences.getString("com.dranetec:Device.ID", null);
            if (HTTextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                // apply() writes in the background; the new id is returned at once, without
                // waiting for the write.
                preferences.edit().putString("com.dranetec:Device.ID", deviceId).apply();
            }
        }
        return deviceId;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getTimezone() {
        // The zone's ID as the platform knows it, such as "Europe/Berlin", not an offset.
        return TimeZone.getDefault().getID();
    }

    public HashMap<String, String> getBatteryHeader(Context context) {
        HashMap<String, String> header = new HashMap<>();
        // The percentage is a double turned to text, so a full battery gives "100.0". Each of the
        // three battery reads fetches the battery broadcast on its own.
        header.put("Device-Battery", String.valueOf(getBatteryPercentage(context)));
        header.put("Device-Charging-Status", getBatteryChargingStatus(context));
        header.put("Device-Power-Source", getBatteryPowerSource(context));
        header.put("Device-Power-Saver", String.valueOf(isPowerSaverModeEnabled(context)));
        return header;
    }

    /**
     * 0 to 100 from the last battery broadcast; without one, the battery manager's capacity.
     */
    public double getBatteryPercentage(Context context) {
        // Null when no battery broadcast is available; the extras are then never read.
        Intent battery = getBatteryIntent(context);
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Both extras default to -1, and scale must be above zero to divide. For example,
            // level 45 and scale 50 give 90.0.
            if (level >= 0 && scale > 0) {
                return level * 100.0 / scale;
            }
        }
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The capacity is an integer percentage; -1 when the battery service is missing.
        return batteryManager != null ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
    }

    /**
     * "charging", "discharging", "full", "not_charging" or "unknown".
     */
    public String getBatteryChargingStatus(Context context) {
        Intent battery = getBatteryIntent(context);
        // -1 matches no case, so no broadcast reads as "unknown".
        int status = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "not_charging";
            default:
                return "unknown";
        }
    }

    /**
     * "ac", "usb", "wireless", or "battery" when unplugged.
     */
    public String getBatteryPowerSource(Context context) {
        Intent battery = getBatteryIntent(context);
        // The default of 0 matches no plug constant, so an unplugged device and any other value
        // both give "battery".
        int plugged = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "ac";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "usb";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "wireless";
            default:
                return "battery";
        }
    }

    public Boolean isPowerSaverModeEnabled(Context context) {
        // Same answer as checkIfPowerSaverModeEnabled, boxed.
        return checkIfPowerSaverModeEnabled(context);
    }

    /**
     * The location mode: "high_accuracy", "battery_saving", "sensors_only" or "disabled".
     */
    public String getLocationAccuracy(Context context) {
        // The setting defaults to off when it is absent, and any mode not matched below also reads
        // as "disabled".
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        switch (mode) {
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                return "high_accuracy";
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                return "battery_saving";
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                return "sensors_only";
            default:
                return "disabled";
        }
    }

    /**
     * "wifi", "mobile", "ethernet" or another lower-case type name; "none" without a network.
     */
    public String getNetworkType(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null) {
            return "none";
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                // Lower-cased with Locale.US, so the result does not depend on the device's
                // language.
                return networkInfo.getTypeName().toLowerCase(Locale.US);
        }
    }

    /**
     * "2G", "3G", "4G" or "unknown", from the telephony network type.
     */
    public String getMobileNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType;
        // A missing telephony service, or a SecurityException from the call, both count as an
        // unknown type.
        try {
            networkType = telephonyManager != null ? telephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } catch (SecurityException e) {
            networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            // Only LTE maps to "4G"; any type not listed here, including newer ones, gives
            // "unknown".
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "unknown";
        }
    }

    /**
     * "connected", "connecting", "disconnected" or "disconnecting"; "disconnected" without a
     * network.
     */
    public String getNetworkState(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null) {
            return "disconnected";
        }
        // The lower-cased name of the state enum, e.g. CONNECTED gives "connected"; the platform
        // enum also has SUSPENDED and UNKNOWN, which come out as "suspended" and "unknown".
        return networkInfo.getState().name().toLowerCase(Locale.US);
    }

    public String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when there is no telephony service.
        return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
    }

    /**
     * Equal when both are null, or both hold the same latitude and longitude.
     */
    public boolean isLatLngEqual(LatLng startPosition, LatLng finalPosition) {
        // LatLng equality compares both coordinates exactly, so positions a tiny fraction of a
        // degree apart are unequal.
        return startPosition == null ? finalPosition == null : startPosition.equals(finalPosition);
    }

    /**
     * Writes the list as JSON to a new temporary file and returns its path; null on failure.
     */
    public String writeDataToFile(List<?> data) {
        try {
            // Created in the default temp directory under a unique name that starts
            // "dranetec_data" and ends ".json".
            File file = File.createTempFile("dranetec_data", ".json");
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(new Gson().toJson(data).getBytes("UTF-8"));
            } finally {
                outputStream.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, from creating the file to writing it, is logged and gives null.
            HyperLog.exception(TAG, "writeDataToFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * The list as a JSON array; null when it cannot be built.
     */
    public JSONArray getJSONArray(List<?> data) {
        try {
            // Gson serializes the list and org.json parses that text back, so each item appears as
            // its Gson JSON form.
            return new JSONArray(new Gson().toJson(data));
        } catch (Exception e) {
            HyperLog.exception(TAG, "getJSONArray: " + e.getMessage());
            return null;
        }
    }

    /**
     * Words split at "_" or spaces, each in proper case, joined by spaces: "on_foot" gives
     * "On Foot".
     */
    public String toCamelCase(String mixedString) {
        if (mixedString == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Runs of underscores or whitespace split words. A leading separator leaves an empty first
        // part, which the check below skips: "_on__foot" gives "", "on" and "foot", and then "On
        // Foot".
        for (String word : mixedString.split("[_\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            // A space goes only between words, so the result has no leading or trailing space.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(toProperCase(word));
        }
        return builder.toString();
    }

    /**
     * First letter upper case, the rest lower case: "dRIVE" gives "Drive".
     */
    public String toProperCase(String in) {
        if (HTTextUtils.isEmpty(in)) {
            return in;
        }
        // Locale.US keeps casing the same on every device language, such as Turkish, where "i"
        // would otherwise upper-case differently.
        return in.substring(0, 1).toUpperCase(Locale.US) + in.substring(1).toLowerCase(Locale.US);
    }

    public String getAppVersion(Context context) {
        try {
            // Any failure to look up this package gives null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    @SuppressWarnings("deprecation")
    public boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Matches by fully qualified class name. On newer Android versions this list holds
            // only the calling app's own services.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service != null && serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when there is no last location (or no time on it), or when it was recorded more than
     * two minutes before the given time.
     */
    public boolean isLocationSignificantlyOlder(DraneTecLocation lastLocation, long locationTimeInMilliseconds) {
        // A null location, a null recordedAt or text that does not parse all give null, and so
        // true.
        Date lastLocationTime = lastLocation != null ? DateTimeUtility.getFormattedDate(lastLocation.getRecordedAt()) : null;
        if (lastLocationTime == null) {
            return true;
        }
        // Strictly greater: last at 10:00:00.000 and a fix at 10:02:00.000 give 120000, not older;
        // one millisecond later gives true. A fix earlier than the last location gives a negative
        // difference and so false.
        return locationTimeInMilliseconds - lastLocationTime.getTime() > SIGNIFICANTLY_OLDER_MILLIS;
    }

    public float convertDpToPixel(float dp, Context context) {
        // The scale is densityDpi over the 160 dpi baseline; at 480 dpi, 10 dp gives 30 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public float convertPixelsToDp(float px, Context context) {
        // The inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private Intent getBatteryIntent(Context context) {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery broadcast. The application context is used so the call does not go through the
        // caller's context.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is missing or no network is active.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
