/*
 * Extends a recorded user activity with the fields of a segment sent as JSON: user, lookup id,
 * start and end times, step figures and an unknown-activity reason. A segment built from an
 * existing UserActivity gets a fresh random lookup id and a start time taken from getRecordedAt().
 * setActivitySegmentDetails can later replace the start and end times from a segment log. Equality
 * and hashing add only the user id to the superclass's own comparison.
 */
package com.dranetec.lib.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.transmitter.models.SegmentLog;
import com.dranetec.lib.internal.transmitter.models.UserActivity;

import java.util.UUID;

public class ActivitySegment extends UserActivity {
    @Expose(deserialize = false, serialize = false)
    private int id;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("lookup_id")
    public String lookupId = UUID.randomUUID().toString();
    @SerializedName("started_at")
    public String startedAt = getRecordedAt();
    @SerializedName("ended_at")
    public String endedAt;
    @SerializedName("step_count")
    private int stepCount;
    @SerializedName("step_distance")
    private int stepDistance;
    @SerializedName("unknown_reason")
    private UnknownActivityReason unknownReason;

    public ActivitySegment(UserActivity userActivity) {
        super(userActivity);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLookupId() {
        return lookupId;
    }

    public void setLookupId(String lookupId) {
        this.lookupId = lookupId;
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

    public void setEndedAt(String endedAt) {
        this.endedAt = endedAt;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getStepDistance() {
        return stepDistance;
    }

    public void setStepDistance(int stepDistance) {
        this.stepDistance = stepDistance;
    }

    public UnknownActivityReason getUnknownReason() {
        return unknownReason;
    }

    public void setUnknownReason(UnknownActivityReason unknownReason) {
        this.unknownReason = unknownReason;
    }

    /**
     * Calls equals on the UNKNOWN constant, so a null inherited type gives false instead of
     * throwing.
     */
    public boolean isUnknown() {
        return ActivityType.UNKNOWN.equals(getType());
    }

    /**
     * A null log is ignored. Each time is overwritten only when the log's value is non-empty, so a
     * log with just a start time keeps the current endedAt.
     */
    public void setActivitySegmentDetails(SegmentLog segmentLog) {
        if (segmentLog == null) {
            return;
        }
        if (!HTTextUtils.isEmpty(segmentLog.getStartedAt())) {
            startedAt = segmentLog.getStartedAt();
        }
        if (!HTTextUtils.isEmpty(segmentLog.getEndedAt())) {
            endedAt = segmentLog.getEndedAt();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass compares the inherited fields first, and only userId is added here. Two
        // segments with different lookup ids, times or step counts therefore still count as equal.
        if (!super.equals(o)) return false;

        ActivitySegment that = (ActivitySegment) o;

        return userId != null ? userId.equals(that.userId) : that.userId == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in userId with the usual multiply-by-31 step, using 0 for null, so the hash uses
        // the same fields as equals.
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Reads the inherited type, confidence and recordedAt directly from superclass fields,
        // alongside the segment's own fields.
        return "ActivitySegment{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", lookupId='" + lookupId + '\'' +
                ", startedAt='" + startedAt + '\'' +
                ", endedAt='" + endedAt + '\'' +
                ", stepCount=" + stepCount +
                ", stepDistance=" + stepDistance +
                ", type=" + type +
                ", unknownReason=" + unknownReason +
                ", confidence=" + confidence +
                ", recordedAt='" + recordedAt + '\'' +
                '}';
    }
}
