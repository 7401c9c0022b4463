package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.models.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of actions as the API lists them.
 */
public class ActionListResponse {

    @SerializedName("results")
    private List<Action> results = new ArrayList<>();

    public List<Action> getResults() {
        return results;
    }
}
