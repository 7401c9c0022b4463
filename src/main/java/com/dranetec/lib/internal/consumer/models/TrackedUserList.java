/*
 * Keeps an in-memory index of tracked users keyed by user ID and of their actions keyed by action
 * ID, plus an optional lookup ID and collection ID. addTrackedUsers replaces the user map and
 * merges every user's actions into the shared action map, while removeAction takes an action out
 * of both. An action counts as completed when its display says to show a summary. Several getters
 * return null instead of an empty list when nothing matches.
 */
package com.dranetec.lib.internal.consumer.models;

import com.dranetec.lib.models.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackedUserList {

    private String lookupId = null;
    private String collectionId = null;
    /**
     * Keyed by the ID of each entry's user; an entry whose user is null is stored under the null
     * key.
     */
    private HashMap<String, TrackedUser> trackedUsersList = new HashMap<>();
    /**
     * Actions of all users share this map, so when two users carry the same action ID, the one
     * added later wins.
     */
    private HashMap<String, Action> trackedActionsList = new HashMap<>();

    public String getLookupId() {
        return lookupId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void addLookupId(String lookupId) {
        this.lookupId = lookupId;
    }

    public void addCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * Hands back the previous value and resets it to null, so a second call in a row returns null.
     */
    public String removeLookupId() {
        String tempLookupId = this.lookupId;
        this.lookupId = null;
        return tempLookupId;
    }

    public String removeCollectionId() {
        String tempCollectionId = this.collectionId;
        this.collectionId = null;
        return tempCollectionId;
    }

    public ArrayList<String> getUserIDList() {
        return new ArrayList<String>(trackedUsersList.keySet());
    }

    public ArrayList<String> getActionIDList() {
        // Null rather than an empty list when no actions are tracked.
        return trackedActionsList.keySet().isEmpty() ? null : new ArrayList<String>(trackedActionsList.keySet());
    }

    public ArrayList<String> getActionIDList(String userID) {
        TrackedUser trackedUser = trackedUsersList.get(userID);
        return trackedUser != null ? trackedUser.getActionIds() : null;
    }

    public ArrayList<TrackedUser> getTrackedUsersList() {
        return new ArrayList<>(trackedUsersList.values());
    }

    public ArrayList<Action> getActionsList() {
        return new ArrayList<>(trackedActionsList.values());
    }

    /**
     * Null for null or empty input; otherwise known actions in input order, skipping unknown IDs,
     * so ["a", "x"] with only "a" tracked gives just action "a", and all-unknown input gives an
     * empty list.
     */
    public ArrayList<Action> getActionsList(List<String> actionIDList) {
        ArrayList<Action> actions = null;
        if (actionIDList != null && actionIDList.size() != 0) {
            actions = new ArrayList<>();
            if (actionIDList != null) {
                for (String actionId : actionIDList) {
                    if (trackedActionsList.get(actionId) != null) {
                        actions.add(trackedActionsList.get(actionId));
                    }
                }
            }
        }
        return actions;
    }

    public TrackedUser getTrackedUser(String userID) {
        return trackedUsersList == null ? null : trackedUsersList.get(userID);
    }

    public void removeTrackedUser(String userID) {
        if (trackedUsersList != null) {
            trackedUsersList.remove(userID);
        }
    }

    public Action getAction(String actionID) {
        return trackedActionsList == null ? null : trackedActionsList.get(actionID);
    }

    public void addTrackedUsers(List<TrackedUser> trackedAssignees) {
        // Null or empty input leaves the current users in place instead of clearing them.
        if (trackedAssignees == null || trackedAssignees.size() == 0) {
            return;
        }
        // Only the user map is cleared; actions from earlier calls stay until clearAllActions
        // runs.
        trackedUsersList.clear();
        for (TrackedUser trackedUser : trackedAssignees) {
            if (trackedUser != null) {
                String assigneeId = trackedUser.getUser() != null ? trackedUser.getUser().getId() : null;
                trackedUsersList.put(assigneeId, trackedUser);
                addActions(trackedUser.getActionsList());
            }
        }
    }

    public Action removeAction(String actionID, String assigneeID) {
        // The action object removed from the shared map, or null for an unknown ID, is what gets
        // passed to the assignee's removal.
        Action removedAction = trackedActionsList.remove(actionID);
        if (trackedUsersList.get(assigneeID) != null) {
            trackedUsersList.get(assigneeID).removeAction(removedAction);
        }
        return removedAction;
    }

    public void clearAllActions() {
        trackedActionsList.clear();
    }

    /**
     * An empty map counts as all completed, and null entries are skipped rather than counted as
     * pending.
     */
    public boolean areAllActionsCompleted() {
        boolean allCompleted = true;
        if (trackedActionsList.size() == 0) {
            allCompleted = true;
        } else {
            for (Action action : trackedActionsList.values()) {
                if (action == null || (action.getActionDisplay() != null && action.getActionDisplay().isShowSummary())) {
                    continue;
                }
                allCompleted = false;
                break;
            }
        }
        return allCompleted;
    }

    /*To get the list of Action IDs which are not yet marked completed*/
    public ArrayList<String> getActiveActionIDList() {
        ArrayList<String> activeActionIdList = new ArrayList<>();
        if (trackedActionsList != null && !trackedActionsList.isEmpty()) {
            for (String actionID : trackedActionsList.keySet()) {
                Action action = trackedActionsList.get(actionID);
                // Null actions and actions without a display count as active.
                if (!(action != null && action.getActionDisplay() != null && action.getActionDisplay().isShowSummary())) {
                    activeActionIdList.add(actionID);
                }
            }
        }
        // Null instead of an empty list when every action is completed or none is tracked.
        if (activeActionIdList.isEmpty()) {
            activeActionIdList = null;
        }
        return activeActionIdList;
    }

    private void addActions(List<Action> actions) {
        if (actions == null || actions.size() == 0) {
            return;
        }
        String actionId;
        for (Action action : actions) {
            // A null action is stored under the null key.
            actionId = (action != null) ? action.getId() : null;
            trackedActionsList.put(actionId, action);
        }
    }

}
