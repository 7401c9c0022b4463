package com.dranetec.lib.models;

import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An action assigned to a user, e.g. a pickup at an expected place, as the API returns it. Times
 * are DateTimeUtility strings, distances metres, durations seconds.
 */
public class Action {

    @SerializedName("id")
    private String id;

    @SerializedName("user")
    private ExpandedUser user;

    @SerializedName("lookup_id")
    private String lookupId;

    @SerializedName("collection_id")
    private String collectionId;

    @SerializedName("expected_place")
    private Place expectedPlace;

    /**
     * "created", "assigned", "completed" or "canceled".
     */
    @SerializedName("status")
    private String status;

    @SerializedName("assigned_at")
    private String assignedAt;

    @SerializedName("started_at")
    private String startedAt;

    @SerializedName("started_place")
    private Place startedPlace;

    @SerializedName("completed_at")
    private String completedAt;

    @SerializedName("completed_place")
    private Place completedPlace;

    @SerializedName("canceled_at")
    private String canceledAt;

    @SerializedName("eta")
    private String eta;

    @SerializedName("distance")
    private Double distance;

    @SerializedName("duration")
    private Double duration;

    @SerializedName("distance_remaining")
    private Double distanceRemaining;

    @SerializedName("distance_unit")
    private String distanceUnit;

    @SerializedName("display")
    private ActionDisplay actionDisplay;

    public String getId() {
        return id;
    }

    public String getLookupId() {
        return lookupId;
    }

    public ExpandedUser getUser() {
        return user;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getStatus() {
        return status;
    }

    public Place getExpectedPlace() {
        return expectedPlace;
    }

    public Place getStartedPlace() {
        return startedPlace;
    }

    public Place getCompletedPlace() {
        return completedPlace;
    }

    /**
     * Null while the API gives no ETA.
     */
    public Date getEta() {
        return DateTimeUtility.getFormattedDate(eta);
    }

    public Double getDistance() {
        return distance;
    }

    public Double getDuration() {
        return duration;
    }

    public Double getDistanceRemaining() {
        return distanceRemaining;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public ActionDisplay getActionDisplay() {
        return actionDisplay;
    }

    /**
     * The duration as of the API's answer (the final one once completed), in milliseconds.
     */
    public long getCurrentDurationInMilliSeconds() {
        return duration == null ? 0 : (long) (duration * 1000);
    }

    /**
     * Whole minutes, a started minute counting as one; null without a duration.
     */
    public Integer getDurationInMinutes() {
        return duration == null ? null : (int) Math.ceil(duration / 60);
    }

    /**
     * Time of day the action started (else was assigned), e.g. "09:30 AM"; "" when neither.
     */
    public String getActionStartTimeDisplayString() {
        return formatTimeOfDay(startedAt != null ? startedAt : assignedAt);
    }

    /**
     * Time of day the action was completed (else canceled); "" while it goes on.
     */
    public String getActionEndTimeDisplayString() {
        return formatTimeOfDay(completedAt != null ? completedAt : canceledAt);
    }

    private static String formatTimeOfDay(String time) {
        Date date = DateTimeUtility.getFormattedDate(time);
        return date == null ? "" : new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
    }

    /**
     * What the API suggests showing for the action.
     */
    public static class ActionDisplay {

        @SerializedName("status_text")
        private String statusText;

        @SerializedName("show_summary")
        private boolean showSummary;

        @SerializedName("duration_remaining")
        private Integer durationRemaining;

        @SerializedName("distance_unit")
        private String distanceUnit;

        public String getStatusText() {
            return statusText;
        }

        public boolean isShowSummary() {
            return showSummary;
        }

        /**
         * Seconds; null when unknown.
         */
        public Integer getDurationRemaining() {
            return durationRemaining;
        }

        public String getDistanceUnit() {
            return distanceUnit;
        }
    }
}
