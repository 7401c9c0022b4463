package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.models.DraneTecLocation;

/**
 * Body of the complete-action calls: when and where the action was completed.
 */
public class ActionCompletionModel {

    @SerializedName("completion_time")
    private String completionTime;

    @SerializedName("completion_location")
    private DraneTecLocation completionLocation;

    public ActionCompletionModel(String completionTime, DraneTecLocation completionLocation) {
        this.completionTime = completionTime;
        this.completionLocation = completionLocation;
    }
}
