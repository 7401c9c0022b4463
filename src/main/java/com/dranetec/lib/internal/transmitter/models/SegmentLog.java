/*
 * Gson-serialized record of one stop, trip or activity segment, mapping its fields to snake_case
 * JSON keys. The two filled constructors stamp recordedAt with the current time and userId from
 * DraneTec when the log is built. Only the location constructor also sets startLocation and
 * startedAt. The end location and end time are never set by a constructor and must be added later
 * through setters. The local id carries an Expose annotation with both directions off, which keeps
 * it out of JSON only when the Gson instance honours Expose annotations.
 */
package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.models.DraneTecLocation;

public class SegmentLog{

    /** Segment types */
    public static final String TYPE_STOP = "stop";
    public static final String TYPE_TRIP = "trip";
    public static final String TYPE_ACTIVITY = "activity";

    @SerializedName("user_id")
    private String userId;

    /**
     * Local identifier with no SerializedName key; it is set only through setId.
     */
    @Expose(deserialize = false, serialize = false)
    private int id;

    @SerializedName("lookup_id")
    private String lookupId;

    @SerializedName("start_location")
    private DraneTecLocation startLocation;

    @SerializedName("end_location")
    private DraneTecLocation endLocation;

    @SerializedName("started_at")
    private String startedAt;

    @SerializedName("ended_at")
    private String endedAt;

    @SerializedName("type")
    private String type;


    @SerializedName("recorded_at")
    private String recordedAt;

    /**
     * Leaves every field null and id zero, so callers must fill the record through setters.
     */
    public SegmentLog() {
    }

    /**
     * No start location is given here, so startedAt stays null.
     */
    public SegmentLog(String lookUpId, String type) {
        this.lookupId = lookUpId;
        this.type = type;
        this.recordedAt = DateTimeUtility.getCurrentTime();
        // The user id is read once at construction, so later calls to DraneTec do not change it
        // for this log.
        this.userId = DraneTec.getUserId();
    }

    public SegmentLog(String lookUpId, DraneTecLocation startLocation, String type) {
        this.lookupId = lookUpId;
        this.startLocation = startLocation;
        // startedAt and recordedAt come from two separate getCurrentTime calls.
        this.startedAt = DateTimeUtility.getCurrentTime();
        this.type = type;
        this.recordedAt = DateTimeUtility.getCurrentTime();
        this.userId = DraneTec.getUserId();
    }

    @Override
    public String toString() {
        // userId is left out of this text.
        return "SegmentLog{" +
                "id=" + id +
                ", lookupId='" + lookupId + '\'' +
                ", startLocation='" + startLocation + '\'' +
                ", endLocation='" + endLocation + '\'' +
                ", startedAt='" + startedAt + '\'' +
                ", endedAt='" + endedAt + '\'' +
                ", type='" + type + '\'' +
                 ", recordedAt='" + recordedAt + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLookupId() {
        return lookupId;
    }

    public void setLookupId(String lookUpId) {
        this.lookupId = lookUpId;
    }

    public DraneTecLocation getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(DraneTecLocation startLocation) {
        this.startLocation = startLocation;
    }

    public DraneTecLocation getEndLocation() {
        return endLocation;
    }

    /**
     * No constructor fills the end location, so it stays null until this setter runs.
     */
    public void setEndLocation(DraneTecLocation endLocation) {
        this.endLocation = endLocation;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public String getEndedAt() {
        return endedAt;
    }

    /**
     * endedAt is likewise null until set here.
     */
    public void setEndedAt(String endedAt) {
        this.endedAt = endedAt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public void setRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }
    public String getUserId() {
        return userId;
    }

    /**
     * This is the only setter for userId; its name differs from the getter, getUserId.
     */
    public void setUser_id(String user_id) {
        this.userId = user_id;
    }
}
