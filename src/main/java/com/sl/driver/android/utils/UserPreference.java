package com.sl.driver.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The logged-in driver, kept in the app's shared preferences. A driver counts as logged in once
 * verification has stored the token, the last value it saves.
 */
public class UserPreference {

    private static final String PREFS = "sl_driver_prefs";

    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_DRIVER_ID = "driver_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_IMAGE = "user_image";
    private static final String KEY_DRANETEC_USER_ID = "dranetec_user_id";

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void save(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static String get(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(getUserToken(context));
    }

    public static void savePhoneNumber(String phoneNumber, Context context) {
        save(KEY_PHONE, phoneNumber, context);
    }

    public static String getPhoneNumber(Context context) {
        return get(KEY_PHONE, context);
    }

    public static void saveDriverId(String driverId, Context context) {
        save(KEY_DRIVER_ID, driverId, context);
    }

    public static void saveName(String name, Context context) {
        save(KEY_NAME, name, context);
    }

    public static String getName(Context context) {
        return get(KEY_NAME, context);
    }

    public static void saveUserToken(String token, Context context) {
        save(KEY_TOKEN, token, context);
    }

    public static String getUserToken(Context context) {
        return get(KEY_TOKEN, context);
    }

    /** Nothing stores an image for a driver; requests send it empty. */
    public static String getUserImageUrl(Context context) {
        return get(KEY_USER_IMAGE, context);
    }

    public static void saveDraneTecUserId(String id, Context context) {
        save(KEY_DRANETEC_USER_ID, id, context);
    }

    /** The tracking id that saveDraneTecUserId stored (the name is the one MainActivity calls). */
    public static String getHyperTrackuserId(Context context) {
        return get(KEY_DRANETEC_USER_ID, context);
    }
}
