/*
 * Records tracking lifecycle events (location changes, activity segment start and end, device
 * health, tracking start and end, completed actions) into a local event store and uploads them in
 * batches to a server. Each event handler builds a DraneTecEvent stamped with user session data
 * and the device id, then stores it through addEvent, which also notifies an optional event
 * callback; several handlers then call flushEvents. A flush takes the newest stored recordedAt
 * value as its bound, loads the stored events before it, skips events already in flight (kept in
 * globalEventList), splits the rest into batches of 50 and posts each batch. Each successful round
 * starts another flush with the same bound until no events before it remain. When the server
 * rejects a request as invalid, its per-event error reply is used to drop the rejected events and
 * re-post the rest.
 */
package com.dranetec.lib.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.DraneTecUtils;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.callbacks.DraneTecEventCallback;
import com.dranetec.lib.databases.ActivitySegmentsDataSource;
import com.dranetec.lib.databases.EventsDataSource;
import com.dranetec.lib.health.HealthDetector;
import com.dranetec.lib.internal.common.network.HTNetworkResponse;
import com.dranetec.lib.internal.common.network.DraneTecNetworkRequest;
import com.dranetec.lib.internal.common.network.DraneTecPostRequest;
import com.dranetec.lib.internal.common.network.NetworkErrorUtil;
import com.dranetec.lib.internal.common.network.NetworkManager;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.ListUtility;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.transmitter.models.EventData;
import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;
import com.dranetec.lib.internal.transmitter.utils.BroadcastManager;
import com.dranetec.lib.models.ActivitySegment;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.DraneTecError;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.SuccessResponse;
import com.dranetec.lib.models.UnknownActivityReason;

import io.sentry.Sentry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * All collaborators are set once in the constructor; only the event callback can be replaced
 * later, through setEventCallback.
 */
public class SDKDataManager {

    protected static final String TAG = SDKDataManager.class.getSimpleName();

    private Context context;
    private UserPreferences userPreferences;
    private HealthDetector healthDetector;

    private ActivitySegmentsDataSource activitySegmentsDataSource;
    private EventsDataSource eventsDataSource;

    private NetworkManager networkManager;
    private BroadcastManager broadcastManager;

    /**
     * Events that belong to a batch currently being posted. getEventsRequestList filters new reads
     * against this list so overlapping flushes do not send the same event twice. Both the success
     * and failure paths of postEvents remove a batch's events again, so failed events can be
     * picked up by a later flush.
     */
    private ArrayList<DraneTecEvent> globalEventList = new ArrayList<>();

    /**
     * May be null; addEvent checks it before every notification.
     */
    private DraneTecEventCallback eventCallback;

    public SDKDataManager(Context context, ActivitySegmentsDataSource activitySegmentsDataSource,
                          EventsDataSource eventsDataSource, NetworkManager networkManager,
                          HealthDetector healthDetector, UserPreferences userPreferences,
                          BroadcastManager broadcastManager) {

        this.context = context;
        this.userPreferences = userPreferences;
        this.healthDetector = healthDetector;

        this.activitySegmentsDataSource = activitySegmentsDataSource;
        this.eventsDataSource = eventsDataSource;

        this.networkManager = networkManager;
        this.broadcastManager = broadcastManager;
    }

