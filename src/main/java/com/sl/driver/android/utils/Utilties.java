/*
 * Holds the app's small shared helpers: font loading from assets, short toasts, logout, the
 * device's Android id, arrival-time formatting and stack-trace logging. Each method is static and
 * keeps no state, so the methods can be called in any order.
 */
package com.sl.driver.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utilties {

    private static final String TAG = "Utilties";

    /**
     * Each call builds a new Typeface from the asset file.
     */
    public static Typeface getTypeFaceBold(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/bold.ttf");
    }

    public static Typeface getTypeFaceRegular(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/regular.ttf");
    }

    public static void showToastWithMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forgets the stored driver (phone, id, name, token and tracking id), so isLoggedIn turns false.
     */
    public static void doLogout(Context context) {
        // clear() drops every key in this preferences file, not just the driver's. apply() changes
        // the in-memory copy at once and writes to disk in the background.
        UserPreference.prefs(context).edit().clear().apply();
    }

    /**
     * Reads the platform's ANDROID_ID secure setting through the context's content resolver.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "08:05:00" (the backend's arrival time) becomes "08:05 AM"; a time it cannot read is shown as
     * given.
     */
    public static String transformTimeFormat(String time) {
        try {
            // The input is parsed as a 24-hour time and formatted as 12-hour time with a marker.
            // For example, "14:30:00" gives "02:30 PM".
            return new SimpleDateFormat("hh:mm a", Locale.US)
                    .format(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(time));
        } catch (ParseException | NullPointerException e) {
            return time;
        }
    }

    public static void logException(Exception e, int logPriority) {
        // The whole stack trace is written as one entry at the caller's priority, such as
        // Log.DEBUG, under the "Utilties" tag.
        Log.println(logPriority, TAG, Log.getStackTraceString(e));
    }
}
