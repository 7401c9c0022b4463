package com.dranetec.lib.internal.consumer.view.Placeline;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.models.Place;
import com.dranetec.lib.models.UnknownActivityReason;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One part of a user's day: a stop at a place, a trip (with its activity), a span without
 * location, or one without information. A list holding a single loading, error or no-activity
 * segment stands for the placeline being fetched, failed or empty; its type is the text shown.
 */
public class Segment {

    public static final String TYPE_STOP = "stop";
    public static final String TYPE_TRIP = "trip";
    public static final String TYPE_LOCATION_VOID = "location_void";
    public static final String TYPE_NO_INFORMATION = "no_information";

    public static final String TYPE_LOADING = "Loading your day";
    public static final String TYPE_ERROR = "Could not load your day";
    public static final String TYPE_NO_ACTIVITY = "No activity yet";

    @SerializedName("type")
    private String type;

    @SerializedName("activity_type")
    private String activityType;

    @SerializedName("unknown_reason")
    private UnknownActivityReason unknownReason;

    @SerializedName("started_at")
    private String startedAt;

    @SerializedName("ended_at")
    private String endedAt;

    /**
     * Seconds.
     */
    @SerializedName("duration")
    private Double duration;

    /**
     * Metres.
     */
    @SerializedName("distance")
    private Double distance;

    @SerializedName("place")
    private Place place;

    public String getType() {
        return type;
    }

    public String getActivityType() {
        return activityType;
    }

    public Place getPlace() {
        return place;
    }

    public Date getStartedAt() {
        return DateTimeUtility.getFormattedDate(startedAt);
    }

    /**
     * The time of day in the device's zone, e.g. "09:30 AM"; "" for no time.
     */
    public String formatTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
    }

    public boolean isStop() {
        return TYPE_STOP.equals(type);
    }

    public boolean isTrip() {
        return TYPE_TRIP.equals(type);
    }

    public boolean isLocationVoid() {
        return TYPE_LOCATION_VOID.equals(type);
    }

    public boolean isNoInformation() {
        return TYPE_NO_INFORMATION.equals(type);
    }

    public boolean isLocationDisabled() {
        return UnknownActivityReason.LOCATION_DISABLED.equals(unknownReason);
    }

    public boolean isLocationPermissionDisabled() {
        return UnknownActivityReason.LOCATION_PERMISSION_DENIED.equals(unknownReason);
    }

    public boolean isDeviceOff() {
        return UnknownActivityReason.DEVICE_OFF.equals(unknownReason);
    }

    public boolean isSDKInActive() {
        return UnknownActivityReason.SDK_INACTIVE.equals(unknownReason);
    }

    public boolean isLoadingType() {
        return TYPE_LOADING.equals(type);
    }

    public boolean isErrorType() {
        return TYPE_ERROR.equals(type);
    }

    public boolean isNoActivityType() {
        return TYPE_NO_ACTIVITY.equals(type);
    }

    /**
     * E.g. "1 hr 5 min", "12 min", or "< 1 min". Without a duration, the span from start to end
     * (to now while the segment goes on).
     */
    public String getFormatedDuration() {
        long seconds;
        if (duration != null) {
            seconds = duration.longValue();
        } else {
            Date start = getStartedAt();
            Date end = DateTimeUtility.getFormattedDate(endedAt);
            seconds = start == null ? 0 : ((end != null ? end.getTime() : System.currentTimeMillis()) - start.getTime()) / 1000;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d hr %d min", hours, minutes);
        }
        return minutes > 0 ? String.format(Locale.US, "%d min", minutes) : "< 1 min";
    }

    /**
     * E.g. "2.5 km | 12 min" or "800 m | 4 min".
     */
    public String getDistanceAndDuration() {
        double metres = distance != null ? distance : 0;
        String distanceText = metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000)
                : String.format(Locale.US, "%d m", Math.round(metres));
        return distanceText + " | " + getFormatedDuration();
    }
}
