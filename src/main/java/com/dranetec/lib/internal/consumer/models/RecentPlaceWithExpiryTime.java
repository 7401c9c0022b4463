package com.dranetec.lib.internal.consumer.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.models.Place;

import java.util.Date;

/**
 * A recently used place and when it was added to the recent list (recent places expire after 30
 * days).
 */
public class RecentPlaceWithExpiryTime {

    @SerializedName("place")
    private Place place;

    /**
     * Milliseconds since the epoch, so the stored JSON reads back the same in any locale.
     */
    @SerializedName("creation_time")
    private long creationTime;

    public RecentPlaceWithExpiryTime(Place place, Date creationDate) {
        this.place = place;
        this.creationTime = creationDate.getTime();
    }

    public Place getPlace() {
        return place;
    }

    public Date getCreationDate() {
        return new Date(creationTime);
    }
}
