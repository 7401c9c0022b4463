/*
 * Static entry points, each of which fetches the one DraneTecImpl and acts on its parts. The
 * publishable key goes to its own SharedPreferences file. Tracking starts run ValidationBuilder
 * checks before handing off to CoreManager. Mock tracking first fetches a simulated route from the
 * API and only then starts. The user and action calls forward their arguments unchanged to the
 * UserAPIService and ActionAPIService that CoreManager holds. Results come back through
 * DraneTecCallback, mostly after a network round trip. All but the key, permission and
 * location-settings helpers and getUserId dereference the instance without a null check, so
 * initialize (or any SDK component that built it) must have run first in this process.
 */
package com.dranetec.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.callbacks.DraneTecEventCallback;
import com.dranetec.lib.internal.common.HTConstants;
import com.dranetec.lib.internal.common.network.DraneTecGetRequest;
import com.dranetec.lib.internal.common.network.DraneTecNetworkRequest;
import com.dranetec.lib.internal.common.network.HTNetworkResponse;
import com.dranetec.lib.internal.common.util.ValidationBuilder;
import com.dranetec.lib.internal.consumer.ConsumerClient;
import com.dranetec.lib.internal.transmitter.models.MockLocations;
import com.dranetec.lib.models.ActionParams;
import com.dranetec.lib.models.DraneTecError;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.Place;
import com.dranetec.lib.models.SuccessResponse;
import com.dranetec.lib.models.User;
import com.dranetec.lib.models.UserParams;

import java.util.Date;
import java.util.List;

/**
 * The SDK's public calls. initialize must come first; every other call works on the instance it
 * builds.
 */
public class DraneTec {

    private static final String TAG = DraneTec.class.getSimpleName();

    /**
     * Request codes of the permission and location-services requests, as the host activity reads
     * them back.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 0;
    private static final int REQUEST_CODE_LOCATION_SERVICES = 1;

    /**
     * How long getCurrentLocation waits for a fix, in seconds.
     */
    private static final int GET_CURRENT_LOCATION_TIMEOUT = 20;

    /**
     * Built once by getConsumerClient under that method's class lock, then kept for the life of
     * the process.
     */
    private static ConsumerClient consumerClient;

    /**
     * Keeps the publishable key and builds the SDK, resuming a tracking session that was on.
     */
    public static void initialize(@NonNull Context context, String publishableKey) {
        // The key is stored in a preferences file named after the key constant, under that same
        // key; apply writes to disk in the background, but the value is readable at once, so the
        // getInstance that follows and getPublishableKey both see it.
        context.getApplicationContext().getSharedPreferences(HTConstants.PUBLISHABLE_KEY_PREFS_KEY, Context.MODE_PRIVATE)
                .edit().putString(HTConstants.PUBLISHABLE_KEY_PREFS_KEY, publishableKey).apply();
        // Only the first call in a process builds the SDK; later calls just overwrite the stored
        // key, and the instance keeps the application context from that first call.
        DraneTecImpl.getInstance(context);
    }

    public static String getPublishableKey(@NonNull Context context) {
        // Null when initialize has never stored a key on this install.
        return context.getApplicationContext().getSharedPreferences(HTConstants.PUBLISHABLE_KEY_PREFS_KEY, Context.MODE_PRIVATE)
                .getString(HTConstants.PUBLISHABLE_KEY_PREFS_KEY, null);
    }

    public static boolean checkLocationPermission(@NonNull Context context) {
        return DraneTecUtils.isLocationPermissionAvailable(context);
    }

    /**
     * The answer reaches the activity's onRequestPermissionsResult with request code 0.
     */
    public static void requestPermissions(@NonNull Activity activity) {
        // Only fine location is asked for; the answer is not handled here.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_CODE_LOCATION_PERMISSION);
    }

    public static boolean checkLocationServices(@NonNull Context context) {
        return DraneTecUtils.isLocationEnabled(context);
    }

