/*
 * Persists the SDK's user, tracking-session, push-token, location, activity and device-health
 * state as JSON strings and flags in one private SharedPreferences file, through a process-wide
 * singleton. Each getter reads one key and deserializes it with a fresh Gson, returning null (or
 * false) when the key is absent. Each setter serializes a whole object and commits it with
 * apply(), so a later read in the same process already sees it. Compound values such as the
 * tracking session and push token are updated read-modify-write: the setter loads the stored
 * object, changes one field and writes the whole object back. A one-time migration path moves
 * legacy keys into the current layout and must be run only after checkForMigration returns true.
 */
package com.dranetec.lib.internal.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.health.DeviceHealth;
import com.dranetec.lib.internal.consumer.models.RecentPlaceWithExpiryTime;
import com.dranetec.lib.internal.transmitter.models.DraneTecStop;
import com.dranetec.lib.internal.transmitter.models.MockLocations;
import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.models.ActivitySegment;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.Place;
import com.dranetec.lib.models.User;
import com.dranetec.lib.models.UserPushToken;
import com.dranetec.lib.models.UserTrackingSession;

import io.sentry.Sentry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every key is namespaced with a "com.dranetec:" prefix inside the single file returned by
 * getSharedPreferences, so the clear methods can drop groups of state by key without touching the
 * rest.
 */
public class UserPreferencesImpl implements UserPreferences {
    /**
     * Taken from the interface name, so log lines read UserPreferences rather than the
     * implementation class.
     */
    private static final String TAG = UserPreferences.class.getSimpleName();
    /**
     * Maximum number of entries addActivityToHistory keeps; older entries are dropped from the
     * front.
     */
    private static final int ACTIVITY_HISTORY_COUNT_LIMIT = 50;
    /**
     * Holds the application context captured on first construction, which getSharedPreferences
     * uses on every call.
     */
    private Context context;
    private static UserPreferencesImpl sInstance;

    private UserPreferencesImpl(Context context) {
        this.context = context;
    }