    /**
     * Passing null turns notifications off; events are still stored.
     */
    public void setEventCallback(DraneTecEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    /**
     * Stores the event, then hands it to the event callback, if one is set.
     */
    private void addEvent(DraneTecEvent draneTecEvent) {
        // The event is persisted before the callback runs, so a flush started from the callback
        // can already find it in the store.
        eventsDataSource.addEvent(draneTecEvent);
        if (eventCallback != null) {
            eventCallback.onEvent(draneTecEvent);
        }
    }

    public void onLocationChangedEvent(DraneTecLocation draneTecLocation) {

        // A longitude or latitude of exactly 0 counts as invalid, so a fix on the equator or prime
        // meridian is dropped along with null locations; nothing is stored or logged beyond the
        // error line.
        if (draneTecLocation == null ||
                draneTecLocation.getGeoJSONLocation() == null ||
                draneTecLocation.getGeoJSONLocation().getLongitude() == 0 ||
                draneTecLocation.getGeoJSONLocation().getLatitude() == 0) {

            HyperLog.e(TAG, "onLocationChangedEvent: Invalid location param received.");

        } else {

            // Record Location-Changed-Event
            DraneTecEvent locationChangedEvent = new DraneTecEvent("location.changed",
                    draneTecLocation)
                    .setUserSessionData(userPreferences, Utils.getDeviceId(context));

            addEvent(locationChangedEvent);
        }
    }

    /**
     * Unlike the ended handler, this one saves the segment as the current one in preferences and
     * flushes pending events right after storing the started event.
     */
    public void onActivitySegmentStartedEvent(ActivitySegment activitySegment) {

        if (activitySegment == null) {

            // invalid activity-segment param received
            HyperLog.e(TAG, "onActivitySegmentStartedEvent: ActivitySegment is NULL.");

        } else {
            HyperLog.i(TAG, "New Activity Segment Started: " + activitySegment.getActivityString() +
                    " | lookupId: " + activitySegment.getLookupId());

            // Save Current Activity-segment into preferences
            userPreferences.setCurrentActivitySegment(activitySegment);

            // Clear NO_REASON type of unknown reason
            if (UnknownActivityReason.NO_REASON.equals(activitySegment.getUnknownReason())) {
                // Mutates the caller's object, so both the database row and the event carry null
                // instead of NO_REASON.
                activitySegment.setUnknownReason(null);
            }

            // Add activity-segment into db
            activitySegmentsDataSource.addOrUpdateActivitySegment(activitySegment);

            // Record Activity-Started-Event
            DraneTecEvent activityStartedEvent = new DraneTecEvent("activity.started",
                    activitySegment)
                    .setUserSessionData(userPreferences, Utils.getDeviceId(context));

            addEvent(activityStartedEvent);

            // Flush events on every activity update to sync
            flushEvents(null);
        }
    }

    /**
     * Does not flush and does not touch the current segment in preferences; onTrackingEndedEvent
     * calls this and then flushes on its own.
     */
    public void onActivitySegmentEndedEvent(ActivitySegment activitySegment) {

        if (activitySegment == null) {

            // invalid activity-segment param received
            HyperLog.e(TAG, "Activity Segment Ended is null");

        } else {
            HyperLog.i(TAG, "Old Activity Segment Ended: " + activitySegment.getActivityString() +
                    " | lookupId: " + activitySegment.getLookupId());

            // clear NO_REASON type of unknown reason
            if (UnknownActivityReason.NO_REASON.equals(activitySegment.getUnknownReason())) {
                activitySegment.setUnknownReason(null);
            }

            // Add activity-ended into activity-segments
            activitySegmentsDataSource.addOrUpdateActivitySegment(activitySegment);

            // Record Activity-Ended-Event
            DraneTecEvent activityEndedEvent = new DraneTecEvent("activity.ended",
                    activitySegment)
                    .setUserSessionData(userPreferences, Utils.getDeviceId(context));

            addEvent(activityEndedEvent);
        }
    }

    /**
     * The event arrives already built, so unlike the other handlers it is not stamped with session
     * data here; only a missing event or device health is rejected.
     */
    public void onHealthChangedEvent(DraneTecEvent draneTecEvent) {

        if (draneTecEvent == null || draneTecEvent.getDeviceHealth() == null) {

            HyperLog.e(TAG, "onHealthChangedEvent: Invalid health event received.");
        } else {
            // Save Device Health Changed Event
            addEvent(draneTecEvent);
        }
    }

    /**
     * Exceptions while building, storing or flushing are logged and not rethrown.
     */
    public void onTrackingStartedEvent() {
        try {
            // Record Tracking-Started-Event
            DraneTecEvent trackingStartedEvent = new DraneTecEvent("tracking.started")
                    .setUserSessionData(userPreferences, Utils.getDeviceId(context));

            if (DraneTec.isMockTracking()) {
                // Marks the event as coming from mock tracking when that mode is on.
                trackingStartedEvent.setData(new EventData.MockTrackingData(true));
            }

            // Clears any location so the tracking-started event is stored without one.
            trackingStartedEvent.setLocation(null);
            addEvent(trackingStartedEvent);

            flushEvents(null);
        } catch (Exception e) {
            HyperLog.exception(TAG, "onTrackingStartedEvent: " + e.getMessage());
        }
    }

    /**
     * The flush at the end runs whether or not actionId was empty, so an empty id still triggers a
     * sync of whatever is pending.
     */
    public void onActionCompletedEvent(String actionId, DraneTecLocation draneTecLocation) {

        try {
            // action complete check
            if (!HTTextUtils.isEmpty(actionId)) {

                HyperLog.i(TAG, "Action Completed for Action ID: " + actionId);

                // Record Action-Completed-Event
                DraneTecEvent actionCompletedEvent = new DraneTecEvent(
                        "action.completed",
                        new EventData.ActionData(actionId),
                        draneTecLocation).
                        setUserSessionData(userPreferences, Utils.getDeviceId(context));

                // The event is stored before the broadcast, which passes the action id and a null
                // lookup id.
                addEvent(actionCompletedEvent);

                // Broadcast - Action-Completed
                broadcastManager.userActionCompletedBroadcast(
                        userPreferences.getUserId(), actionId, null);

            } else {
                HyperLog.e(TAG, "completeAction: actionID is null");
            }

            flushEvents(null);

        } catch (Exception e) {
            e.printStackTrace();
            HyperLog.exception(TAG, "onActionCompletedEvent: " + e.getMessage());
        }
    }

    /**
     * Same flow as onActionCompletedEvent but keyed by lookup id; the event data and the broadcast
     * both carry a null action id.
     */
    public void onActionCompletedEventWithLookupId(String lookupId, DraneTecLocation draneTecLocation) {

        try {
            // action complete check
            if (!HTTextUtils.isEmpty(lookupId)) {

                HyperLog.i(TAG, "Action Completed for Lookup ID: " + lookupId);

                // Record Action-Completed-Event
                DraneTecEvent actionCompletedEvent = new DraneTecEvent(
                        "action.completed",
                        new EventData.ActionData(null, lookupId),
                        draneTecLocation).
                        setUserSessionData(userPreferences, Utils.getDeviceId(context));

                addEvent(actionCompletedEvent);

                // Broadcast - Action-Completed
                broadcastManager.userActionCompletedBroadcast(
                        userPreferences.getUserId(), null, lookupId);

            } else {
                HyperLog.e(TAG, "completeActionWithLookupId: lookupID is null");
            }

            flushEvents(null);

        } catch (Exception e) {
            HyperLog.exception(TAG, "onActionCompletedEventWithLookupId: " + e.getMessage());
        }
    }

    /**
     * Ends the current segment at the current time first, so its activity.ended event is stored
     * before tracking.ended. The tracking-ended event uses the last location saved in preferences,
     * which may be null.
     */
    public void onTrackingEndedEvent() {
        try {
            // End the current activity segment
            ActivitySegment currentActivitySegment = userPreferences.getCurrentActivitySegment();
            if (currentActivitySegment != null) {
                currentActivitySegment.setEndedAt(DateTimeUtility.getCurrentTime());
                onActivitySegmentEndedEvent(currentActivitySegment);
            }

            // Record Tracking-Ended-Event
            DraneTecLocation currentLocation = userPreferences.getCurrentLocation();
            DraneTecEvent trackingEndedEvent = new DraneTecEvent("tracking.ended",
                    currentLocation).setUserSessionData(userPreferences, Utils.getDeviceId(context));

            if (DraneTec.isMockTracking()) {
                trackingEndedEvent.setData(new EventData.MockTrackingData(true));
            }

            addEvent(trackingEndedEvent);

            flushEvents(null);
        } catch (Exception e) {
            HyperLog.e(TAG, "onTrackingEndedEvent: " + e.getMessage());
        }
    }

    /**
     * With a null or empty timestamp all stored events count; otherwise only those before it. For
     * example, hasPendingEvents(null) is true when the total count is 1 or more.
     */
    public boolean hasPendingEvents(String recordedAt) {
        return (!HTTextUtils.isEmpty(recordedAt) ? (eventsDataSource.getEventsCountBeforeTimestamp(recordedAt) > 0L) :
                (eventsDataSource.getEventsTotalCount() > 0L));
    }

    /**
     * Entry point for a flush: it finds the upper bound and hands off to the package-private
     * overload, which recurses through network callbacks.
     */
    public synchronized void flushEvents(DraneTecCallback callback) {

        try {
            // With no stored events and a callback, success is reported at once; without a
            // callback it goes on to read the last timestamp, which then decides the outcome.
            if (!hasPendingEvents(null) && callback != null) {
                callback.onSuccess(new SuccessResponse(null));
                return;
            }

            // This value bounds the whole cycle: every retry round reuses it, so the events each
            // round reads are limited by it.
            String lastEventRecordedAtTimestamp = eventsDataSource.getEventLastRecordedAt();

            // Check for recordedAt validation
            if (!HTTextUtils.isEmpty(lastEventRecordedAtTimestamp)) {

                // flush events
                flushEvents(lastEventRecordedAtTimestamp, callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(new SuccessResponse(null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            HyperLog.e(TAG, "Exception occurred while flushEvents: " + e);
            if (callback != null)
                callback.onError(new ErrorResponse());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (callback != null)
                callback.onError(new ErrorResponse());
        }
    }

    /**
     * Called again from the post callback after each successful round, so one call can span
     * several network round trips before the callback is finally invoked.
     */
    void flushEvents(final String timestamp, final DraneTecCallback callback) {

        boolean isInternetConnected = DraneTecUtils.isInternetConnected(context);
        // Without connectivity nothing is read or posted and the callback gets NETWORK_DISABLED.
        if (!isInternetConnected) {
            if (callback != null) {
                callback.onError(new ErrorResponse(DraneTecError.Type.NETWORK_DISABLED));
            }
            return;
        } else if (HTTextUtils.isEmpty(timestamp)) {
            HyperLog.e(TAG, "Error while flushEvents: RecordedAt param is invalid");
            if (callback != null)
                callback.onError(new ErrorResponse());
            return;
        }

        // Stops the recursion: once no events before the bound remain, the cycle ends in success.
        if (!hasPendingEvents(timestamp)) {
            if (callback != null) {
                callback.onSuccess(new SuccessResponse(null));
            }
            return;
        }

        // start processing
        List<DraneTecEvent> eventList = getEventsFromDataSource(timestamp);
        if (eventList == null || eventList.isEmpty()) {
            HyperLog.i(TAG, "Flush Event Ended: Eventlist is empty");
            if (callback != null) {
                callback.onSuccess(new SuccessResponse(null));
            }
            return;
        }

        // Can be empty when every loaded event is already in globalEventList, meaning another
        // flush is posting them; that counts as success.
        List<EventRequest> eventsRequestList = getEventsRequestList(eventList);
        if (eventsRequestList.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(new SuccessResponse(null));
            }
        } else {
            // On success the flush starts again with the same timestamp. Example: 120 pending
            // events give batches of 50, 50 and 20; once all three are deleted, the next round
            // finds a count of 0 and reports success. Any failed round ends the cycle with that
            // error.
            postEvents(eventsRequestList, new DraneTecCallback() {
                @Override
                public void onSuccess(@NonNull SuccessResponse successResponse) {
                    // Will flush till all the events have been pushed!
                    flushEvents(timestamp, callback);
                }

                @Override
                public void onError(@NonNull ErrorResponse errorResponse) {
                    if (callback != null) {
                        callback.onError(errorResponse);
                    }
                }
            });
        }
    }

    /**
     * Starts one post per request. The callback fires once, after the last request has a non-null
     * completion state. A request whose JSON array is null fails; later requests are still sent.
     */
    private void postEvents(final List<EventRequest> eventRequestList, final DraneTecCallback callback) {

        // All requests are started without waiting for replies. The callback is reached only from
        // the handler that finds every request with a non-null completion state, so callers are
        // told once, from the last reply.
        for (final EventRequest request : eventRequestList) {
            final List<DraneTecEvent> requestEvents = request.getEventList();

            // A null array means the batch cannot be sent; that case is handled in the else branch
            // below.
            JSONArray eventJSONArray = Utils.getJSONArray(requestEvents);
            if (eventJSONArray != null) {
                postEventsToServer(eventJSONArray, new DraneTecCallback() {
                    @Override
                    public void onSuccess(@NonNull SuccessResponse successResponse) {

                        // Log on console
                        HyperLog.i(TAG, "Pushed " + requestEvents.size() + " events");

                        // Remove all the pushed events from the db
                        eventsDataSource.deleteEvents(requestEvents);

                        // Set after the batch is deleted from the store and before the all-done
                        // check, so this request counts as finished in that check.
                        request.setCompleted(true);

                        // Remove all the pushed events from the global event list
                        globalEventList.removeAll(requestEvents);
                        requestEvents.clear();

                        // Check if finished, and call the callback
                        if (callback != null && haveAllDataRequestsBeenPosted(eventRequestList)) {
                            // If any other request failed, the caller gets a generic error even
                            // though this last reply succeeded.
                            if (haveAllDataRequestsBeenPostedSuccessfully(eventRequestList)) {
                                callback.onSuccess(new SuccessResponse(null));
                            } else {
                                callback.onError(new ErrorResponse("Error while pushing data to the server. Please try again."));
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull ErrorResponse errorResponse) {
                        // All the events of the given request are not pushed
                        request.setCompleted(false);

                        // Remove the events from globally checked ones for future reference
                        globalEventList.removeAll(requestEvents);

                        // The failed batch is marked as resolved but unsuccessful and stays in the
                        // store for a later flush. Device health is saved after every failed
                        // request, whether or not it was the last.
                        HyperLog.e(TAG, "OnPostingEvents Failure. Count: " +
                                requestEvents.size() + " Error: " + errorResponse.getErrorMessage());

                        // Check if finished, and call the callback
                        if (callback != null && haveAllDataRequestsBeenPosted(eventRequestList)) {
                            // The caller gets this request's error only when it is the last to
                            // resolve; if a success resolves last, the success path reports the
                            // generic error instead.
                            callback.onError(errorResponse);
                        }

                        // Save the device health
                        healthDetector.saveDeviceHealth();
                    }
                });

            } else {

                // Invalid JSONArray, will cause JSONExceptions. Log it separately
                globalEventList.removeAll(requestEvents);
                // Marked as failed at once, without a network call; the callback fires here only
                // if every other request has already resolved, for example when this is the only
                // batch.
                request.setCompleted(false);

                if (callback != null && haveAllDataRequestsBeenPosted(eventRequestList)) {
                    HyperLog.e(TAG, "Error while postEvents: JsonArray for one of the event was null");
                    callback.onError(new ErrorResponse());
                }
                // The next batches are still sent after a batch that could not be converted.
                continue;
            }

        } // end of each loop
    }

    /**
     * Posts one JSON array of events to the bulk data endpoint; the response body is not read, and
     * any response counts as success.
     */
    private void postEventsToServer(final JSONArray eventsJSONArray, final DraneTecCallback callback) {

        DraneTecPostRequest<JSONArray> postNetworkRequest = new DraneTecPostRequest<>(TAG,
                context, "https://api.dranetec.com/api/v1/sdk_data/bulk/",
                DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP,
                eventsJSONArray, JSONArray.class, new HTNetworkResponse.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (callback != null) {
                    callback.onSuccess(new SuccessResponse(null));
                }
            }
        }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                ErrorResponse errorResponse = new ErrorResponse(volleyError);

                // Stop tracking, and mark the request as success
                if (NetworkErrorUtil.isInvalidTrackingSessionError(volleyError)) {

                    // Invalid tracking session, stop tracking
                    HyperLog.e(TAG, "Tracking session logged off for UserId: " + userPreferences.getUserId());

                    // A rejected tracking session stops tracking and is reported as success, so
                    // postEvents deletes the batch instead of retrying it.
                    DraneTec.stopTracking();
                    if (callback != null) {
                        callback.onSuccess(new SuccessResponse(null));
                    }
                } else if (NetworkErrorUtil.isInvalidRequest(volleyError)) {

                    // An invalid-request reply carries per-event errors; its body is decoded with
                    // the charset from the response headers and used to filter the batch.
                    HyperLog.i(TAG, "Error occurred while postEventsToServer: " + volleyError.networkResponse.statusCode);

                    // Get Error Response details, POST events after filtering
                    try {
                        String responseString = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                        postEventAfterFiltering(responseString, eventsJSONArray, callback);
                    } catch (Exception e) {
                        // If decoding or filtering throws, success is reported, so the batch is
                        // deleted and not retried.
                        HyperLog.exception(TAG, e);
                        if (callback != null) {
                            callback.onSuccess(new SuccessResponse(null));
                        }
                    }
                } else {
                    // Any other error is passed on unchanged, so the batch stays in the store.
                    if (callback != null) {
                        callback.onError(errorResponse);
                    }
                }
            }
        });

        networkManager.execute(context, postNetworkRequest);
    }

    /**
     * Parses the per-event error reply, drops rejected events and re-posts the rest with the same
     * callback, so the caller's request resolves only after the re-post finishes. In every success
     * outcome postEvents deletes the whole original batch, including the rejected events.
     */
    private void postEventAfterFiltering(final String responseString,
                                         final JSONArray eventJSONArray,
                                         final DraneTecCallback callback) {

        try {
            // Parse the per-event error response
            Type arrayListType = new TypeToken<List<Object>>() {
            }.getType();
            // The reply is read as a JSON array matching the posted events one to one: an empty
            // object marks an accepted event and a non-empty one a rejected event.
            List<LinkedTreeMap> responseList = new GsonBuilder().create().fromJson(responseString, arrayListType);

            // Get Event Objects from events JSONArray
            Type eventListType = new TypeToken<List<DraneTecEvent>>() {
            }.getType();
            List<DraneTecEvent> eventsList = new GsonBuilder().create().fromJson(
                    eventJSONArray.toString(), eventListType);

            // filtering
            int index = 0;
            // index advances only for kept events, because each removal shifts later events left.
            // Example: replies [{}, {err}, {}] over events A, B, C keep A (index becomes 1),
            // remove B at index 1, keep C, leaving [A, C]. Before each removal the whole current
            // list is sent to Sentry.
            for (LinkedTreeMap obj : responseList) {
                if (!obj.isEmpty()) { // Invalid params response for this index
                    // Capture the events
                    Sentry.capture(eventsList.toString());
                    // Remove invalid event
                    eventsList.remove(index);
                } else {
                    index++;
                }
            }

            // Re-post filtered events
            if (!(eventsList.isEmpty() || responseList.isEmpty())) {

                // If the remaining events cannot be turned into an array, they leave
                // globalEventList and the caller gets a generic error.
                JSONArray validEventJSONArray = Utils.getJSONArray(eventsList);
                if (validEventJSONArray == null) {

                    // Invalid JSONArray, will cause JSONExceptions. Log it separately
                    globalEventList.removeAll(eventsList);
                    if (callback != null) {
                        HyperLog.e(TAG, "Error while postEvents: JsonArray for one of the event was null");
                        callback.onError(new ErrorResponse());
                    }
                } else {
                    postEventsToServer(validEventJSONArray, callback);
                }
            } else {
                // When every event was rejected, or the reply was an empty array, success is
                // reported so the original batch is deleted.
                if (callback != null) {
                    callback.onSuccess(new SuccessResponse(null));
                }
            }
        } catch (Exception e) {
            // A reply that cannot be parsed also counts as success, which drops the batch instead
            // of retrying it.
            if (callback != null) {
                callback.onSuccess(new SuccessResponse(null));
            }
        }

    }

    /**
     * An empty timestamp reads every stored event; otherwise only those before it.
     */
    private List<DraneTecEvent> getEventsFromDataSource(String timestamp) {

        // Get Events List
        return HTTextUtils.isEmpty(timestamp) ? eventsDataSource.getEvents() :
                eventsDataSource.getEventsBeforeTimestamp(timestamp);
    }

    /**
     * Mutates the given list: events already in flight are removed, and the rest are added to
     * globalEventList before any request is built. Example: 120 new events are split into batches
     * of 50, 50 and 20, giving three requests.
     */
    private List<EventRequest> getEventsRequestList(List<DraneTecEvent> eventList) {

        // Consider only events which aren't already being posted
        if (globalEventList.isEmpty()) {
            globalEventList.addAll(eventList);
        } else {
            eventList.removeAll(globalEventList);
            globalEventList.addAll(eventList);
        }

        // Split the events into batches
        List<List<DraneTecEvent>> eventBatchList = ListUtility.partition(eventList, 50);

        List<EventRequest> eventsRequestList = new ArrayList<>();

        // Create eventRequest per batch
        for (List<DraneTecEvent> batchEventList : eventBatchList) {
            eventsRequestList.add(new EventRequest(batchEventList));
        }

        return eventsRequestList;
    }

    /**
     * A null completion state means the request is still in flight; an empty list counts as all
     * done.
     */
    private boolean haveAllDataRequestsBeenPosted(List<? extends BaseSDKRequest> dataRequestList) {
        boolean allDone = true;
        for (BaseSDKRequest request : dataRequestList) {
            if (request.isCompleted() == null) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    /**
     * Checks for the all the requests to have been posted successfully. Used to notify the caller of flushEvents
     * about the success status of the flushEvents call
     *
     * @param dataRequestList List of all the data requests that participated in this call
     * @return true if all have been posted successfully. Else false
     */
    private boolean haveAllDataRequestsBeenPostedSuccessfully(List<? extends BaseSDKRequest> dataRequestList) {
        boolean allDone = true;
        for (BaseSDKRequest request : dataRequestList) {
            // A request still in flight (null) counts as not successful, the same as an explicit
            // false.
            if (request.isCompleted() == null || !request.isCompleted()) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }
}
