/*
 * Wraps the server's action endpoints: creating and assigning actions, fetching them by id, short
 * code, lookup id or collection id, completing, cancelling and updating them. Most public calls
 * follow one path: a ValidationBuilder chain checks preconditions, queued events are flushed
 * through SDKDataManager, a URL is built, and a get, post or patch request is handed to
 * NetworkManager, whose listeners report to the optional callback and often save device health.
 * The create and assign calls first ask the service manager for the current location and go on to
 * the server whether or not one arrives. Completion either queues an event through the data
 * manager or, in the sync path, waits for the event flush before posting. The collaborators are
 * stored once by the constructor and shared by all calls.
 */
package com.dranetec.lib;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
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
import com.dranetec.lib.internal.common.util.ValidationBuilder;
import com.dranetec.lib.internal.transmitter.models.ActionCompletionModel;
import com.dranetec.lib.internal.transmitter.models.ActionListResponse;
import com.dranetec.lib.internal.transmitter.utils.BroadcastManager;
import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.ActionParams;
import com.dranetec.lib.models.ActionParamsBuilder;
import com.dranetec.lib.models.AssignActionsModel;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.DraneTecError;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.Place;
import com.dranetec.lib.models.SuccessResponse;
import com.dranetec.lib.models.User;

import java.util.List;

import org.json.JSONObject;

/**
 * Client for the actions endpoints. Each public call checks its preconditions, reports the result
 * through an optional DraneTecCallback (null is allowed everywhere), and most of them save a
 * device health snapshot.
 */
public class ActionAPIService {

    /**
     * Log tag for all HyperLog lines in this class, taken from the simple class name.
     */
    private static final String TAG = ActionAPIService.class.getSimpleName();

    /**
     * Seconds to wait for a current location before the create and assign paths go on without one.
     * createAndAssignAction uses it only when the params carry no timeout of their own;
     * assignActions uses it on every call.
     */
    private static final int GET_CURRENT_LOCATION_TIMEOUT = 20;

    /**
     * Passed to each ValidationBuilder and to each network request built here.
     */
    private Context context;

    /**
     * Source of the stored user id and last known location, used in completion bodies, default
     * user ids and broadcasts.
     */
    private UserPreferences userPreferences;

    /**
     * Runs every request built in this class; listeners attached at construction receive the
     * outcome.
     */
    private NetworkManager networkManager;

    /**
     * Event store flushed ahead of most requests and given completion events by completeAction and
     * completeActionWithLookupId.
     */
    private SDKDataManager dataManager;

    /**
     * Provides the current location for create and assign, and adds the expected-place geofence
     * after a successful create.
     */
    private DraneTecServiceManager serviceManager;

    /**
     * Sends the assigned broadcast after a create and the cancelled broadcast after a cancel by id
     * or lookup id.
     */
    private BroadcastManager broadcastManager;

    /**
     * Saves a device health snapshot, before validation in some calls and inside the response
     * listeners in others.
     */
    private HealthDetector healthDetector;

    /**
     * Stores the collaborators as given, with no checks. A null argument shows up only when a
     * method first uses it, and inside a try block that becomes a generic ErrorResponse through
     * the catch.
     */
    public ActionAPIService(Context context, UserPreferences userPreferences,
                            NetworkManager networkManager, SDKDataManager dataManager,
                            DraneTecServiceManager serviceManager, HealthDetector healthDetector,
                            BroadcastManager broadcastManager) {
        this.context = context;
        this.userPreferences = userPreferences;
        this.networkManager = networkManager;
        this.dataManager = dataManager;
        this.serviceManager = serviceManager;
        this.broadcastManager = broadcastManager;
        this.healthDetector = healthDetector;
    }

