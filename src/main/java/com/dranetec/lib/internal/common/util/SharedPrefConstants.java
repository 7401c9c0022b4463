/*
 * Holds the string keys under which the library stores its shared preference values, as public
 * constants of a package-private class, so only code in this package can refer to them.
 */
package com.dranetec.lib.internal.common.util;

/**
 * Defines the list of SharedPreference keys that are used throughout the library
 */
class SharedPrefConstants {


    /**
     * Unlike the keys below, this one has no User or Device segment after the common prefix.
     */
    public static final String HT_SHARED_PREFS_KEY = "com.dranetec:SharedPreference";
    /**
     * Renaming any of these strings makes values saved under the old string unreachable through
     * the constant, so each string acts as a lasting identifier.
     */
    public static final String USER_ID_KEY = "com.dranetec:User.UserID";
    /**
     * GCM and FCM each have a pair of keys: one for the token value and one for a flag whose name
     * says whether that token was pushed.
     */
    public static final String GCM_TOKEN_KEY = "com.dranetec:Device.GcmToken";
    public static final String GCM_TOKEN_PUSHED_KEY = "com.dranetec:Device.GcmTokenPushed";
    public static final String FCM_TOKEN_KEY = "com.dranetec:Device.FcmToken";
    public static final String FCM_TOKEN_PUSHED_KEY = "com.dranetec:Device.FcmTokenPushed";
    public static final String TRACKING_SESSION_DETAILS_KEY = "com.dranetec:User.SessionDetails";
    public static final String USER_DETAILS_KEY = "com.dranetec:User.UserDetails";
    public static final String USER_IS_TRACKING_KEY = "com.dranetec:User.IsTracking";
    public static final String LAST_RECORDED_LOCATION = "com.dranetec:User.LastRecordedLocation";
    public static final String DISABLE_PERSISTENT_NOTIFICATION_KEY =
            "com.dranetec.User.DisablePersistantNotification";
    public static final String LAST_RECORDED_USER_ACTIVITY =
            "com.dranetec:User.LastRecordedActivity";
    public static final String LAST_RECORDED_USER_ACTIVITY_CONFIDENCE =
            "com.dranetec:User.LastRecordedActivityConfidence";
    public static final String USER_IS_FIRST_LOCATION_KEY =
            "com.dranetec:User.IsFirstLocation";
    public static final String DEVICE_INFO_HEALTH_KEY = "com.dranetec:Device.DeviceInfoHealth";
    public static final String LOCATION_HEALTH_KEY = "com.dranetec:Device.LocationHealth";
    public static final String POWER_HEALTH_KEY = "com.dranetec:Device.PowerHealth";
    public static final String RADIO_HEALTH_KEY = "com.dranetec:Device.RadioHealth";
    /**
     * Paired by name with getRecentPlaces in UserPreferences, which returns
     * RecentPlaceWithExpiryTime entries.
     */
    public static final String RECENT_PLACES_KEY = "com.dranetec:RecentPlacesWithExpiryTime";
    public static final String USER_ACTIVITY_HISTORY = "com.dranetec:User.UserActivityHistory";
    public static final String PUSH_TOKEN_DETAILS_KEY = "com.dranetec:User.PushToken";
    public static final String USER_SDK_PLATFORM_KEY = "com.dranetec:User.SDKPlatform";
    /**
     * Three keys cover mock tracking: whether a mock session is on, whether mock locations are
     * allowed, and the mock coordinates.
     */
    public static final String USER_IS_MOCK_TRACKING_KEY =
            "com.dranetec:User.IsMockTracking";
    public static final String USER_IS_MOCK_LOCATION_ENABLED_KEY =
            "com.dranetec:User.IsMockLocationEnabled";
    public static final String USER_MOCK_COORDINATES_KEY =
            "com.dranetec:User.MockLocations";
    public static final String CURRENT_ACTIVITY_SEGMENT =
            "com.dranetec:User.CurrentActivitySegment";
    public static final String USER_STOP_GEOFENCE =
            "com.dranetec:User.StopGeofence";
}
