package com.dranetec.lib.internal.consumer.view.Placeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's day as the API's placeline returns it: its segments, earliest first.
 */
public class PlacelineData {

    @SerializedName("segments")
    private List<Segment> segments = new ArrayList<>();

    public List<Segment> getSegments() {
        return segments;
    }
}
