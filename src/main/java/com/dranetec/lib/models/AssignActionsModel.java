package com.dranetec.lib.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of users/{id}/assign_actions/: the actions to assign and, if known, where the user is.
 */
public class AssignActionsModel {

    @SerializedName("action_ids")
    private List<String> actionIds;

    @SerializedName("current_location")
    private DraneTecLocation currentLocation;

    public AssignActionsModel(List<String> actionIds, DraneTecLocation currentLocation) {
        this.actionIds = actionIds;
        this.currentLocation = currentLocation;
    }
}
