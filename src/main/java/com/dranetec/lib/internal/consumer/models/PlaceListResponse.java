package com.dranetec.lib.internal.consumer.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.models.Place;

import java.util.List;

/**
 * Response of places/search/: the places matching the query.
 */
public class PlaceListResponse {
    @SerializedName("results")
    private List<Place> results;

    public List<Place> getResults() {
        return results;
    }
}
