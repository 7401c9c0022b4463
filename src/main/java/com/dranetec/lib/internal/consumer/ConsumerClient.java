package com.dranetec.lib.internal.consumer;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.dranetec.lib.DraneTec;
import com.dranetec.lib.R;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.internal.common.network.NetworkManager;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.consumer.models.TrackedUser;
import com.dranetec.lib.internal.consumer.models.TrackedUserList;
import com.dranetec.lib.internal.consumer.utils.ActionUtils;
import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.ExpandedUser;
import com.dranetec.lib.models.GeoJSONLocation;
import com.dranetec.lib.models.Place;
import com.dranetec.lib.models.SuccessResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the actions the consumer views track, and their users, and answers the views from the
 * fields the API sends for each action. Actions are fetched by id through DraneTec.getAction,
 * once when tracking starts and again on every refresh.
 */
public class ConsumerClient {
    /**
     * A completed place (or a last location) within this many metres of the expected place counts
     * as arrived.
     */
    private static final float ARRIVAL_RADIUS_METRES = 100;
    private static final double METRES_PER_KM = 1000;
    private static final double METRES_PER_MILE = 1609.344;

    private final UserPreferences userPreferences;
    private final NetworkManager networkManager;
    private final TrackedUserList trackedUserList = new TrackedUserList();
    /**
     * Tracked action ids in the order they were asked for; a user's last action is the last of
     * them.
     */
    private final List<String> trackedActionIDs = new ArrayList<>();
    private OnActionsChangedListener onActionsChangedListener;

    public interface OnActionsChangedListener {
        void onActionsChanged();
    }