    /**
     * Opens the location settings; the result reaches the activity's onActivityResult with
     * request code 1. It returns at once.
     */
    public static void requestLocationServices(@NonNull Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                REQUEST_CODE_LOCATION_SERVICES);
    }

    /**
     * Null before initialize.
     */
    public static String getUserId() {
        // Read from preferences directly (what UserAPIService.getUserId reads), so log lines
        // formatted while the SDK is being built can ask for it.
        DraneTecImpl draneTecImpl = DraneTecImpl.getInstance();
        // The context-free getInstance only reads the field, so during construction this sees the
        // partly built instance (it is set before CoreManager is made) together with its
        // preferences, which exist by then.
        return draneTecImpl != null ? draneTecImpl.userPreferences.getUserId() : null;
    }

    public static boolean isTracking() {
        // Before initialize getDraneTecImpl returns null, so this throws NullPointerException.
        return getDraneTecImpl().userPreferences.isTracking();
    }

    public static boolean isMockTracking() {
        return getDraneTecImpl().userPreferences.isMockSession();
    }

    public static void startTracking() {
        startTracking(null);
    }

    /**
     * Starts tracking the configured user once the key, Play services, location permission and
     * settings, and user id check out (else the callback hears which failed), then asks the server
     * for its SDK controls. The callback's response is the user id.
     */
    public static void startTracking(final DraneTecCallback callback) {
        DraneTecImpl draneTecImpl = getDraneTecImpl();
        // A non-null result means a check failed, and then neither tracking nor the controls
        // request starts.
        ErrorResponse errorResponse = new ValidationBuilder(draneTecImpl.context, callback, null).validateAll();
        if (errorResponse == null) {
            draneTecImpl.coreManager.startTracking(true);
            // The controls request is sent after tracking has started, and its answer is not
            // awaited: the success below fires at once.
            draneTecImpl.coreManager.updateSDKControls(draneTecImpl.context, getUserId());
            if (callback != null)
                callback.onSuccess(new SuccessResponse(getUserId()));
        }
    }

    public static void stopTracking() {
        getDraneTecImpl().coreManager.stopTracking();
    }

    /**
     * Tracks the configured user along a route the API simulates from origin to destination:
     * MockLocationService replays its points and MockActivityDetector reports the drive. The
     * callback's response is the route (MockLocations).
     */
    public static void startMockTracking(@NonNull LatLng origin, @NonNull LatLng destination, final DraneTecCallback callback) {
        final DraneTecImpl draneTecImpl = getDraneTecImpl();
        // This test runs before any validation, so it is reported even when the key or user id is
        // missing.
        if (isTracking()) {
            if (callback != null)
                callback.onError(new ErrorResponse(DraneTecError.Type.USER_IS_ALREADY_TRACKING));
            return;
        }
        // Only the key and user id are checked here; location permission and settings are not,
        // unlike in startTracking.
        ErrorResponse errorResponse = new ValidationBuilder(draneTecImpl.context, callback, null)
                .validatePublishableKey()
                .validateUserId()
                .apply();
        if (errorResponse == null) {
            // Example: origin (12.9, 77.6) and destination (13.0, 77.7) give the base URL, then
            // GET_SIMULATED_POLYLINE_URL, then 12.9,77.6, then GET_ETA_DESTINATION_PARAM, then
            // 13.0,77.7; the doubles are written by Double.toString, so 13.0 keeps its .0.
            String url = "https://api.dranetec.com/api/v1/" + HTConstants.GET_SIMULATED_POLYLINE_URL
                    + origin.latitude + "," + origin.longitude
                    + HTConstants.GET_ETA_DESTINATION_PARAM + destination.latitude + "," + destination.longitude;
            DraneTecGetRequest<MockLocations> getNetworkRequest = new DraneTecGetRequest<>(HTConstants.GET_SIMULATED_POLYLINE_TAG,
                    draneTecImpl.context, url, DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, MockLocations.class,
                    new HTNetworkResponse.Listener<MockLocations>() {
                        @Override
                        public void onResponse(MockLocations mockLocations) {
                            // The mock flag and route are written before startTracking, the next
                            // step, so the session it starts already finds them in preferences.
                            draneTecImpl.userPreferences.setMockSession(true);
                            draneTecImpl.userPreferences.setMockLocations(mockLocations);
                            draneTecImpl.coreManager.startTracking(true);
                            if (callback != null)
                                callback.onSuccess(new SuccessResponse(mockLocations));
                        }
                    }, new HTNetworkResponse.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley's error is wrapped as an ErrorResponse; with no callback the failure
                    // is only logged, and no preference or tracking state has changed.
                    ErrorResponse errorResponse = new ErrorResponse(error);
                    HyperLog.e(TAG, "startMockTracking: " + errorResponse.getErrorMessage());
                    if (callback != null)
                        callback.onError(errorResponse);
                }
            });
            // The request is only queued here; preferences and tracking change only when
            // onResponse runs, so isTracking stays false until the route arrives.
            draneTecImpl.networkManager.execute(draneTecImpl.context, getNetworkRequest);
        }
    }

    /**
     * Ends the mock session (stopping tracking clears it and its route).
     */
    public static void stopMockTracking() {
        getDraneTecImpl().coreManager.stopTracking();
    }

    /**
     * The callback hears each event the SDK records from now on; null stops that.
     */
    public static void setEventCallback(DraneTecEventCallback callback) {
        getDraneTecImpl().coreManager.dataManager.setEventCallback(callback);
    }

    /**
     * The response is the android.location.Location of the first fix within 20 seconds.
     */
    public static void getCurrentLocation(final DraneTecCallback callback) {
        DraneTecImpl draneTecImpl = getDraneTecImpl();
        // Only this one check runs, so no publishable key or user id is needed to get a fix.
        ErrorResponse errorResponse = new ValidationBuilder(draneTecImpl.context, callback, null)
                .validateLocationService()
                .apply();
        if (errorResponse == null) {
            // The 20 is passed as seconds, and the caller's callback is handed over as is, so the
            // result reaches it from ServiceManager.
            draneTecImpl.coreManager.serviceManager.getCurrentPlatformLocation(GET_CURRENT_LOCATION_TIMEOUT, callback);
        }
    }

    /**
     * Finds the user with the params' lookup id, else creates one; either way it becomes the
     * configured user. The response is the User.
     */
    public static void getOrCreateUser(final UserParams userParams, final DraneTecCallback callback) {
        final DraneTecImpl draneTecImpl = getDraneTecImpl();
        // Only the key is checked: a user id is what this call produces, so none is required yet.
        ErrorResponse errorResponse = new ValidationBuilder(draneTecImpl.context, callback, null)
                .validatePublishableKey()
                .apply();
        if (errorResponse == null) {
            final UserAPIService userAPIService = draneTecImpl.coreManager.userAPIService;
            userAPIService.getUsersForLookupId(userParams.getLookupId(), new DraneTecCallback() {
                @Override
                public void onSuccess(@NonNull SuccessResponse response) {
                    // Unchecked cast: the lookup's response object is taken to be a list of User.
                    List<User> users = (List<User>) response.getResponseObject();
                    // If several users share the lookup id, the first one is used; a null list, an
                    // empty list or a null first entry all fall through to creating a user.
                    if (users != null && !users.isEmpty() && users.get(0) != null) {
                        // The id is stored before the caller hears success, so the callback can go
                        // on to call startTracking with this user.
                        userAPIService.setUserId(users.get(0).getId());
                        if (callback != null)
                            callback.onSuccess(new SuccessResponse(users.get(0)));
                    } else {
                        // The caller's callback goes straight to createUser, so the success or
                        // failure of the creation reaches it from there.
                        userAPIService.createUser(userParams, callback);
                    }
                }

                @Override
                public void onError(@NonNull ErrorResponse errorResponse) {
                    // A failed lookup is passed on as is, and no user is created then.
                    if (callback != null)
                        callback.onError(errorResponse);
                }
            });
        }
    }

    // UserAPIService

    public static void setUserId(@NonNull String userId) {
        getUserAPIService().setUserId(userId);
    }

    public static void createUser(UserParams userParams, DraneTecCallback callback) {
        getUserAPIService().createUser(userParams, callback);
    }

    public static void updateUser(UserParams userParams, DraneTecCallback callback) {
        getUserAPIService().updateUser(userParams, callback);
    }

    public static void getUsersForLookupId(String lookupId, DraneTecCallback callback) {
        getUserAPIService().getUsersForLookupId(lookupId, callback);
    }

    public static void getUser(DraneTecCallback callback) {
        getUserAPIService().getUser(callback);
    }

    public static void getUserPlaceline(Date date, DraneTecCallback callback) {
        getUserAPIService().getUserPlaceline(date, callback);
    }

    public static void fetchSDKControls(Context context, String userId, DraneTecCallback callback) {
        getUserAPIService().fetchSDKControls(context, userId, callback);
    }

    // ActionAPIService

    public static void createAndAssignAction(ActionParams actionParams, DraneTecCallback callback) {
        getActionAPIService().createAndAssignAction(actionParams, callback);
    }

    public static void assignActions(List<String> actionIds, DraneTecCallback callback) {
        getActionAPIService().assignActions(actionIds, callback);
    }

    public static void getAction(String actionId, DraneTecCallback callback) {
        getActionAPIService().getAction(actionId, callback);
    }

    public static void getActionForShortCode(String shortCode, DraneTecCallback callback) {
        getActionAPIService().getActionForShortCode(shortCode, callback);
    }

    public static void getActionsForLookupId(String lookupId, String actionType, DraneTecCallback callback) {
        getActionAPIService().getActionsForLookupId(lookupId, actionType, callback);
    }

    public static void getActionsForCollectionId(String collectionId, String actionType, DraneTecCallback callback) {
        getActionAPIService().getActionsForCollectionId(collectionId, actionType, callback);
    }

    public static void completeActionInSync(String actionId, String lookupId, String collectionId, DraneTecCallback callback) {
        getActionAPIService().completeActionInSync(actionId, lookupId, collectionId, callback);
    }

    public static void cancelAction(String actionId, DraneTecCallback callback) {
        getActionAPIService().cancelAction(actionId, callback);
    }

    public static void cancelActionWithLookupId(String lookupId, DraneTecCallback callback) {
        getActionAPIService().cancelActionWithLookupId(lookupId, callback);
    }

    public static void cancelActionWithCollectionId(String collectionId, DraneTecCallback callback) {
        getActionAPIService().cancelActionWithCollectionId(collectionId, callback);
    }

    public static void completeAction(String actionId) {
        getActionAPIService().completeAction(actionId);
    }

    public static void completeActionWithLookupId(String lookupId) {
        getActionAPIService().completeActionWithLookupId(lookupId);
    }

    public static void updateAction(String actionId, ActionParams actionParams, DraneTecCallback callback) {
        getActionAPIService().updateAction(actionId, actionParams, callback);
    }

    public static void updateActionPlaceByCollectionId(String collectionId, Place expectedPlace, DraneTecCallback callback) {
        getActionAPIService().updateActionPlaceByCollectionId(collectionId, expectedPlace, callback);
    }

    /**
     * The consumer views' client, built on first use around the SDK's preferences and network
     * queue.
     */
    public static synchronized ConsumerClient getConsumerClient() {
        // The method is synchronized on the class, so concurrent first calls build a single
        // client; that client keeps the preferences and network manager the instance had at that
        // moment.
        if (consumerClient == null) {
            consumerClient = new ConsumerClient(getDraneTecImpl().userPreferences, getDraneTecImpl().networkManager);
        }
        return consumerClient;
    }

    private static DraneTecImpl getDraneTecImpl() {
        // Uses the context-free getInstance, so before initialize this is null, and every caller
        // above dereferences it.
        return DraneTecImpl.getInstance();
    }

    private static UserAPIService getUserAPIService() {
        // Looked up on each call rather than cached, so it always goes through the current
        // CoreManager.
        return getDraneTecImpl().coreManager.userAPIService;
    }

    private static ActionAPIService getActionAPIService() {
        return getDraneTecImpl().coreManager.actionAPIService;
    }
}
