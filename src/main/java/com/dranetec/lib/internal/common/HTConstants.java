/*
 * Holds string constants shared across the library: preference storage keys, tags that label
 * network requests, and relative paths or query prefixes for backend endpoints. Path constants
 * carry no host; most end either in a slash or in "=", so callers concatenate an identifier or
 * value straight after them.
 */
package com.dranetec.lib.internal.common;

public class HTConstants {

    /**
     * Preference keys, one per kind of stored data: general settings, device health, logs and the
     * publishable key.
     */
    public static final String HT_SHARED_PREFS_KEY = "com.dranetec:SharedPreference";
    public static final String HT_DEVICE_HEALTH_PREFS_KEY = "com.dranetec:DeviceHealth";
    public static final String HT_LOG_PREFS_KEY = "com.dranetec:Log";
    public static final String PUBLISHABLE_KEY_PREFS_KEY = "com.dranetec:PublishableKey";

    /**
     * Each tag is a distinct string sharing the "com.dranetec:" prefix.
     */
    public static final String CREATE_USER_TAG = "com.dranetec:CreateUser";
    public static final String GET_USER_TAG = "com.dranetec:GetUser";
    public static final String UPDATE_USER_TAG = "com.dranetec:UpdateUser";
    public static final String GET_PLACELINE_TAG = "com.dranetec:GetPlaceline";
    public static final String GET_PLACES_TAG = "com.dranetec:Place";
    public static final String GET_ACTION_TAG = "com.dranetec:GetAction";

    public static final String POST_REGISTRATION_TOKEN_TAG = "com.dranetec:PostRegistrationToken";
    public static final String DEVICE_LOGS_TAG = "com.dranetec:PostDeviceLogs";
    /**
     * "logs_file/" is a separate path from DEVICE_LOGS_URL "logs/" further down, and
     * "sensor_file/" is a third.
     */
    public static final String DEVICE_LOGS_FILE_URL = "logs_file/";
    public static final String SENSOR_LOGS_FILE_TAG = "com.dranetec:PostSensorLogs";
    public static final String SENSOR_LOGS_FILE_URL = "sensor_file/";

    public static final String GET_ACTION_FOR_COLLECTION_ID_TAG = "com.dranetec:GetActionForCollectionID";
    /**
     * Query-form paths end in "=", so the id is appended as is; for collection id c1 the path
     * becomes "actions/?collection_id=c1".
     */
    public static final String GET_ACTION_FOR_COLLECTION_ID_URL = "actions/?collection_id=";
    public static final String GET_ACTION_FOR_SHORT_CODE_TAG = "com.dranetec:GetActionForShortCode";
    public static final String GET_ACTION_FOR_SHORT_CODE_URL = "actions/?short_code=";
    public static final String GET_ACTION_FOR_LOOKUP_ID_TAG = "com.dranetec:GetActionForLookupID";
    public static final String GET_ACTION_FOR_LOOKUP_ID_URL = "actions/?lookup_id=";
    public static final String GET_USER_FOR_LOOKUP_ID_TAG = "com.dranetec:GetUserForLookupID";
    public static final String GET_USER_FOR_LOOKUP_ID_URL = "users/?lookup_id=";
    public static final String CANCEL_ACTION_TAG = "com.dranetec:CancelAction";
    public static final String CANCEL_ACTION_URL = "cancel/";
    public static final String CANCEL_ACTION_WITH_LOOKUPID_TAG = "com.dranetec:CancelActionWithLookupId";
    public static final String CANCEL_ACTION_WITH_LOOKUPID_URL = "cancel_actions/?action_lookup_id=";
    public static final String CANCEL_ACTION_WITH_COLLECTIONID_TAG = "com.dranetec:CancelActionWithCollectionId";
    public static final String CANCEL_ACTION_WITH_COLLECTIONID_URL = "cancel_actions/?action_collection_id=";
    public static final String ACTION_COMPLETE_TAG = "com.dranetec:CompleteAction";
    public static final String ACTION_COMPLETE_URL = "complete/";
    public static final String COMPLETE_ACTION_WITH_LOOKUPID_TAG = "com.dranetec:CompleteActionWithLookupId";
    public static final String COMPLETE_ACTION_WITH_LOOKUPID_URL = "complete_actions/?action_lookup_id=";
    public static final String COMPLETE_ACTION_WITH_COLLECTIONID_TAG = "com.dranetec:CompleteActionWithCollectionId";
    public static final String COMPLETE_ACTION_WITH_COLLECTIONID_URL = "complete_actions/?action_collection_id=";
    public static final String ASSIGN_ACTION_TAG = "com.dranetec:AssignAction";
    /**
     * Unlike the other paths, this one both starts and ends with a slash.
     */
    public static final String ASSIGN_ACTION_URL = "/assign_actions/";
    public static final String CREATE_AND_ASSIGN_ACTION_TAG = "com.dranetec:CreateAndAssignAction";
    public static final String UPDATE_ACTION_TAG = "com.dranetec:UpdateAction";
    public static final String EDIT_DESTINATION_URL = "edit_destination/?action_collection_id=";
    public static final String GET_ETA_TAG = "com.dranetec:GetETA";
    public static final String GET_SIMULATED_POLYLINE_TAG = "com.dranetec:GetSimulatedPolyline";
    /**
     * The ETA query is joined from three pieces: origin "12.9,77.6", destination "13.0,77.7" and
     * vehicle type car give "get_eta/?origin=12.9,77.6&destination=13.0,77.7&vehicle_type=car".
     */
    public static final String GET_ETA_URL = "get_eta/?origin=";
    public static final String GET_ETA_DESTINATION_PARAM = "&destination=";
    public static final String GET_ETA_VEHICLE_TYPE_PARAM = "&vehicle_type=";

    public static final String POST_REGISTRATION_TOKEN_URL = "gcmdevices/";
    public static final String DEVICE_LOGS_URL = "logs/";
    /**
     * Takes a date value appended after "date="; the name lacks the _URL suffix used by most other
     * paths.
     */
    public static final String GET_PLACELINE = "placeline/?date=";
    public static final String GET_PLACES = "places/search/?q=";

    /**
     * Starts with "&", so it extends a query that already has a "?" parameter, as in
     * "actions/?short_code=ab&type=pickup".
     */
    public static final String ACTION_TYPE = "&type=";
    /**
     * Has the same origin-first shape as GET_ETA_URL, so the "&destination=" suffix can follow the
     * origin value here too.
     */
    public static final String GET_SIMULATED_POLYLINE_URL = "simulate/?origin=";
    public static final String USER_URL = "users/";
    public static final String ACTION_URL = "actions/";
}