    public ConsumerClient(UserPreferences userPreferences, NetworkManager networkManager) {
        this.userPreferences = userPreferences;
        this.networkManager = networkManager;
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public void setOnActionsChangedListener(OnActionsChangedListener listener) {
        this.onActionsChangedListener = listener;
    }

    /**
     * Replaces the tracked actions by the given ones, fetched from the API. The callback gets the
     * list of fetched actions, or the first error when none could be fetched.
     */
    public void trackActionsForActionIDs(List<String> actionIDs, DraneTecCallback callback) {
        if (actionIDs == null || actionIDs.isEmpty()) {
            if (callback != null)
                callback.onError(new ErrorResponse("Action ids cannot be empty"));
            return;
        }
        fetchActions(new ArrayList<>(actionIDs), true, callback);
    }

    /**
     * Fetches again every tracked action not yet completed.
     */
    public void refreshActions(DraneTecCallback callback) {
        List<String> activeIDs = trackedUserList.getActiveActionIDList();
        if (activeIDs == null) {
            if (callback != null)
                callback.onSuccess(new SuccessResponse(trackedUserList.getActionsList()));
            return;
        }
        fetchActions(activeIDs, false, callback);
    }

    private void fetchActions(final List<String> actionIDs, final boolean replace, final DraneTecCallback callback) {
        final Map<String, Action> fetched = new HashMap<>();
        final ErrorResponse[] firstError = new ErrorResponse[1];
        final int[] pending = {actionIDs.size()};
        for (final String actionID : actionIDs) {
            DraneTec.getAction(actionID, new DraneTecCallback() {
                @Override
                public void onSuccess(@NonNull SuccessResponse successResponse) {
                    Action action = (Action) successResponse.getResponseObject();
                    if (action != null) {
                        fetched.put(actionID, action);
                    }
                    done();
                }

                @Override
                public void onError(@NonNull ErrorResponse errorResponse) {
                    if (firstError[0] == null) {
                        firstError[0] = errorResponse;
                    }
                    done();
                }

                private void done() {
                    if (--pending[0] > 0) {
                        return;
                    }
                    if (fetched.isEmpty() && firstError[0] != null) {
                        if (callback != null)
                            callback.onError(firstError[0]);
                        return;
                    }
                    updateTrackedActions(actionIDs, fetched, replace);
                    if (callback != null)
                        callback.onSuccess(new SuccessResponse(new ArrayList<>(fetched.values())));
                    if (onActionsChangedListener != null) {
                        onActionsChangedListener.onActionsChanged();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the tracked users from all tracked actions, newly fetched ones replacing the kept
     * ones, grouped by the action's user.
     */
    private void updateTrackedActions(List<String> actionIDs, Map<String, Action> fetched, boolean replace) {
        if (replace) {
            trackedActionIDs.clear();
            trackedUserList.removeCollectionId();
        }
        Map<String, Action> actions = new HashMap<>();
        for (Action action : trackedUserList.getActionsList()) {
            if (action != null && !replace) {
                actions.put(action.getId(), action);
            }
        }
        for (String actionID : actionIDs) {
            if (fetched.containsKey(actionID)) {
                actions.put(actionID, fetched.get(actionID));
                if (!trackedActionIDs.contains(actionID)) {
                    trackedActionIDs.add(actionID);
                }
            }
        }

        Map<String, TrackedUser> users = new LinkedHashMap<>();
        for (String actionID : trackedActionIDs) {
            Action action = actions.get(actionID);
            if (action == null || action.getUser() == null) {
                continue;
            }
            TrackedUser trackedUser = users.get(action.getUser().getId());
            if (trackedUser == null) {
                trackedUser = new TrackedUser(action.getUser());
                users.put(action.getUser().getId(), trackedUser);
            }
            trackedUser.addAction(action);
            if (trackedUserList.getCollectionId() == null && action.getCollectionId() != null) {
                trackedUserList.addCollectionId(action.getCollectionId());
            }
        }
        trackedUserList.clearAllActions();
        trackedUserList.addTrackedUsers(new ArrayList<>(users.values()));
    }

    public List<String> getUserIDs() {
        return trackedUserList.getUserIDList();
    }

    public List<String> getActionIDs() {
        return trackedUserList.getActionIDList();
    }

    public ExpandedUser getUser(String userID) {
        TrackedUser trackedUser = trackedUserList.getTrackedUser(userID);
        return trackedUser != null ? trackedUser.getUser() : null;
    }

    public Action getAction(String actionID) {
        return trackedUserList.getAction(actionID);
    }

    public String getLastActionID(String userID) {
        List<String> actionIDs = trackedUserList.getActionIDList(userID);
        return actionIDs == null || actionIDs.isEmpty() ? null : actionIDs.get(actionIDs.size() - 1);
    }

    public String getCollectionId() {
        return trackedUserList.getCollectionId();
    }

    public boolean areAllActionsCompleted() {
        return trackedUserList.areAllActionsCompleted();
    }

    public boolean isActionCompleted(String actionID) {
        Action action = getAction(actionID);
        return action != null && ("completed".equals(action.getStatus()) || "canceled".equals(action.getStatus()));
    }

    public boolean showSummaryForActionStatus(String actionID) {
        Action action = getAction(actionID);
        return action != null && action.getActionDisplay() != null && action.getActionDisplay().isShowSummary();
    }

    /**
     * The status text the API gives for the action, or "" when it gives none.
     */
    public String getActionDisplayStatusText(String actionID) {
        Action action = getAction(actionID);
        if (action == null || action.getActionDisplay() == null || action.getActionDisplay().getStatusText() == null) {
            return "";
        }
        return action.getActionDisplay().getStatusText();
    }

    /**
     * Share of the way done, 0 to 100: distance travelled over travelled plus remaining; 100 once
     * the action is completed, 0 while the remaining distance is unknown.
     */
    public int getActionProgress(String actionID) {
        Action action = getAction(actionID);
        if (action == null) {
            return 0;
        }
        if (isActionCompleted(actionID)) {
            return 100;
        }
        Double travelled = action.getDistance();
        Double remaining = action.getDistanceRemaining();
        if (remaining == null) {
            return 0;
        }
        double done = travelled != null ? travelled : 0;
        return done + remaining <= 0 ? 100 : (int) Math.round(100 * done / (done + remaining));
    }

    /**
     * Whether the action ended (or, while open, its user now is) more than ARRIVAL_RADIUS_METRES
     * from its expected place. With no expected place or no position to compare it counts as
     * away.
     */
    public boolean isExpectedPlaceAndCompletedPlaceAway(String actionID) {
        Action action = getAction(actionID);
        if (action == null || action.getExpectedPlace() == null || action.getExpectedPlace().getLocation() == null) {
            return true;
        }
        GeoJSONLocation position = null;
        if (isActionCompleted(actionID)) {
            Place completedPlace = action.getCompletedPlace();
            position = completedPlace != null ? completedPlace.getLocation() : null;
        } else if (action.getUser() != null && action.getUser().getLastLocation() != null) {
            position = action.getUser().getLastLocation().getGeoJSONLocation();
        }
        if (position == null) {
            return true;
        }
        GeoJSONLocation expected = action.getExpectedPlace().getLocation();
        float[] results = new float[1];
        Location.distanceBetween(expected.getLatitude(), expected.getLongitude(),
                position.getLatitude(), position.getLongitude(), results);
        return results[0] > ARRIVAL_RADIUS_METRES;
    }

    /**
     * Time the action has taken, e.g. "12 min" or "1 hr 5 min"; "" when the API gives none.
     */
    public String getActionDurationString(Context context, String actionID) {
        Action action = getAction(actionID);
        if (action == null || action.getDuration() == null) {
            return "";
        }
        return formatMinutes(context, Math.round(action.getDuration() / 60));
    }

    /**
     * Distance travelled with its unit, e.g. "2.4 km"; "" when the API gives none.
     */
    public String getActionDistanceString(Context context, String actionID) {
        Action action = getAction(actionID);
        Double distance = ActionUtils.getActionDistance(action);
        return distance == null ? "" : formatDistance(context, distance, action.getDistanceUnit());
    }

    /**
     * Time left until the expected place, e.g. "8 min", from the remaining duration the API
     * gives, else from the ETA; "" when neither is known.
     */
    public String getFormattedETA(Context context, String actionID) {
        Action action = getAction(actionID);
        if (action == null) {
            return "";
        }
        Double secondsLeft = null;
        if (action.getActionDisplay() != null && action.getActionDisplay().getDurationRemaining() != null) {
            secondsLeft = action.getActionDisplay().getDurationRemaining().doubleValue();
        } else if (action.getEta() != null) {
            secondsLeft = Math.max(0, (action.getEta().getTime() - System.currentTimeMillis()) / 1000.0);
        }
        if (secondsLeft == null) {
            return "";
        }
        return formatMinutes(context, (long) Math.ceil(secondsLeft / 60));
    }

    /**
     * Distance left to the expected place with its unit, e.g. "1.2 km"; "" when unknown.
     */
    public String getActionRemainingDistance(Context context, String actionID) {
        Action action = getAction(actionID);
        if (action == null || action.getDistanceRemaining() == null) {
            return "";
        }
        boolean miles = "mi".equalsIgnoreCase(action.getDistanceUnit());
        double distance = action.getDistanceRemaining() / (miles ? METRES_PER_MILE : METRES_PER_KM);
        return formatDistance(context, distance, action.getDistanceUnit());
    }

    private static String formatMinutes(Context context, long minutes) {
        if (minutes < 60) {
            return context.getString(R.string.consumer_minutes, minutes);
        }
        return context.getString(R.string.consumer_hours_minutes, minutes / 60, minutes % 60);
    }

    private static String formatDistance(Context context, double distance, String unit) {
        String unitText = "mi".equalsIgnoreCase(unit) ? "mi" : "km";
        return context.getString(R.string.consumer_distance, new DecimalFormat("#.#").format(distance), unitText);
    }
}
