package com.dranetec.lib.internal.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's time strings: ISO-8601 in UTC with milliseconds, e.g. "2018-03-01T09:30:00.000Z".
 * The fixed width and zone make them sort as text (SQLite compares recorded_at as TEXT), and
 * getFormattedDate parses them back.
 */
public class DateTimeUtility {

    private static final String HT_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat getDateFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat dateFormat = new SimpleDateFormat(HT_DATETIME_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    public static String getCurrentTime() {
        return getFormattedTime(new Date());
    }

    public static String getFormattedTime(Date date) {
        return getDateFormat().format(date);
    }

    public static String getFormattedTime(long timeInMillis) {
        return getFormattedTime(new Date(timeInMillis));
    }

    /**
     * The time the given number of milliseconds before now.
     */
    public static String getFormattedTimeInPast(long timeInMillis) {
        return getFormattedTime(new Date(System.currentTimeMillis() - timeInMillis));
    }

    /**
     * Null for null or unparsable text.
     */
    public static Date getFormattedDate(String time) {
        if (time == null) {
            return null;
        }
        try {
            return getDateFormat().parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