    /**
     * Validates the publishable key, Play services, location service and user id, then flushes
     * queued events and fills defaults before the location lookup. A null params becomes a fresh
     * ActionParams, a missing timeout becomes 20 seconds, and an empty user id is taken from
     * preferences, so a caller that set only an expected place still sends a full request. When
     * validation fails errorResponse is non-null and nothing further happens here; the callback
     * was handed to ValidationBuilder, which decides whether it is told.
     */
    public void createAndAssignAction(ActionParams actionParams, final DraneTecCallback callback) {
        try {
            // Health is saved before validation, so a snapshot is taken even when the call is then
            // rejected.
            healthDetector.saveDeviceHealth();
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validatePlayService()
                    .validateLocationService()
                    .validateUserId()
                    .apply();
            if (errorResponse == null) {
                // With a null callback no flush result comes back, so a failed flush does not stop
                // the create request.
                dataManager.flushEvents(null);
                if (actionParams == null)
                    actionParams = new ActionParams();
                if (actionParams.getLocationTimeoutInSeconds() == null)
                    actionParams.setLocationTimeoutInSeconds(GET_CURRENT_LOCATION_TIMEOUT);
                if (HTTextUtils.isEmpty(actionParams.getUserId()))
                    actionParams.setUserId(userPreferences.getUserId());

                HyperLog.i(TAG, "Call createAndAssignAction API with params: " + actionParams);

                // The anonymous callback may capture only effectively final locals, and
                // actionParams may be reassigned above, so a final copy is needed.
                final ActionParams finalActionParams = actionParams;
                // Both branches below call createAndAssignActionOnServer, so a missing location
                // only leaves currentLocation unset in the params instead of failing the create.
                serviceManager.getCurrentLocation(actionParams.getLocationTimeoutInSeconds(), new DraneTecCallback() {
                    @Override
                    public void onSuccess(@NonNull SuccessResponse successResponse) {
                        // The success payload from getCurrentLocation is cast straight to
                        // DraneTecLocation. A different type would throw ClassCastException
                        // inside this callback.
                        DraneTecLocation draneTecLocation = (DraneTecLocation) successResponse.getResponseObject();
                        finalActionParams.setCurrentLocation(draneTecLocation);
                        createAndAssignActionOnServer(finalActionParams, callback);
                    }

                    @Override
                    public void onError(@NonNull ErrorResponse errorResponse) {
                        // The location error is only logged; the caller's callback does not
                        // receive it, and the params go out without a current location.
                        HyperLog.e(TAG, "createAndAssignAction.getCurrentLocation: " + errorResponse.getErrorMessage());
                        createAndAssignActionOnServer(finalActionParams, callback);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception thrown while this method runs, including in validation or while
            // setting up the location request, ends here as a generic ErrorResponse. Callbacks
            // that run after the method has returned are outside this block.
            HyperLog.exception(TAG, "createAndAssignAction: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Assigns existing actions, by id, to the current user. A missing user id returns
     * USER_ID_NOT_CONFIGURED before health is saved or validation runs. The same four validators
     * as createAndAssignAction follow in another order, then the location lookup with the fixed
     * 20-second timeout; on a location error the assignment still goes out with a null location.
     */
    public void assignActions(final List<String> actionIds, final DraneTecCallback callback) {
        try {
            if (HTTextUtils.isEmpty(DraneTec.getUserId())) {
                if (callback != null)
                    callback.onError(new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED));
                return;
            }
            healthDetector.saveDeviceHealth();
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validatePlayService()
                    .validateUserId()
                    .validateLocationService()
                    .apply();
            if (errorResponse == null) {
                // Flushed without a callback, so the assignment proceeds regardless of the flush
                // outcome.
                dataManager.flushEvents(null);

                HyperLog.i(TAG, "Call assignActionOnServer API with params: " + actionIds);

                serviceManager.getCurrentLocation(GET_CURRENT_LOCATION_TIMEOUT, new DraneTecCallback() {
                    @Override
                    public void onSuccess(@NonNull SuccessResponse successResponse) {
                        DraneTecLocation currentLocation = (DraneTecLocation) successResponse.getResponseObject();
                        assignActionOnServer(currentLocation, actionIds, callback);
                    }

                    @Override
                    public void onError(@NonNull ErrorResponse errorResponse) {
                        HyperLog.e(TAG, "assignAction.getCurrentLocation: " + errorResponse.getErrorMessage());
                        assignActionOnServer(null, actionIds, callback);
                    }
                });
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "assignAction: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Fetches one action by id. Only the publishable key is validated, and events are flushed
     * before validation, so the flush runs even when the key check then fails. The body is parsed
     * as a single Action and handed to the callback, and health is saved after the callback on
     * both outcomes.
     */
    public void getAction(final String actionId, final DraneTecCallback callback) {
        try {
            dataManager.flushEvents(null);
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .apply();
            if (errorResponse == null) {
                // actionId is concatenated into the path unchecked; a null becomes the literal
                // text null in the URL.
                String url = "https://api.dranetec.com/api/v1/actions/" + actionId + "/";
                DraneTecGetRequest<Action> getNetworkRequest = new DraneTecGetRequest<>("com.dranetec:GetAction", context, url,
                        DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, Action.class,
                        new HTNetworkResponse.Listener<Action>() {
                            @Override
                            public void onResponse(Action action) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(action));
                                healthDetector.saveDeviceHealth();
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "getAction: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                        healthDetector.saveDeviceHealth();
                    }
                });
                networkManager.execute(context, getNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getAction: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Looks up actions by short code. An empty or null code is rejected before the try block and
     * before validation or flushing, so that error needs no publishable key. The server reply is a
     * list wrapper; only its results list reaches the callback, so a code matching nothing still
     * arrives through onSuccess rather than onError.
     */
    public void getActionForShortCode(final String shortCode, final DraneTecCallback callback) {
        if (HTTextUtils.isEmpty(shortCode)) {
            if (callback != null)
                callback.onError(new ErrorResponse(DraneTecError.Type.INVALID_SHORT_CODE));
            return;
        }
        try {
            dataManager.flushEvents(null);
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .apply();
            if (errorResponse == null) {
                String url = "https://api.dranetec.com/api/v1/actions/?short_code=" + shortCode;
                DraneTecGetRequest<ActionListResponse> getNetworkRequest = new DraneTecGetRequest<>("com.dranetec:GetActionForShortCode", context,
                        url, DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, ActionListResponse.class,
                        new HTNetworkResponse.Listener<ActionListResponse>() {
                            @Override
                            public void onResponse(ActionListResponse actionListResponse) {
                                // getResults() is passed as is, so the callback receives whatever
                                // list object the parsed wrapper holds.
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(actionListResponse.getResults()));
                                healthDetector.saveDeviceHealth();
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "getActionForShortCode: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                        healthDetector.saveDeviceHealth();
                    }
                });
                networkManager.execute(context, getNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getActionForShortCode: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Lists actions sharing a lookup id, optionally narrowed by type. lookUpId is not checked for
     * emptiness, unlike the short code query, and only the results list of the wrapper goes to the
     * callback.
     */
    public void getActionsForLookupId(final String lookUpId, final String actionType, final DraneTecCallback callback) {
        try {
            dataManager.flushEvents(null);
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .apply();
            if (errorResponse == null) {
                String url = "https://api.dranetec.com/api/v1/actions/?lookup_id=" + lookUpId;
                // The type filter is appended only when non-empty: lookup id L1 with type visit
                // gives ?lookup_id=L1&type=visit, while an empty or null type leaves just
                // ?lookup_id=L1.
                if (!HTTextUtils.isEmpty(actionType))
                    url = url + "&type=" + actionType;
                DraneTecGetRequest<ActionListResponse> getNetworkRequest = new DraneTecGetRequest<>("com.dranetec:GetActionForLookupID", context,
                        url, DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, ActionListResponse.class,
                        new HTNetworkResponse.Listener<ActionListResponse>() {
                            @Override
                            public void onResponse(ActionListResponse actionListResponse) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(actionListResponse.getResults()));
                                healthDetector.saveDeviceHealth();
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "getActionsForLookupId: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                        healthDetector.saveDeviceHealth();
                    }
                });
                networkManager.execute(context, getNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getActionsForLookupId: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Same flow as the lookup id query but filtered by collection id; collectionId is not checked
     * for emptiness, and only the results list of the wrapper reaches the callback.
     */
    public void getActionsForCollectionId(final String collectionId, final String actionType, final DraneTecCallback callback) {
        try {
            dataManager.flushEvents(null);
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .apply();
            if (errorResponse == null) {
                String url = "https://api.dranetec.com/api/v1/actions/?collection_id=" + collectionId;
                // As in the lookup query, the type filter is added only when actionType is
                // non-empty.
                if (!HTTextUtils.isEmpty(actionType))
                    url = url + "&type=" + actionType;
                DraneTecGetRequest<ActionListResponse> getNetworkRequest = new DraneTecGetRequest<>("com.dranetec:GetActionForCollectionID", context,
                        url, DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, ActionListResponse.class,
                        new HTNetworkResponse.Listener<ActionListResponse>() {
                            @Override
                            public void onResponse(ActionListResponse actionListResponse) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(actionListResponse.getResults()));
                                healthDetector.saveDeviceHealth();
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "getActionsForCollectionId: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                        healthDetector.saveDeviceHealth();
                    }
                });
                networkManager.execute(context, getNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "getActionsForCollectionId: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Completes an action through a direct server request rather than the queued event used by
     * completeAction. A missing user id is rejected first, then the key, Play services and user id
     * validators run; there is no location service check, and the body later uses the last stored
     * location instead of a new reading. No health is saved before the request; it is saved only
     * by the listeners further down.
     */
    void completeActionInSync(final String actionId, final String lookupId, final String collectionId, final DraneTecCallback callback) {
        try {
            if (HTTextUtils.isEmpty(DraneTec.getUserId()))
            {
                if(callback!=null)
                    callback.onError(new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED));
                return;
            }
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validatePlayService()
                    .validateUserId()
                    .apply();
            if (errorResponse == null) {
                // The completion request is sent only after the event flush reports success, so
                // events queued before the completion reach the server ahead of it. If the flush
                // fails, no completion request is sent and the callback gets the flush error.
                // Exactly one id is used, in the order actionId, lookupId, collectionId. If all
                // three are null, the callback gets an invalid action id error.
                dataManager.flushEvents(new DraneTecCallback() {
                    @Override
                    public void onSuccess(@NonNull SuccessResponse successResponse) {
                        if (actionId != null)
                            completeActionWithActionIdInSync(actionId, callback);
                        else if (lookupId != null)
                            completeActionWithLookupIdInSync(lookupId, callback);
                        else if (collectionId != null)
                            completeActionWithCollectionIdInSync(collectionId, callback);
                        else if (callback != null)
                            callback.onError(new ErrorResponse(DraneTecError.Type.INVALID_PARAM_ACTION_ID));
                    }

                    @Override
                    public void onError(@NonNull ErrorResponse errorResponse) {
                        HyperLog.e(TAG, "completeActionInSync: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                        // Health is saved only on the flush error path here; on success the chosen
                        // completion method saves it in its own listeners.
                        healthDetector.saveDeviceHealth();
                    }
                });
            }
        } catch (Exception e) {
            // Also covers exceptions thrown while the flush is being started; the completion
            // requests run later, outside this block.
            HyperLog.exception(TAG, "completeActionInSync: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Cancels one action by posting an empty JSON body to its cancel path. Events are flushed
     * after validation and logging, without waiting for a result. On success the parsed Action
     * goes to the callback, health is saved, and then the cancelled broadcast is sent.
     */
    void cancelAction(final String actionId, final DraneTecCallback callback) {
        try {
            // Unlike the lookup and collection variants, there is no early DraneTec.getUserId()
            // check. Only the validators guard this call.
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validateUserId()
                    .apply();
            if (errorResponse == null) {
                HyperLog.i(TAG, "Call cancelAction for actionId: " + actionId);

                dataManager.flushEvents(null);

                String url = "https://api.dranetec.com/api/v1/actions/" + actionId + "/cancel/";
                DraneTecPostRequest<Action> postNetworkRequest = new DraneTecPostRequest<>("com.dranetec:CancelAction", context, url,
                        DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, new JSONObject(), Action.class,
                        new HTNetworkResponse.Listener<Action>() {
                            @Override
                            public void onResponse(Action action) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(action));
                                healthDetector.saveDeviceHealth();

                                // The cancelled broadcast is sent after the callback and uses the
                                // user id stored in preferences, not DraneTec.getUserId().
                                broadcastManager.userActionCancelledBroadcast(userPreferences.getUserId(), action.getId());
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "cancelAction: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                        healthDetector.saveDeviceHealth();
                    }
                });
                networkManager.execute(context, postNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "cancelAction: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Cancels the current user's actions that carry this lookup id. The user id in the path comes
     * from the global getter, while the broadcast further down takes the one stored in
     * preferences. The empty JSON body is posted after an unawaited flush.
     */
    void cancelActionWithLookupId(final String lookupId, final DraneTecCallback callback) {
        try {
            if (HTTextUtils.isEmpty(DraneTec.getUserId()))
            {
                if(callback!=null)
                    callback.onError(new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED));
                return;
            }
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validateUserId()
                    .apply();
            if (errorResponse == null) {
                HyperLog.i(TAG, "Call cancelActionWithLookupId for lookupId: " + lookupId);

                dataManager.flushEvents(null);

                String url = "https://api.dranetec.com/api/v1/users/" + DraneTec.getUserId() + "/cancel_actions/?action_lookup_id=" + lookupId;
                DraneTecPostRequest<ActionListResponse> postNetworkRequest = new DraneTecPostRequest<>("com.dranetec:CancelActionWithLookupId", context, url,
                        DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, new JSONObject(), ActionListResponse.class,
                        new HTNetworkResponse.Listener<ActionListResponse>() {
                            @Override
                            public void onResponse(ActionListResponse actionListResponse) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(actionListResponse.getResults()));
                                healthDetector.saveDeviceHealth();

                                // Only the first result is announced: with results [a1, a2] only
                                // a1's id is broadcast, and an empty list or a null first entry
                                // sends no broadcast at all.
                                if (!actionListResponse.getResults().isEmpty() && actionListResponse.getResults().get(0) != null)
                                    broadcastManager.userActionCancelledBroadcast(userPreferences.getUserId(), actionListResponse.getResults().get(0).getId());
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "cancelActionWithLookupId: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                        healthDetector.saveDeviceHealth();
                    }
                });
                networkManager.execute(context, postNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "cancelActionWithLookupId: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Cancels the current user's actions that carry this collection id, with the same early user
     * id check and validators as the lookup id variant. The results list of the reply goes to the
     * callback.
     */
    void cancelActionWithCollectionId(final String collectionId, final DraneTecCallback callback) {
        try {
            if (HTTextUtils.isEmpty(DraneTec.getUserId()))
            {
                if(callback!=null)
                    callback.onError(new ErrorResponse(DraneTecError.Type.USER_ID_NOT_CONFIGURED));
                return;
            }
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validateUserId()
                    .apply();
            if (errorResponse == null) {
                HyperLog.i(TAG, "Call cancelActionWithCollectionId for collectionId: " + collectionId);

                dataManager.flushEvents(null);

                String url = "https://api.dranetec.com/api/v1/users/" + DraneTec.getUserId() + "/cancel_actions/?action_collection_id=" + collectionId;
                DraneTecPostRequest<ActionListResponse> postNetworkRequest = new DraneTecPostRequest<>("com.dranetec:CancelActionWithCollectionId", context, url,
                        DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, new JSONObject(), ActionListResponse.class,
                        new HTNetworkResponse.Listener<ActionListResponse>() {
                            @Override
                            public void onResponse(ActionListResponse actionListResponse) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(actionListResponse.getResults()));
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "cancelActionWithCollectionId: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                    }
                });
                networkManager.execute(context, postNetworkRequest);
            }
        } catch (Exception e) {
            HyperLog.exception(TAG, "cancelActionWithCollectionId: " + e.getMessage());
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Posts the prepared params as JSON to create an action. The params are serialized twice, once
     * for the emptiness test and again for the body; requestBody stays null only when that
     * serialized text is empty. Reached only from the two location callbacks in
     * createAndAssignAction.
     */
    private void createAndAssignActionOnServer(ActionParams actionParams, final DraneTecCallback callback) {
        Gson gson = HTGson.gson();
        String requestBody = null;
        if (!HTTextUtils.isEmpty(gson.toJson(actionParams)))
            requestBody = gson.toJson(actionParams);


        String url = "https://api.dranetec.com/api/v1/actions/";
        DraneTecPostRequest<Action> postNetworkRequest = new DraneTecPostRequest<>("com.dranetec:CreateAndAssignAction", context, url,
                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, requestBody, Action.class,
                new HTNetworkResponse.Listener<Action>() {
                    @Override
                    public void onResponse(Action action) {
                        // Tracking is started before the callback runs, unless real or mock
                        // tracking is already on, so the caller receives the action after tracking
                        // has been requested.
                        if (!DraneTec.isTracking() && !DraneTec.isMockTracking())
                            DraneTec.startTracking();
                        if (callback != null)
                            callback.onSuccess(new SuccessResponse(action));
                        healthDetector.saveDeviceHealth();

                        // The null check guards only the broadcast and geofence; the callback
                        // above can still receive a SuccessResponse wrapping a null action.
                        if (action != null) {
                            broadcastManager.userActionAssignedBroadcast(userPreferences.getUserId(), action.getId(), action.getLookupId());
                            // Registers a geofence for the action's expected place through the
                            // service manager, after the assigned broadcast.
                            serviceManager.addActionExpectedPlaceGeofence(action);
                        }
                    }
                }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponse errorResponse = new ErrorResponse(error);
                HyperLog.e(TAG, "createAndAssignActionOnServer: " + errorResponse.getErrorMessage());
                if (callback != null)
                    callback.onError(errorResponse);
                healthDetector.saveDeviceHealth();
            }
        });
        networkManager.execute(context, postNetworkRequest);
    }

    /**
     * Posts the ids and location, null when none was obtained, as an AssignActionsModel to the
     * user's assign path. The user id is read here, when the location step finishes, not when
     * assignActions was called. The reply is parsed as a User, not an Action, and passed to the
     * callback as is.
     */
    private void assignActionOnServer(DraneTecLocation currentLocation, List<String> actionIds, final DraneTecCallback callback) {
        Gson gson = HTGson.gson();
        String requestBody = null;
        AssignActionsModel assignActionsModel = new AssignActionsModel(actionIds, currentLocation);
        if (!HTTextUtils.isEmpty(gson.toJson(assignActionsModel)))
            requestBody = gson.toJson(assignActionsModel);

        String url = "https://api.dranetec.com/api/v1/users/" + DraneTec.getUserId() + "/assign_actions/";
        DraneTecPostRequest<User> postNetworkRequest = new DraneTecPostRequest<>("com.dranetec:AssignAction", context, url,
                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, requestBody, User.class,
                new HTNetworkResponse.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        if (callback != null)
                            callback.onSuccess(new SuccessResponse(user));
                        healthDetector.saveDeviceHealth();
                    }
                }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponse errorResponse = new ErrorResponse(error);
                HyperLog.e(TAG, "assignActionOnServer: " + errorResponse.getErrorMessage());
                if (callback != null)
                    callback.onError(errorResponse);
                healthDetector.saveDeviceHealth();
            }
        });
        networkManager.execute(context, postNetworkRequest);
    }

    /**
     * Records a completion event with the last stored location instead of calling the server;
     * delivery is left to the data manager. No validation runs and there is no callback, so this
     * method reports nothing back to its caller.
     */
    public void completeAction(final String actionId) {
        healthDetector.saveDeviceHealth();
        dataManager.onActionCompletedEvent(actionId, userPreferences.getCurrentLocation());
    }

    /**
     * Lookup id counterpart of completeAction: the same queued, unvalidated path with the last
     * stored location.
     */
    public void completeActionWithLookupId(final String lookupId) {
        healthDetector.saveDeviceHealth();
        dataManager.onActionCompletedEventWithLookupId(lookupId, userPreferences.getCurrentLocation());
    }

    /**
     * Posts a completion body with the current time and last stored location to the action's
     * complete path. Reached only from completeActionInSync after a successful flush.
     */
    private void completeActionWithActionIdInSync(String actionId, final DraneTecCallback callback) {

        HyperLog.i(TAG, "Call completeActionWithActionIdInSync for actionId: " + actionId);

        // The model is built here, after the flush, so the recorded completion time is when the
        // flush finished, not when completeActionInSync was called.
        ActionCompletionModel actionCompletionModel = new ActionCompletionModel(
                DateTimeUtility.getCurrentTime(), userPreferences.getCurrentLocation());
        Gson gson = HTGson.gson();
        String requestBody = null;
        if (!HTTextUtils.isEmpty(gson.toJson(actionCompletionModel)))
            requestBody = gson.toJson(actionCompletionModel);

        String url = "https://api.dranetec.com/api/v1/actions/" + actionId + "/complete/";
        DraneTecPostRequest<Action> draneTecCompleteActionRequest = new DraneTecPostRequest<>("com.dranetec:CompleteAction", context, url,
                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, requestBody, Action.class,
                new HTNetworkResponse.Listener<Action>() {
                    @Override
                    public void onResponse(Action action) {
                        if (callback != null)
                            callback.onSuccess(new SuccessResponse(action));
                        healthDetector.saveDeviceHealth();
                    }
                }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponse errorResponse = new ErrorResponse(error);
                HyperLog.e(TAG, "completeActionWithActionIdInSync: " + errorResponse.getErrorMessage());
                if (callback != null)
                    callback.onError(errorResponse);
                healthDetector.saveDeviceHealth();
            }
        });
        networkManager.execute(context, draneTecCompleteActionRequest);
    }

    /**
     * Completes all of the current user's actions with this lookup id; same body as the action id
     * variant, but the reply is a list wrapper and only its results go to the callback.
     */
    private void completeActionWithLookupIdInSync(final String lookupId, final DraneTecCallback callback) {

        HyperLog.i(TAG, "Call completeActionWithLookupIdInSync for lookupId: " + lookupId);

        ActionCompletionModel actionCompletionModel = new ActionCompletionModel(
                DateTimeUtility.getCurrentTime(), userPreferences.getCurrentLocation());
        Gson gson = HTGson.gson();
        String requestBody = null;
        if (!HTTextUtils.isEmpty(gson.toJson(actionCompletionModel)))
            requestBody = gson.toJson(actionCompletionModel);

        String url = "https://api.dranetec.com/api/v1/users/" + DraneTec.getUserId() + "/complete_actions/?action_lookup_id=" + lookupId;
        DraneTecPostRequest<ActionListResponse> draneTecCompleteActionRequest = new DraneTecPostRequest<>("com.dranetec:CompleteActionWithLookupId", context, url,
                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, requestBody, ActionListResponse.class,
                new HTNetworkResponse.Listener<ActionListResponse>() {
                    @Override
                    public void onResponse(ActionListResponse actionListResponse) {
                        if (callback != null)
                            callback.onSuccess(new SuccessResponse(actionListResponse.getResults()));
                        healthDetector.saveDeviceHealth();
                    }
                }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponse errorResponse = new ErrorResponse(error);
                HyperLog.e(TAG, "completeActionWithLookupIdInSync: " + errorResponse.getErrorMessage());
                if (callback != null)
                    callback.onError(errorResponse);
                healthDetector.saveDeviceHealth();
            }
        });
        networkManager.execute(context, draneTecCompleteActionRequest);
    }

    /**
     * Collection id counterpart of the lookup variant: same body, the user id from the global
     * getter in the path, and the results list passed to the callback.
     */
    private void completeActionWithCollectionIdInSync(final String collectionId, final DraneTecCallback callback) {

        HyperLog.i(TAG, "Call completeActionWithCollectionIdInSync for collectionId: " + collectionId);

        ActionCompletionModel actionCompletionModel = new ActionCompletionModel(
                DateTimeUtility.getCurrentTime(), userPreferences.getCurrentLocation());
        Gson gson = HTGson.gson();
        String requestBody = null;
        if (!HTTextUtils.isEmpty(gson.toJson(actionCompletionModel)))
            requestBody = gson.toJson(actionCompletionModel);

        String url = "https://api.dranetec.com/api/v1/users/" + DraneTec.getUserId() + "/complete_actions/?action_collection_id=" + collectionId;
        DraneTecPostRequest<ActionListResponse> draneTecCompleteActionRequest = new DraneTecPostRequest<>("com.dranetec:CompleteActionWithCollectionId", context, url,
                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, requestBody, ActionListResponse.class,
                new HTNetworkResponse.Listener<ActionListResponse>() {
                    @Override
                    public void onResponse(ActionListResponse actionListResponse) {
                        if (callback != null)
                            callback.onSuccess(new SuccessResponse(actionListResponse.getResults()));
                        healthDetector.saveDeviceHealth();
                    }
                }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponse errorResponse = new ErrorResponse(error);
                HyperLog.e(TAG, "completeActionWithCollectionIdInSync: " + errorResponse.getErrorMessage());
                if (callback != null)
                    callback.onError(errorResponse);
                healthDetector.saveDeviceHealth();
            }
        });
        networkManager.execute(context, draneTecCompleteActionRequest);
    }

    /**
     * Patches an existing action with the fields in actionParams. An empty id or null params is
     * rejected before validation, and only the key and Play services are validated. No events are
     * flushed on this path, and the parsed Action goes to the callback.
     */
    public void updateAction(String actionId, ActionParams actionParams, final DraneTecCallback callback) {
        try {
            if (HTTextUtils.isEmpty(actionId)) {
                if (callback != null)
                    callback.onError(new ErrorResponse(DraneTecError.Type.INVALID_ACTION_ID));
                return;
            }
            if (actionParams == null) {
                if (callback != null)
                    callback.onError(new ErrorResponse("Action Params cannot be null"));
                return;
            }
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validatePlayService()
                    .apply();
            if (errorResponse == null) {
                String url = "https://api.dranetec.com/api/v1/actions/" + actionId + "/";
                Gson gson = HTGson.gson();
                String requestBody = null;
                // Serialized twice, as in the other senders; the logged text below is exactly the
                // body that is sent.
                if (!HTTextUtils.isEmpty(gson.toJson(actionParams)))
                    requestBody = gson.toJson(actionParams);

                HyperLog.i(TAG, "Call updateAction API with params: " + requestBody);

                DraneTecPatchRequest<Action> draneTecPatchRequest = new DraneTecPatchRequest<>("com.dranetec:UpdateAction", context, url,
                        DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, requestBody, Action.class,
                        new HTNetworkResponse.Listener<Action>() {
                            @Override
                            public void onResponse(Action response) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(response));
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "Error occurred while UpdateAction: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                    }
                });
                networkManager.execute(context, draneTecPatchRequest);
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while updateAction: " + e);
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Changes the expected place of the actions in a collection by posting params holding only
     * that place to the edit destination path. An empty collection id or null place is rejected
     * before validation. Unlike the other list calls here, the whole ActionListResponse, not its
     * results list, is wrapped in the SuccessResponse.
     */
    public void updateActionPlaceByCollectionId(String collectionId, Place expectedPlace, final DraneTecCallback callback) {
        try {
            if (HTTextUtils.isEmpty(collectionId)) {
                if (callback != null)
                    callback.onError(new ErrorResponse(DraneTecError.Type.INVALID_COLLECTION_ID));
                return;
            }
            if (expectedPlace == null) {
                if (callback != null)
                    callback.onError(new ErrorResponse("Expected Place cannot be null"));
                return;
            }
            ErrorResponse errorResponse = new ValidationBuilder(context, callback, null)
                    .validatePublishableKey()
                    .validatePlayService()
                    .apply();
            if (errorResponse == null) {

                ActionParamsBuilder actionParamsBuilder = new ActionParamsBuilder();
                actionParamsBuilder.setExpectedPlace(expectedPlace);

                String url = "https://api.dranetec.com/api/v1/actions/edit_destination/?action_collection_id=" + collectionId;
                Gson gson = HTGson.gson();
                String requestBody = null;
                // build() is called once for the emptiness test and again for the body;
                // requestBody stays null only when the serialized text is empty.
                if (!HTTextUtils.isEmpty(gson.toJson(actionParamsBuilder.build())))
                    requestBody = gson.toJson(actionParamsBuilder.build());

                HyperLog.i(TAG, "Call updateActionPlace API with collection Id params: " + requestBody);

                DraneTecPostRequest<ActionListResponse> draneTecPostRequest = new DraneTecPostRequest<>("com.dranetec:UpdateAction", context, url,
                        DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP, requestBody, ActionListResponse.class,
                        new HTNetworkResponse.Listener<ActionListResponse>() {
                            @Override
                            public void onResponse(ActionListResponse response) {
                                if (callback != null)
                                    callback.onSuccess(new SuccessResponse(response));
                            }
                        }, new HTNetworkResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorResponse errorResponse = new ErrorResponse(error);
                        HyperLog.e(TAG, "Error occurred while UpdateActionPlace with collectionId: " + errorResponse.getErrorMessage());
                        if (callback != null)
                            callback.onError(errorResponse);
                    }
                });
                networkManager.execute(context, draneTecPostRequest);
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Error occurred while UpdateActionPlace with collectionId: " + e);
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }
}
