/*
 * Pairs one ExpandedUser with a mutable list of Action objects. getActionsList returns the backing
 * list itself, so changes a caller makes to it change this user's actions.
 */
package com.dranetec.lib.internal.consumer.models;

import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.ExpandedUser;

import java.util.ArrayList;
import java.util.List;

/**
 * One tracked user and the tracked actions assigned to that user, in the order they were added.
 */
public class TrackedUser {
    private ExpandedUser user;
    private List<Action> actionsList = new ArrayList<>();

    public TrackedUser(ExpandedUser user) {
        this.user = user;
    }

    public ExpandedUser getUser() {
        return user;
    }

    public List<Action> getActionsList() {
        return actionsList;
    }

    public void addAction(Action action) {
        actionsList.add(action);
    }

    /**
     * Builds a fresh list on each call and skips null entries, so it can be shorter than
     * getActionsList().
     */
    public ArrayList<String> getActionIds() {
        ArrayList<String> actionIds = new ArrayList<>();
        for (Action action : actionsList) {
            if (action != null) {
                actionIds.add(action.getId());
            }
        }
        return actionIds;
    }

    /**
     * Removes only the first entry equal to the given action.
     */
    public void removeAction(Action action) {
        actionsList.remove(action);
    }
}
