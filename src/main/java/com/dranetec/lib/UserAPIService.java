/*
 * Sends the user-related requests to the DraneTec REST API and routes each answer to an optional
 * DraneTecCallback. The requests create, update and read a user, look users up, read a day's
 * placeline, fetch SDK controls and register a push token. Each public call builds a tagged GET,
 * POST or PATCH request with an anonymous success listener and error listener, then hands it to
 * the shared NetworkManager, so results come back through those listeners rather than as return
 * values. The user id held in UserPreferences is the main shared state: setUserId writes it,
 * updateUser and getUser put it in their URLs, and a change of id starts push-token registration
 * and an event flush. Push-token registration runs registerUserPushToken, then
 * postRegistrationToken, which asks getRegistrationTokenRequestBody for a body and posts only a
 * token that UserPreferences does not report as already pushed.
 */
package com.dranetec.lib;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.data.SDKDataManager;
import com.dranetec.lib.health.HealthDetector;
import com.dranetec.lib.internal.common.network.HTGson;
import com.dranetec.lib.internal.common.network.HTNetworkResponse;
import com.dranetec.lib.internal.common.network.DraneTecGetRequest;
import com.dranetec.lib.internal.common.network.DraneTecNetworkRequest;
import com.dranetec.lib.internal.common.network.DraneTecPatchRequest;
import com.dranetec.lib.internal.common.network.DraneTecPostRequest;
import com.dranetec.lib.internal.common.network.NetworkManager;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.common.util.ValidationBuilder;
import com.dranetec.lib.internal.consumer.view.Placeline.PlacelineData;
import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.internal.transmitter.models.UserListResponse;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.DraneTecError;
import com.dranetec.lib.models.SuccessResponse;
import com.dranetec.lib.models.User;
import com.dranetec.lib.models.UserParams;
import com.dranetec.lib.models.UserPushToken;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Issues the user-related HTTP calls to the DraneTec API. Callbacks may be null everywhere.
 * Exceptions are logged and reported to the callback as a generic ErrorResponse rather than
 * thrown. Most response paths, success or failure, also save device health.
 */
public class UserAPIService {

    /**
     * Used as the log tag everywhere, and in fetchSDKControls also as the request tag handed to
     * the network manager.
     */
    private static final String TAG = UserAPIService.class.getSimpleName();
    /**
     * Holds the user id, the cached FCM and GCM tokens and the record of the pushed token;
     * setUserId, token registration and body building all read or write it.
     */
    private UserPreferences userPreferences;
    /**
     * Used to build requests, read string resources, get the device id and start
     * RegistrationService; fetchSDKControls takes its own context parameter instead of this one.
     */
    private Context context;
    /**
     * Runs every request built here, and cancels earlier registration-token posts by their tag.
     */
    private NetworkManager networkManager;
    /**
     * Only used to flush pending events after the user id changes.
     */
    private SDKDataManager dataManager;
    /**
     * Asked to save device health after responses in most calls; createUser's and
     * fetchSDKControls' listeners never call it.
     */
    private HealthDetector healthDetector;

    /**
     * Stores the collaborators as given and calls none of them, so a null collaborator only fails
     * later, when a method first uses it.
     */
    public UserAPIService(Context context, UserPreferences userPreferences, NetworkManager networkManager,
                          SDKDataManager dataManager, HealthDetector healthDetector) {
        this.context = context;
        this.userPreferences = userPreferences;
        this.networkManager = networkManager;
        this.dataManager = dataManager;
        this.healthDetector = healthDetector;
    }

    /**
     * Reads UserPreferences on every call, so it reflects the most recent setUserId.
     */
    public String getUserId() {
        return userPreferences.getUserId();
    }

    /**
     * This method is used to set your user's Id.
     *
     * @param userId This will be the user's Id.
     */
    public void setUserId(@NonNull String userId) {
        // A null or empty id is only logged: the stored id is kept, and no exception reaches the
        // caller.
        if (HTTextUtils.isEmpty(userId)) {
            HyperLog.exception(TAG, "setUserId: Please check arguments. UserId can't be null or empty");
        } else {
            // Ids that differ only in case count as equal. For example, with "ABC" stored, passing
            // "abc" does nothing: the stored id keeps "ABC", no token is registered and no flush
            // is made.
            if (!userId.equalsIgnoreCase(userPreferences.getUserId())) {
                //Set userID to crash reporter.
                Sentry.getContext().setUser(new UserBuilder().setId(userId).build());
                // The id must be stored before registerUserPushToken runs, because
                // getRegistrationTokenRequestBody reads it back from UserPreferences; in the other
                // order the token would be built for the old id, or for none.
                userPreferences.setUserId(userId);
                registerUserPushToken();
                // The flush is given a null callback, so its outcome is not reported from here.
                dataManager.flushEvents(null);
            }
        }
    }

