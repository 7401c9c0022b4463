// Stand-in for the maker's HyperLog library (com.dranetec.hyperlog, not served): writes each line
// to logcat and keeps it, formatted by the registered LogFormat, in memory until it is deleted
// (the SDK pushes the kept lines to its logs/ endpoint and then deletes them).
package com.dranetec.hyperlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class HyperLog {

    private static final List<String> deviceLogs = new ArrayList<>();

    private static final LogFormat defaultFormat = new LogFormat(null);

    private static final ThreadLocal<Boolean> formatting = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private static volatile LogFormat logFormat;

    private static volatile String senderName = "HyperLog";

    private static volatile String deviceUuid;

    private HyperLog() {
    }

    /**
     * Registers the format for the lines kept from now on. The sender is the app's package and the
     * uuid is this install's own, made once and kept in the app's preferences.
     */
    public static synchronized void initialize(Context context, LogFormat format) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        logFormat = format;
        senderName = appContext.getPackageName();
        SharedPreferences preferences = appContext.getSharedPreferences("com.dranetec.hyperlog", Context.MODE_PRIVATE);
        deviceUuid = preferences.getString("uuid", null);
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", deviceUuid).apply();
        }
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        keep("INFO", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        keep("WARN", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        keep("ERROR", tag, message);
    }

    public static void exception(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        keep("EXCEPTION", tag, message);
    }

    public static void exception(String tag, Exception exception) {
        exception(tag, String.valueOf(exception), exception);
    }

    public static void exception(String tag, String message, Exception exception) {
        Log.e(tag, String.valueOf(message), exception);
        keep("EXCEPTION", tag, message + (exception != null ? " " + Log.getStackTraceString(exception) : ""));
    }

    public static synchronized boolean hasPendingDeviceLogs() {
        return !deviceLogs.isEmpty();
    }

    /**
     * A copy of the kept lines, oldest first. They stay kept until deleted.
     */
    public static synchronized List<String> getDeviceLogsAsStringList() {
        return new ArrayList<>(deviceLogs);
    }

    /**
     * Deletes the oldest count lines (those pushed), keeping any logged since they were read.
     */
    public static synchronized void deleteLogs(int count) {
        deviceLogs.subList(0, Math.min(count, deviceLogs.size())).clear();
    }

    /**
     * The line is formatted outside the lock; a log call made by the format itself (it may call
     * back into the SDK) goes to logcat only, so formatting never recurses.
     */
    private static void keep(String logLevel, String tag, String message) {
        if (formatting.get()) {
            return;
        }
        formatting.set(true);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            LogFormat currentFormat = logFormat != null ? logFormat : defaultFormat;
            String line = currentFormat.getFormattedLogMessage(logLevel, tag + ": " + message,
                    format.format(new Date()), senderName, Build.VERSION.RELEASE, deviceUuid != null ? deviceUuid : "");
            synchronized (HyperLog.class) {
                deviceLogs.add(line);
            }
        } finally {
            formatting.set(false);
        }
    }
}
