package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of users as the API lists them.
 */
public class UserListResponse {

    @SerializedName("results")
    private List<User> results = new ArrayList<>();

    public List<User> getResults() {
        return results;
    }
}