    void postRegistrationToken() {
        try {
            // When offline it returns without posting, and nothing here keeps the token for a
            // later try; the post happens only on a later call.
            if (!DraneTecUtils.isInternetConnected(context)) return;

            // Null when neither push service is configured, when the user id or both tokens are
            // missing, when body building throws, or when the token was already pushed.
            final UserPushToken userPushToken = getRegistrationTokenRequestBody();
            String params = HTGson.gson().toJson(userPushToken);

            // The already-pushed check is made again here on the same UserPreferences state before
            // any request is built.
            if ((userPushToken != null) && !HTTextUtils.isEmpty(params)
                    && !userPreferences.isTokenPushedToServer(userPushToken)) {
                String url = "https://api.dranetec.com/api/v1/gcmdevices/";
                // This tag is the one the cancel call below matches.
                DraneTecPostRequest<JSONObject> postNetworkRequest = new DraneTecPostRequest<>
                        ("com.dranetec:PostRegistrationToken", context, url,
                                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, params, JSONObject.class
                                , new HTNetworkResponse.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                HyperLog.i(TAG, "Registration Token pushed to server successfully");
                                // Marking the token registered and saving it records the push in
                                // UserPreferences for later already-pushed checks; the error
                                // listener saves nothing.
                                userPushToken.isRegistered = true;
                                userPreferences.setPushToken(userPushToken);
                                healthDetector.saveDeviceHealth();
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG,
                                "Error occurred while postRegistrationToken: "
                                        + errorResponse.getErrorMessage() + userPushToken.toString());
                        healthDetector.saveDeviceHealth();
                    }
                });
                // An earlier token post still held by the network manager is cancelled before
                // this one is queued; other requests, such as fetchSDKControls', are left alone.
                networkManager.cancel("com.dranetec:PostRegistrationToken");
                networkManager.execute(context, postNetworkRequest);
            }
        } catch (Exception e) {
            // Any exception in this method, including one from serialization or resource lookup,
            // is only logged; no caller is told.
            HyperLog.exception(TAG, "postRegistrationToken: " + e.getMessage());
        }
    }

    public void createUser(final UserParams userParams, final DraneTecCallback callback) {
        try {
            // A non-null result from the builder, which was handed the callback, stops the
            // request; only the publishable key is checked, since a new user has no id yet.
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .apply();

            if (errorResponse == null) {
                String url = "https://api.dranetec.com/api/v1/users/";
                Gson gson = HTGson.gson();
                String params = null;
                // Params stays null only when serialization yields an empty string, and the
                // request then carries a null body.
                if (!HTTextUtils.isEmpty(gson.toJson(userParams))) {
                    params = gson.toJson(userParams);
                }
                HyperLog.i(TAG, "createUser API, params: " + params);

                DraneTecPostRequest<User> postNetworkRequest = new DraneTecPostRequest<>
                        ("com.dranetec:CreateUser", context, url,
                                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, params, User.class
                                , new HTNetworkResponse.Listener<User>() {
                            @Override
                            public void onResponse(User user) {
                                // The new user's id is stored through setUserId before the
                                // callback runs, so the callback already sees it from getUserId,
                                // and the id change may also register a push token and flush
                                // events.
                                setUserId(user.getId());
                                if (callback != null) {
                                    callback.onSuccess(new SuccessResponse(user));
                                }
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "createUser: " + errorResponse.getErrorMessage());
                        if (callback != null) {
                            callback.onError(errorResponse);
                        }
                    }
                });
                // Neither listener of createUser saves device health, unlike the update and read
                // calls.
                networkManager.execute(context, postNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "createUser: " + e.getMessage());
            if (callback != null) {
                callback.onError(new ErrorResponse());
            }
        }
    }

    public void updateUser(final UserParams userParams, final DraneTecCallback callback) {
        // The check uses DraneTec.getUserId(), while the URL below uses this service's stored
        // id.
        if (HTTextUtils.isEmpty(DraneTec.getUserId())) {
            // With no id configured the callback gets USER_ID_NOT_CONFIGURED and no validation or
            // request follows; the try and catch cover only the other branch.
            if (callback != null) {
                callback.onError(new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED));
            }
        } else {
            try {
                ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                        .validatePublishableKey()
                        .apply();

                if (errorResponse == null) {
                    // For a stored id of "u42" this gives the users path, then "u42/", keeping the
                    // trailing slash the API paths here use.
                    String url = "https://api.dranetec.com/api/v1/users/" + getUserId() + "/";
                    Gson gson = HTGson.gson();
                    String params = null;
                    if (!HTTextUtils.isEmpty(gson.toJson(userParams))) {
                        params = gson.toJson(userParams);
                    }
                    HyperLog.i(TAG, "updateUser API, params: " + params);

                    DraneTecPatchRequest<User> patchNetworkRequest = new DraneTecPatchRequest<>
                            ("com.dranetec:UpdateUser", context, url,
                                    DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, params, User.class
                                    , new HTNetworkResponse.Listener<User>() {
                                @Override
                                public void onResponse(User user) {
                                    // The id the server returns is stored again; since it normally
                                    // equals the current one, ignoring case, setUserId then does
                                    // nothing.
                                    setUserId(user.getId());
                                    if (callback != null) {
                                        callback.onSuccess(new SuccessResponse(user));
                                    }
                                    // Device health is saved after the callback, on both the
                                    // success and the error path.
                                    healthDetector.saveDeviceHealth();
                                }
                            }, new HTNetworkResponse.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ErrorResponse errorResponse = new ErrorResponse(error);
                            HyperLog.e(TAG, "updateUser: " + errorResponse.getErrorMessage());
                            if (callback != null) {
                                callback.onError(errorResponse);
                            }
                            healthDetector.saveDeviceHealth();
                        }
                    });
                    networkManager.execute(context, patchNetworkRequest);
                }
            } catch (Exception e) {
                HyperLog.exception(TAG, "updateUser: " + e.getMessage());
                if (callback != null) {
                    callback.onError(new ErrorResponse());
                }
            }
        }
    }

    public void getUsersForLookupId(String lookupId, final DraneTecCallback callback) {
        try {
            // The lookup id goes into the query as given, with no encoding here, and no key or
            // user-id validation runs before this request.
            final String url = "https://api.dranetec.com/api/v1/users/?lookup_id=" + lookupId;
            DraneTecGetRequest<UserListResponse> getNetworkRequest = new DraneTecGetRequest<>
                    ("com.dranetec:GetUserForLookupID", context, url,
                            DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, UserListResponse.class
                            , new HTNetworkResponse.Listener<UserListResponse>() {
                        @Override
                        public void onResponse(UserListResponse userListResponse) {
                            if (callback != null) {
                                // Only the results list from the response reaches the callback,
                                // not the whole response object.
                                callback.onSuccess(new SuccessResponse(userListResponse.getResults()));
                            }
                            healthDetector.saveDeviceHealth();
                        }
                    }, new HTNetworkResponse.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ErrorResponse errorResponse = new ErrorResponse(error);
                    HyperLog.e(TAG, "getUserForLookupId: " + errorResponse.getErrorMessage());
                    if (callback != null) {
                        callback.onError(errorResponse);
                    }
                    healthDetector.saveDeviceHealth();
                }
            });
            networkManager.execute(context, getNetworkRequest);
        } catch (Exception e) {
            HyperLog.exception(TAG, "getUsersForLookupId: " + e.getMessage());
            if (callback != null) {
                callback.onError(new ErrorResponse());
            }
        }
    }

    /**
     * This method fetches user details based on user Id
     *
     * @param callback callback containing response
     */
    public void getUser(final DraneTecCallback callback) {
        try {
            // The builder checks the key and the user id; a non-null result stops the call before
            // any request is built.
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validateUserId()
                    .apply();

            if (errorResponse == null) {
                // This extra check reads this class's stored id, the same one the URL below uses,
                // and reports USER_ID_NOT_CONFIGURED when it is empty.
                if (HTTextUtils.isEmpty(getUserId())) {
                    if (callback != null) {
                        callback.onError(new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED));
                    }
                } else {
                    String url = "https://api.dranetec.com/api/v1/users/" + getUserId() + "/";
                    DraneTecGetRequest<User> getNetworkRequest = new DraneTecGetRequest<>
                            ("com.dranetec:GetUser", context, url,
                                    DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, User.class
                                    , new HTNetworkResponse.Listener<User>() {
                                @Override
                                public void onResponse(User userResponse) {
                                    if (callback != null) {
                                        callback.onSuccess(new SuccessResponse(userResponse));
                                    }
                                    healthDetector.saveDeviceHealth();
                                }
                            }, new HTNetworkResponse.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ErrorResponse errorResponse = new ErrorResponse(error);
                            HyperLog.e(TAG, "getUser: " + errorResponse.getErrorMessage());
                            if (callback != null) {
                                callback.onError(errorResponse);
                            }
                            healthDetector.saveDeviceHealth();
                        }
                    });
                    networkManager.execute(context, getNetworkRequest);
                }
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getUser: " + e.getMessage());
            if (callback != null) {
                callback.onError(new ErrorResponse());
            }
        }
    }

    /**
     * This method fetches the user's placeline for the given date (today if null)
     *
     * @param callback callback containing response
     */
    public void getUserPlaceline(Date date, final DraneTecCallback callback) {
        try {
            if (date == null) {
                // A null date means the placeline for the current day.
                date = new Date();
            }
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            // Date.getYear counts years from 1900, so a value of 100 becomes 2000; both Date and
            // Calendar count months from 0, so the month passes through unchanged.
            cal.set(date.getYear() + 1900, date.getMonth(), date.getDate(), 0, 0);
            Date startDate = cal.getTime();
            // The start bound is 00:00 of that day in the default time zone; its text form comes
            // from DateTimeUtility.
            String startTime = DateTimeUtility.getFormattedTime(startDate);

            cal = Calendar.getInstance(TimeZone.getDefault());
            // The end bound is 23:59 of the same day, built from a fresh Calendar so the start
            // date is not changed.
            cal.set(date.getYear() + 1900, date.getMonth(), date.getDate(), 23, 59);
            Date endDate = cal.getTime();
            String endTime = DateTimeUtility.getFormattedTime(endDate);

            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
            // Formats the day in the default time zone, the same zone the two Calendar bounds use,
            // for the date parameter.
            String todayString = sf.format(date);
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validateUserId()
                    .apply();

            if (errorResponse == null) {
                // The URL is built from DraneTec.getUserId(), not from getUserId() in this
                // class.
                if (HTTextUtils.isEmpty(DraneTec.getUserId())) {
                    if (callback != null) {
                        callback.onError(new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED));
                    }
                } else {

                    // For an id of "u42" this gives the users path, then "u42/placeline/?date="
                    // followed by the day, the start time and the end time, each inserted as
                    // formatted with no encoding.
                    String url = "https://api.dranetec.com/api/v1/users/"
                            + DraneTec.getUserId() + "/placeline/?" + "date=" + todayString + "&min_recorded_at="
                            + startTime + "&max_recorded_at="
                            + endTime;
                    DraneTecGetRequest<PlacelineData> getNetworkRequest = new DraneTecGetRequest<>
                            ("com.dranetec:GetPlaceline", context, url,
                                    DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, PlacelineData.class
                                    , new HTNetworkResponse.Listener<PlacelineData>() {
                                @Override
                                public void onResponse(PlacelineData placelineResponse) {
                                    if (callback != null) {
                                        callback.onSuccess(new SuccessResponse(placelineResponse));
                                    }
                                    // Device health is saved after the callback on both paths.
                                    healthDetector.saveDeviceHealth();
                                }
                            }, new HTNetworkResponse.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ErrorResponse errorResponse = new ErrorResponse(error);
                            HyperLog.e(TAG, "getUserPlaceline: " + errorResponse.getErrorMessage());
                            if (callback != null) {
                                callback.onError(errorResponse);
                            }
                            healthDetector.saveDeviceHealth();
                        }
                    });
                    networkManager.execute(context, getNetworkRequest);
                }
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getUserPlaceline: " + e.getMessage());
            if (callback != null) {
                callback.onError(new ErrorResponse());
            }
        }
    }

    /**
     * fetch SDK controls from server
     *
     * @param context
     * @param userID
     * @param callback
     */
    public void fetchSDKControls(final Context context, final String userID, final DraneTecCallback callback) {
        // Fetch updated SDK Controls from server
        String url = "https://api.dranetec.com/api/v1/users/" + userID + "/controls/";
        // Construct request
        DraneTecGetRequest<SDKControls> getNetworkRequest = new DraneTecGetRequest<>
                (TAG, context, url, DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, SDKControls.class,
                        new HTNetworkResponse.Listener<SDKControls>() {
                    @Override
                    public void onResponse(final SDKControls updatedSDKControls) {
                        // fetchSDKControls runs no key or id validation, uses the context and
                        // userID passed to it rather than the stored ones, and saves no device
                        // health; the controls object reaches the callback unchanged.
                        HyperLog.i(TAG, "Updated SDK controls : " + updatedSDKControls);
                        if (callback != null) {
                            callback.onSuccess(new SuccessResponse(updatedSDKControls));
                        }
                    }
                }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponse errorResponse = new ErrorResponse(error);
                HyperLog.e(TAG, "Error occurred while updateSDKControls: " + errorResponse.getErrorMessage());
                if (callback != null) {
                    callback.onError(errorResponse);
                }
            }
        });
        // execute request
        networkManager.execute(context, getNetworkRequest);
    }

    private void registerUserPushToken() {
        // FCM is used when the firebase_database_url resource is non-empty; otherwise GCM is used
        // when the sender id resource is non-empty; when both are empty, nothing happens.
        String fcm_database_url = context.getResources().getString(R.string.firebase_database_url);
        if (!fcm_database_url.isEmpty()) {
            // FirebaseInstanceId.getToken can return null before a token exists; the cached token
            // then stays as it is, and the post below works from whatever is cached.
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            // The cached FCM token is updated before the post is made. The post follows for a
            // cached token too: postRegistrationToken skips one already pushed for this user.
            if (!HTTextUtils.isEmpty(fcmToken) && !fcmToken.equals(userPreferences.getFcmToken())) {
                HyperLog.i(TAG, "Fcm Token registered successfully");
                userPreferences.setFcmToken(fcmToken);
            }
            postRegistrationToken();
        } else {
            // The GCM path starts RegistrationService, which posts the token, when no GCM token is
            // cached. A cached one is posted from here.
            String gcmDefaultSenderId = context.getResources().getString(R.string.gcm_defaultSenderId);
            if (!gcmDefaultSenderId.isEmpty()) {
                // Only the cached GCM token is consulted here; no new token is requested on this
                // path unless the cache is empty.
                String gcmToken = userPreferences.getGcmToken();

                //If the GCM token is not fetched yet, then fetch it here.
                if (HTTextUtils.isEmpty(gcmToken)) {
                    HyperLog.i(TAG, "Registering Gcm Token.");
                    Intent intent = new Intent(context, RegistrationService.class);
                    context.startService(intent);
                } else {
                    postRegistrationToken();
                }
            }
        }
    }

    private UserPushToken getRegistrationTokenRequestBody() {
        try {
            // All three values come from UserPreferences, so the body reflects whatever setUserId
            // and token registration last stored there.
            String gcmToken = userPreferences.getGcmToken();
            String fcmToken = userPreferences.getFcmToken();
            String userId = userPreferences.getUserId();
            String fcm_database_url = context.getResources().getString(R.string.firebase_database_url);
            // FCM counts as enabled only when it is configured and a token is cached, while GCM
            // needs only a sender id. For example, with the database URL set, no FCM token, a
            // sender id set and GCM token "g1", the body is built as GCM with "g1".
            boolean fcmEnabled = !HTTextUtils.isEmpty(fcm_database_url) && !HTTextUtils.isEmpty(fcmToken);
            String gcmDefaultSenderId = context.getResources().getString(R.string.gcm_defaultSenderId);
            boolean gcmEnabled = !gcmDefaultSenderId.isEmpty();

            // If neither FCM nor GCM is configured don't register for the token
            if (!fcmEnabled && !gcmEnabled)
                return null;

            UserPushToken userPushToken = null;
            // The user id is checked first, so an empty id is logged even when tokens exist;
            // neither case builds a body.
            if (HTTextUtils.isEmpty(userId)) {
                HyperLog.e(TAG, "Error while postRegistrationToken: UserID is NULL.");
            } else if (HTTextUtils.isEmpty(gcmToken) && HTTextUtils.isEmpty(fcmToken)) {
                HyperLog.e(TAG, "Error while postRegistrationToken: FcmToken/GcmToken is NULL.");
            } else {
                userPushToken = new UserPushToken();
                userPushToken.userId = userId;
                userPushToken.deviceId = Utils.getDeviceId(context);
                // When both services are enabled, FCM takes precedence over GCM.
                if (fcmEnabled) {
                    userPushToken.pushRegistrationType = "FCM";
                    userPushToken.pushToken = fcmToken;
                } else {
                    userPushToken.pushRegistrationType = "GCM";
                    userPushToken.pushToken = gcmToken;
                }
                // A token already recorded as pushed is turned into null, which callers treat the
                // same as having nothing to send.
                if (userPreferences.isTokenPushedToServer(userPushToken)) {
                    userPushToken = null;
                }
            }
            return userPushToken;

        } catch (Exception e) {
            // An exception, for example from a resource lookup or the device id, also yields null,
            // so the caller posts nothing.
            HyperLog.exception(TAG, "getRegistrationTokenRequestBody: " + e.getMessage());
            return null;
        }
    }
}