    /**
     * Lazily builds the single instance under a class lock, checking twice so later calls skip the
     * lock; only the first caller's context is used, converted to the application context, and any
     * context passed afterwards is ignored.
     */
    public static UserPreferencesImpl getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UserPreferencesImpl.class) {
                if (sInstance == null) {
                    sInstance = new UserPreferencesImpl(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean checkForMigration() {
        String userId = getSharedPreferences().getString("com.dranetec:User.UserID", null);
        return !HTTextUtils.isEmpty(userId);
    }

    @Override
    public boolean migrateDataAndCheckTrackingSession() {
        migrateUserId();
        migrateGCM();
        migrateFCM();
        removeIsFirstLocation();
        removeLastRecordedActivity();
        removeStopGeofence();
        return checkOldTrackingSession();
    }

    private void migrateUserId() {
        // Relies on checkForMigration having returned true, so userId is non-empty when handed to
        // setUserId.
        String userId = getSharedPreferences().getString("com.dranetec:User.UserID", null);
        setUserId(userId);
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.UserID");
        editor.apply();
    }

    private boolean checkOldTrackingSession() {
        // Reads the legacy flag only; it is reported to the caller but never copied into the
        // current session record.
        return getSharedPreferences().getBoolean("com.dranetec:User.IsTracking", false);
    }

    private void migrateGCM() {
        // setGcmToken only replaces an existing GCM record with a different token, so with no
        // stored push token this changes nothing; the legacy key is left in place.
        String gcmTokenKey = getSharedPreferences().getString("com.dranetec:Device.GcmToken", null);
        setGcmToken(gcmTokenKey);
    }

    private void migrateFCM() {
        // Unlike the GCM path, setFcmToken creates a push-token record when none exists, so a
        // non-empty legacy FCM token is always carried over.
        String fcmTokenKey = getSharedPreferences().getString("com.dranetec:Device.FcmToken", null);
        setFcmToken(fcmTokenKey);
    }

    private void removeIsFirstLocation() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.IsFirstLocation");
        editor.apply();
    }

    private void removeLastRecordedActivity() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.LastRecordedActivity");
        editor.remove("com.dranetec:User.LastRecordedActivityConfidence");
        editor.apply();
    }

    private void removeStopGeofence() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.StopGeofence");
        editor.apply();
    }

    @Override
    public String getUserId() {
        User user = getUser();
        // Collapses both a missing user and an empty id to null, so callers need only a null
        // check.
        return (user == null || HTTextUtils.isEmpty(user.getId())) ? null : user.getId();
    }

    @Override
    public User getUser() {
        // A missing or empty value yields null without invoking Gson.
        String userDetailsJson = getSharedPreferences().getString("com.dranetec:User.UserDetails", null);
        User user = null;
        if (!HTTextUtils.isEmpty(userDetailsJson)) {
            Gson gson = new Gson();
            try {
                user = gson.fromJson(userDetailsJson, User.class);
            } catch (Exception e) {
                Sentry.capture(e);
                Sentry.capture(userDetailsJson);
                HyperLog.exception(TAG, "getUser Exception", e);
            }
        }
        return user;
    }

    @Override
    public List<RecentPlaceWithExpiryTime> getRecentPlaces() {
        // Returns null, not an empty list, when nothing is stored or parsing fails; setRecentPlace
        // handles that by starting a new list.
        List<RecentPlaceWithExpiryTime> list = null;
        Gson gson;
        String placesListJson = getSharedPreferences().getString("com.dranetec:RecentPlacesWithExpiryTime", null);
        if (placesListJson != null) {
            gson = new Gson();
            Type listPlaceType = new TypeToken<List<RecentPlaceWithExpiryTime>>() {
            }.getType();
            try {
                list = gson.fromJson(placesListJson, listPlaceType);
            } catch (Exception e) {
                // Parse failures are only logged here, unlike getUser, which also reports to
                // Sentry.
                HyperLog.e(TAG, e.getLocalizedMessage());
            }
        }
        return list;
    }

    @Override
    public void setUserId(String userId) {
        User user = getUser();
        // A different id (compared case-insensitively) discards the whole stored user and starts
        // from a blank User, so no fields from the previous user survive; the same id keeps the
        // stored fields and only rewrites the id.
        if (user == null || !userId.equalsIgnoreCase(user.getId())) {
            user = new User();
        }
        user.setId(userId);
        setUser(user);
    }

    @Override
    public void setUser(User user) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        // Gson turns a null user into the JSON literal null, which getUser then reads back as
        // null.
        editor.putString("com.dranetec:User.UserDetails", new Gson().toJson(user));
        editor.apply();
    }

    @Override
    public void setRecentPlace(Place place) {
        // Taken once before the loop so every entry's age is measured against the same instant.
        long currentDate = Calendar.getInstance().getTimeInMillis();
        List<RecentPlaceWithExpiryTime> placeList = getRecentPlaces();
        if (placeList == null) {
            placeList = new ArrayList<>();
        }
        // Drops only one entry, the last and oldest: with 11 stored, one is removed here, any
        // expired or duplicate entries go next, and the new place is added, so the list settles at
        // about 11 at most.
        if (placeList.size() > 10) {
            placeList.remove(placeList.size() - 1);
        }
        Iterator<RecentPlaceWithExpiryTime> iter = placeList.iterator();
        while (iter.hasNext()) {
            RecentPlaceWithExpiryTime placeTime = iter.next();
            long msDiff = currentDate - placeTime.getCreationDate().getTime();
            // toDays truncates, so an entry aged 29 days 23 hours counts as 29 and stays, while
            // one aged 30 days is removed.
            if (TimeUnit.MILLISECONDS.toDays(msDiff) > 29) {
                iter.remove();
            } else if (placeTime.getPlace() != null && !HTTextUtils.isEmpty(placeTime.getPlace().getDisplayString()) &&
                    placeTime.getPlace().getDisplayString().equalsIgnoreCase(place.getDisplayString())) {
                iter.remove();
            }
        }

        // Inserting at index 0 keeps the list newest-first, which is why the size trim above
        // removes from the end.
        placeList.add(0, new RecentPlaceWithExpiryTime(place, Calendar.getInstance().getTime()));
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:RecentPlacesWithExpiryTime", new Gson().toJson(placeList));
        editor.apply();
    }

    @Override
    public void clearRecentPlaces() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:RecentPlacesWithExpiryTime");
        editor.apply();
    }

    @Override
    public boolean isTracking() {
        // The following getters each deserialize the whole session record on every call,
        // defaulting to false or null when no session is stored.
        boolean isTracking = false;
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession != null) {
            isTracking = trackingSession.isTracking;
        }
        return isTracking;
    }

    @Override
    public String getSessionId() {
        String sessionId = null;
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession != null) {
            sessionId = trackingSession.sessionId;
        }
        return sessionId;
    }

    @Override
    public Long getHeartbeat() {
        Long heartbeat = null;
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession != null) {
            heartbeat = trackingSession.heartbeat;
        }
        return heartbeat;
    }


    @Override
    public boolean isFirstLocation() {
        boolean isFirstLocation = false;
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession != null) {
            isFirstLocation = trackingSession.isFirstLocation;
        }
        return isFirstLocation;
    }

    @Override
    public boolean isMockSession() {
        boolean isMockSession = false;
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession != null) {
            isMockSession = trackingSession.isMockSession;
        }
        return isMockSession;
    }

    @Override
    public UserTrackingSession getTrackingSession() {
        UserTrackingSession session = null;
        Gson gson;
        String trackingSessionDetailsJson = getSharedPreferences().getString("com.dranetec:User.SessionDetails", null);
        if (!HTTextUtils.isEmpty(trackingSessionDetailsJson)) {
            gson = new Gson();
            session = gson.fromJson(trackingSessionDetailsJson, UserTrackingSession.class);
        }
        return session;
    }

    @Override
    public void setIsTracking(boolean isTracking) {
        // Each session setter starts a new record when none is stored and writes back the whole
        // object, so fields set by the other setters are preserved.
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession == null) {
            trackingSession = new UserTrackingSession();
        }
        trackingSession.isTracking = isTracking;
        setUserTrackingSession(trackingSession);
    }

    @Override
    public void setMockSession(boolean isMockSession) {
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession == null) {
            trackingSession = new UserTrackingSession();
        }
        trackingSession.isMockSession = isMockSession;
        setUserTrackingSession(trackingSession);
    }

    @Override
    public void setFirstLocation(boolean isFirstLocation) {
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession == null) {
            trackingSession = new UserTrackingSession();
        }
        trackingSession.isFirstLocation = isFirstLocation;
        setUserTrackingSession(trackingSession);
    }

    @Override
    public void setSessionId(String sessionId) {
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession == null) {
            trackingSession = new UserTrackingSession();
        }
        trackingSession.sessionId = sessionId;
        setUserTrackingSession(trackingSession);
    }

    @Override
    public void setHeartbeat(long heartbeat) {
        UserTrackingSession trackingSession = getTrackingSession();
        if (trackingSession == null) {
            trackingSession = new UserTrackingSession();
        }
        trackingSession.heartbeat = heartbeat;
        setUserTrackingSession(trackingSession);
    }

    @Override
    public void clearUserSession() {
        // Removes every session field at once (tracking, session id, heartbeat, first-location and
        // mock flags).
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.SessionDetails");
        editor.apply();
    }

    private void setUserTrackingSession(UserTrackingSession trackingSession) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.SessionDetails", new Gson().toJson(trackingSession));
        editor.apply();
    }

    @Override
    public String getGcmToken() {
        String gcmToken = null;
        UserPushToken userPushToken = getUserPushToken();
        // A stored FCM token yields null here, and getFcmToken does the reverse, so at most one of
        // the two returns a value for the single stored record.
        if (userPushToken != null && userPushToken.pushRegistrationType.equalsIgnoreCase("GCM")) {
            gcmToken = userPushToken.pushToken;
        }
        return gcmToken;
    }

    @Override
    public String getFcmToken() {
        String fcmToken = null;
        UserPushToken userPushToken = getUserPushToken();
        if (userPushToken != null && userPushToken.pushRegistrationType.equalsIgnoreCase("FCM")) {
            fcmToken = userPushToken.pushToken;
        }
        return fcmToken;
    }

    @Override
    public boolean isTokenPushedToServer(UserPushToken tokenToBeVerified) {
        // True only when a record is stored, is marked registered, and equals the argument by
        // UserPushToken.equals; a null argument returns false without reading storage.
        boolean isTokenPushedToServer = false;
        if (tokenToBeVerified != null) {
            UserPushToken userPushToken = getUserPushToken();
            if (userPushToken != null) {
                isTokenPushedToServer = userPushToken.isRegistered && userPushToken.equals(tokenToBeVerified);
            }
        }
        return isTokenPushedToServer;
    }

    @Override
    public UserPushToken getUserPushToken() {
        UserPushToken token = null;
        Gson gson;
        String pushTokenDetailsJson = getSharedPreferences().getString("com.dranetec:User.PushToken", null);
        if (!HTTextUtils.isEmpty(pushTokenDetailsJson)) {
            gson = new Gson();
            token = gson.fromJson(pushTokenDetailsJson, UserPushToken.class);
        }
        return token;
    }

    @Override
    public void setGcmToken(String gcmToken) {
        // Null or empty tokens are ignored, leaving any stored record as it is.
        if ((gcmToken != null) && (!gcmToken.isEmpty())) {
            UserPushToken userPushToken = getUserPushToken();
            // Only an existing GCM record with a different token is updated; this never creates a
            // record and never turns an FCM record into GCM.
            if (userPushToken != null && !gcmToken.equalsIgnoreCase(userPushToken.pushToken) && "GCM".equalsIgnoreCase(userPushToken.pushRegistrationType)) {
                userPushToken.pushToken = gcmToken;
                // Resetting the flag makes isTokenPushedToServer return false until a registered
                // record is stored again through setPushToken.
                userPushToken.isRegistered = false;
                setPushToken(userPushToken);
            }
        }
    }

    @Override
    public void setFcmToken(String fcmToken) {
        if ((fcmToken != null) && (!fcmToken.isEmpty())) {
            UserPushToken userPushToken = getUserPushToken();
            if (userPushToken == null) {
                userPushToken = new UserPushToken();
            }
            // Any differing stored token is replaced regardless of its type, so a stored GCM
            // record becomes an FCM record; an identical token leaves isRegistered untouched.
            if (!fcmToken.equalsIgnoreCase(userPushToken.pushToken)) {
                userPushToken.pushRegistrationType = "FCM";
                userPushToken.pushToken = fcmToken;
                userPushToken.isRegistered = false;
                setPushToken(userPushToken);
            }
        }
    }

    @Override
    public void setPushToken(UserPushToken userPushToken) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.PushToken", new Gson().toJson(userPushToken));
        editor.apply();
    }

    @Override
    public void clearUserPushToken() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.PushToken");
        editor.apply();
    }

    @Override
    public DraneTecLocation getCurrentLocation() {
        DraneTecLocation location = null;
        Gson gson;
        Type type;
        String locationJson = getSharedPreferences().getString("com.dranetec:User.LastRecordedLocation", null);
        if (locationJson != null) {
            gson = new Gson();
            type = new TypeToken<DraneTecLocation>() {
            }.getType();
            location = gson.fromJson(locationJson, type);
        }
        return location;
    }

    @Override
    public DraneTecStop getCurrentStop() {
        DraneTecStop stop = null;
        Gson gson;
        Type type;
        // Shares its key with removeStopGeofence, so migration clears any stop stored under it.
        String draneTecStopJson = getSharedPreferences().getString("com.dranetec:User.StopGeofence", null);
        if (draneTecStopJson != null) {
            gson = new Gson();
            type = new TypeToken<DraneTecStop>() {
            }.getType();
            stop = gson.fromJson(draneTecStopJson, type);
        }
        return stop;
    }

    @Override
    public ActivitySegment getCurrentActivitySegment() {
        ActivitySegment segment = null;
        Gson gson;
        Type type;
        String activitySegmentJson = getSharedPreferences().getString("com.dranetec:User.CurrentActivitySegment", null);
        if (activitySegmentJson != null) {
            gson = new Gson();
            type = new TypeToken<ActivitySegment>() {
            }.getType();
            segment = gson.fromJson(activitySegmentJson, type);
        }
        return segment;
    }

    @Override
    public DeviceHealth.LocationHealth getLocationHealth() {
        DeviceHealth.LocationHealth locationHealth = null;
        Gson gson;
        Type type;
        String locationHealthJson = getSharedPreferences().getString("com.dranetec:Device.LocationHealth", null);
        if (locationHealthJson != null) {
            gson = new Gson();
            type = new TypeToken<DeviceHealth.LocationHealth>() {
            }.getType();
            locationHealth = gson.fromJson(locationHealthJson, type);
        }
        return locationHealth;
    }

    @Override
    public DeviceHealth.PowerHealth getPowerHealth() {
        DeviceHealth.PowerHealth powerHealth = null;
        Gson gson;
        Type type;
        String batteryHealthJson = getSharedPreferences().getString("com.dranetec:Device.PowerHealth", null);
        if (batteryHealthJson != null) {
            gson = new Gson();
            type = new TypeToken<DeviceHealth.PowerHealth>() {
            }.getType();
            powerHealth = gson.fromJson(batteryHealthJson, type);
        }
        return powerHealth;
    }

    @Override
    public DeviceHealth.RadioHealth getRadioHealth() {
        DeviceHealth.RadioHealth radioHealth = null;
        Gson gson;
        Type type;
        String radioHealthJson = getSharedPreferences().getString("com.dranetec:Device.RadioHealth", null);
        if (radioHealthJson != null) {
            gson = new Gson();
            type = new TypeToken<DeviceHealth.RadioHealth>() {
            }.getType();
            radioHealth = gson.fromJson(radioHealthJson, type);
        }
        return radioHealth;
    }

    @Override
    public DeviceHealth.DeviceInfoHealth getDeviceInfoHealth() {
        DeviceHealth.DeviceInfoHealth deviceInfoHealth = null;
        Gson gson;
        Type type;
        String deviceModelHealthJson = getSharedPreferences().getString("com.dranetec:Device.DeviceInfoHealth", null);
        if (deviceModelHealthJson != null) {
            gson = new Gson();
            type = new TypeToken<DeviceHealth.DeviceInfoHealth>() {
            }.getType();
            deviceInfoHealth = gson.fromJson(deviceModelHealthJson, type);
        }
        return deviceInfoHealth;
    }

    @Override
    public DeviceHealth getCurrentDeviceHealth() {
        // Always returns a non-null object; each part is null when its key is absent, so callers
        // must check the four fields individually.
        DeviceHealth deviceHealth = new DeviceHealth();
        deviceHealth.locationHealth = getLocationHealth();
        deviceHealth.powerHealth = getPowerHealth();
        deviceHealth.radioHealth = getRadioHealth();
        deviceHealth.deviceInfoHealth = getDeviceInfoHealth();
        return deviceHealth;
    }

    @Override
    public List<UserActivity> getActivityHistory(Integer countThreshold, String startTime) {
        List<UserActivity> requestedActivityHistory;
        List<UserActivity> cachedActivityHistory = null;
        Gson gson;
        Type type;
        String userActivityHistoryJson = getSharedPreferences().getString("com.dranetec:User.UserActivityHistory", null);
        // Returns null when no history is stored, and addActivityToHistory turns that into a new
        // empty list.
        if (userActivityHistoryJson != null) {
            gson = new Gson();
            type = new TypeToken<List<UserActivity>>() {
            }.getType();
            cachedActivityHistory = gson.fromJson(userActivityHistoryJson, type);
            requestedActivityHistory = new ArrayList<>();
            Date startDate;
            // When startDate comes back null, the branch below returns the whole cache unfiltered
            // and countThreshold is not applied.
            startDate = DateTimeUtility.getFormattedDate(startTime);
            if (startDate != null) {
                for (UserActivity activity : cachedActivityHistory) {
                    if (activity != null) {
                        // Entries with a null or unparseable recordedAt are skipped, as are null
                        // entries; the comparison keeps activities at or after the start.
                        Date recordedAtDate = DateTimeUtility.getFormattedDate(activity.getRecordedAt());
                        if (recordedAtDate != null) {
                            if (startDate.getTime() <= recordedAtDate.getTime()) {
                                requestedActivityHistory.add(activity);
                            }
                        }
                    }
                }
                // Fall back to the latest cached entries when too few match the start time
                if (countThreshold != null && requestedActivityHistory.size() < countThreshold && cachedActivityHistory.size() >= countThreshold) {
                    // subList returns a view backed by the deserialized cache rather than a
                    // separate list.
                    requestedActivityHistory = cachedActivityHistory.subList((cachedActivityHistory.size() - countThreshold), cachedActivityHistory.size());
                }

            } else {
                requestedActivityHistory = cachedActivityHistory;
            }
        } else {
            requestedActivityHistory = null;
        }
        return requestedActivityHistory;
    }

    @Override
    public MockLocations getMockLocations() {
        MockLocations locations = null;
        Gson gson;
        Type type;
        String mockCoordinatesJson = getSharedPreferences().getString("com.dranetec:User.MockLocations", null);
        if (mockCoordinatesJson != null) {
            gson = new Gson();
            type = new TypeToken<MockLocations>() {
            }.getType();
            locations = gson.fromJson(mockCoordinatesJson, type);
        }
        return locations;
    }

    @Override
    public void setCurrentLocation(DraneTecLocation currentLocation) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.LastRecordedLocation", new Gson().toJson(currentLocation));
        editor.apply();
    }

    @Override
    public void setCurrentStop(DraneTecStop currentStop) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.StopGeofence", new Gson().toJson(currentStop));
        editor.apply();
    }

    @Override
    public void setCurrentActivitySegment(ActivitySegment activitySegment) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.CurrentActivitySegment", new Gson().toJson(activitySegment));
        editor.apply();
    }

    /**
     * Writes all four parts in one editor so they are applied together; a null part is stored as
     * the JSON literal null and reads back as null.
     */
    @Override
    public void setCurrentDeviceHealth(DeviceHealth deviceHealth) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        Gson gson = new Gson();
        editor.putString("com.dranetec:Device.LocationHealth", gson.toJson(deviceHealth.locationHealth));
        editor.putString("com.dranetec:Device.PowerHealth", gson.toJson(deviceHealth.powerHealth));
        editor.putString("com.dranetec:Device.RadioHealth", gson.toJson(deviceHealth.radioHealth));
        editor.putString("com.dranetec:Device.DeviceInfoHealth", gson.toJson(deviceHealth.deviceInfoHealth));
        editor.apply();
    }

    @Override
    public void setCurrentLocationHealth(DeviceHealth.LocationHealth locationHealth) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:Device.LocationHealth", new Gson().toJson(locationHealth));
        editor.apply();
    }

    @Override
    public void setCurrentRadioHealth(DeviceHealth.RadioHealth radioHealth) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:Device.RadioHealth", new Gson().toJson(radioHealth));
        editor.apply();
    }

    @Override
    public void setCurrentPowerHealth(DeviceHealth.PowerHealth powerHealth) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:Device.PowerHealth", new Gson().toJson(powerHealth));
        editor.apply();
    }

    @Override
    public void setCurrentDeviceInfoHealth(DeviceHealth.DeviceInfoHealth deviceInfoHealth) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:Device.DeviceInfoHealth", new Gson().toJson(deviceInfoHealth));
        editor.apply();
    }

    @Override
    public void addActivityToHistory(@NonNull UserActivity userActivity) {
        // Passing null for both arguments skips the start-time filter and count fallback, so the
        // full cached list comes back.
        List<UserActivity> userActivities = getActivityHistory(null, null);
        if (userActivities == null) {
            userActivities = new ArrayList<>();
        }
        final int activityCacheSize = userActivities.size();
        // Example: with 50 stored, subList(1, 50) keeps the newest 49, and the add below brings
        // the total back to 50.
        if (activityCacheSize >= ACTIVITY_HISTORY_COUNT_LIMIT) {
            userActivities = userActivities.subList(activityCacheSize - ACTIVITY_HISTORY_COUNT_LIMIT + 1,
                    activityCacheSize);
        }
        // Appending keeps the list oldest-first, which is why the trim above drops from the front.
        userActivities.add(userActivity);
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.UserActivityHistory", new Gson().toJson(userActivities));
        editor.apply();
    }

    @Override
    public void setMockLocations(MockLocations mockLocations) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.MockLocations", new Gson().toJson(mockLocations));
        editor.apply();
    }

    @Override
    public void clearCurrentLocation() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.LastRecordedLocation");
        editor.apply();
    }

    @Override
    public void clearUserStop() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.StopGeofence");
        editor.apply();
    }

    @Override
    public void clearCurrentActivity() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.CurrentActivitySegment");
        editor.apply();
    }

    @Override
    public void clearCurrentDeviceHealth() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:Device.LocationHealth");
        editor.remove("com.dranetec:Device.PowerHealth");
        editor.remove("com.dranetec:Device.RadioHealth");
        editor.remove("com.dranetec:Device.DeviceInfoHealth");
        editor.apply();
    }

    @Override
    public void clearUserActivityHistory() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.UserActivityHistory");
        editor.apply();
    }

    @Override
    public void clearCurrentState() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("com.dranetec:User.LastRecordedLocation");
        editor.remove("com.dranetec:User.StopGeofence");
        editor.remove("com.dranetec:User.CurrentActivitySegment");
        editor.remove("com.dranetec:User.UserActivityHistory");
        editor.remove("com.dranetec:User.MockLocations");
        editor.apply();
    }

    @Override
    public String getSDKPlatform() {
        // Falls back to "Android" when no platform has been stored.
        return getSharedPreferences().getString("com.dranetec:User.SDKPlatform", "Android");
    }

    @Override
    public boolean isPersistentNotificationDisabled() {
        // This key uses a dot after "dranetec" and the spelling "Persistant". The setter below
        // uses the identical literal, and both must change together or the stored flag is lost.
        return getSharedPreferences().getBoolean("com.dranetec.User.DisablePersistantNotification", false);
    }

    @Override
    public boolean areMockLocationsAllowed() {
        // Defaults to false when the flag was never set.
        return getSharedPreferences().getBoolean("com.dranetec:User.IsMockLocationEnabled", false);
    }

    @Override
    public void setSDKPlatform(String sdkPlatform) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("com.dranetec:User.SDKPlatform", sdkPlatform);
        editor.apply();
    }

    @Override
    public void disablePersistentNotification(boolean isPersistentNotificationDisabled) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean("com.dranetec.User.DisablePersistantNotification", isPersistentNotificationDisabled);
        editor.apply();
    }

    @Override
    public void allowMockLocations(boolean areMockLocationsAllowed) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean("com.dranetec:User.IsMockLocationEnabled", areMockLocationsAllowed);
        editor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        // Every read and write goes through this single private file; Android returns the same
        // in-memory instance for a given name, so a value written with apply() is visible to the
        // next read in this process before it reaches disk.
        return context.getSharedPreferences("com.dranetec:SharedPreference", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        // A fresh editor per call, so each setter's changes take effect only on its own apply().
        return getSharedPreferences().edit();
    }
}
