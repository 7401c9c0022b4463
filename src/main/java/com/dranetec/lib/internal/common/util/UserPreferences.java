/*
 * Declares the persistence contract for per-user and per-device state: identity and push tokens,
 * tracking session flags, the latest location, activity segment and stop, device health, recent
 * places, activity history and mock-location settings. Most state comes as set and get pairs, with
 * clear methods that reset a whole group, such as clearCurrentState or clearUserSession. The
 * interface fixes only signatures; how values are stored and what getters return when nothing was
 * set are left to implementations.
 */
package com.dranetec.lib.internal.common.util;

import android.support.annotation.NonNull;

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

import java.util.List;

public interface UserPreferences {

    void setUserId(String userId);

    void setUser(User user);

    boolean isTokenPushedToServer(UserPushToken userPushToken);

    /**
     * Returns a boxed Long while setHeartbeat takes a primitive long, so null can come back from
     * this getter but can never be stored through that setter.
     */
    Long getHeartbeat();

    String getFcmToken();

    void setFcmToken(String fcmToken);

    String getUserId();

    boolean isTracking();


    DeviceHealth.DeviceInfoHealth getDeviceInfoHealth();

    DeviceHealth.LocationHealth getLocationHealth();

    DeviceHealth.PowerHealth getPowerHealth();

    DeviceHealth.RadioHealth getRadioHealth();


    MockLocations getMockLocations();

    void setMockSession(boolean isMockSession);

    boolean isMockSession();


    void setCurrentLocation(DraneTecLocation currentLocation);

    DraneTecLocation getCurrentLocation();

    void clearCurrentLocation();

    void clearCurrentState();


    ActivitySegment getCurrentActivitySegment();

    void setCurrentActivitySegment(ActivitySegment activitySegment);


    DraneTecStop getCurrentStop();

    void setCurrentStop(DraneTecStop stop);


    /**
     * The whole DeviceHealth can be read or replaced at once, alongside separate setters for each
     * of the four nested DeviceHealth types.
     */
    DeviceHealth getCurrentDeviceHealth();

    void clearCurrentActivity();


    void setSessionId(String sessionId);

    void setFirstLocation(boolean firstLocation);


    void clearCurrentDeviceHealth();


    List<RecentPlaceWithExpiryTime> getRecentPlaces();

    void setRecentPlace(Place place);


    /**
     * Both arguments are reference types, so callers may pass null; what null means for the count
     * or the start time is up to the implementation.
     */
    List<UserActivity> getActivityHistory(Integer countThreshold, String startTime);

    void addActivityToHistory(@NonNull UserActivity userActivity);


    void setIsTracking(boolean isTracking);

    void setSDKPlatform(String sdkPlatform);

    String getSDKPlatform();

    void clearRecentPlaces();

    void clearUserActivityHistory();

    void clearUserSession();

    void clearUserPushToken();

    boolean isFirstLocation();

    UserTrackingSession getTrackingSession();

    String getSessionId();


    void allowMockLocations(boolean areMockLocationsAllowed);

    boolean areMockLocationsAllowed();

    void setGcmToken(String gcmToken);

    void setPushToken(UserPushToken userPushToken);

    void setCurrentDeviceInfoHealth(DeviceHealth.DeviceInfoHealth deviceInfoHealth);

    void setCurrentLocationHealth(DeviceHealth.LocationHealth locationHealth);

    void setCurrentPowerHealth(DeviceHealth.PowerHealth powerHealth);

    void setCurrentRadioHealth(DeviceHealth.RadioHealth radioHealth);

    void disablePersistentNotification(boolean disable);

    boolean isPersistentNotificationDisabled();

    String getGcmToken();

    UserPushToken getUserPushToken();

    User getUser();

    boolean checkForMigration();

    void clearUserStop();

    boolean migrateDataAndCheckTrackingSession();

    void setCurrentDeviceHealth(DeviceHealth deviceHealth);

    void setMockLocations(MockLocations newMockLocations);
    void setHeartbeat(long heartbeat);

}
