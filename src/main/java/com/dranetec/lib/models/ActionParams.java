/*
 * Gathers an action request's fields, which Gson writes under snake_case keys. The full
 * constructor sets every field except the current location, which only setCurrentLocation fills.
 * The no-argument constructor leaves everything null for the setters. After construction only the
 * user id, the timeout and the current location can change, and only the user id and the timeout
 * can be read back.
 */
package com.dranetec.lib.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the create, update and edit-destination action calls; fields left null are not sent.
 * The location timeout only tells the SDK how long to wait for the current location, so it is not
 * sent either.
 */
public class ActionParams {

    @SerializedName("user_id")
    private String userId;

    /**
     * The expected place can be given by id here or in full below. Both are written when both are
     * set, and this class does not choose between them.
     */
    @SerializedName("expected_place_id")
    private String expectedPlaceId;

    @SerializedName("expected_place")
    private Place expectedPlace;

    @SerializedName("type")
    private String type;

    @SerializedName("lookup_id")
    private String lookupId;

    @SerializedName("collection_id")
    private String collectionId;

    /**
     * Kept as a string and written exactly as passed; nothing here formats or checks it.
     */
    @SerializedName("expected_at")
    private String expectedAt;

    /**
     * The transient modifier is what keeps Gson from writing this field.
     */
    private transient Integer locationTimeoutInSeconds;

    /**
     * Embedded as a nested JSON object, exactly as the caller built it.
     */
    @SerializedName("metadata")
    private JsonObject metadata;

    /**
     * Boxed Boolean so it can stay null instead of defaulting to false.
     */
    @SerializedName("lookup_id_as_short_code")
    private Boolean lookupIdAsShortCode;

    /**
     * Neither constructor takes this field; only setCurrentLocation sets it.
     */
    @SerializedName("current_location")
    private DraneTecLocation currentLocation;

    public ActionParams() {
    }

    public ActionParams(String userId, String expectedPlaceId, Place expectedPlace, String type, String lookupId,
                        String collectionId, String expectedAt, Integer locationTimeoutInSeconds,
                        JsonObject metadata, Boolean lookupIdAsShortCode) {
        this.userId = userId;
        this.expectedPlaceId = expectedPlaceId;
        this.expectedPlace = expectedPlace;
        this.type = type;
        this.lookupId = lookupId;
        this.collectionId = collectionId;
        this.expectedAt = expectedAt;
        this.locationTimeoutInSeconds = locationTimeoutInSeconds;
        this.metadata = metadata;
        this.lookupIdAsShortCode = lookupIdAsShortCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getLocationTimeoutInSeconds() {
        return locationTimeoutInSeconds;
    }

    public void setLocationTimeoutInSeconds(Integer locationTimeoutInSeconds) {
        this.locationTimeoutInSeconds = locationTimeoutInSeconds;
    }

    public void setCurrentLocation(DraneTecLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    @Override
    public String toString() {
        // Prints every field, including the timeout that the request body leaves out. Nested
        // objects print through their own toString, and metadata prints as JSON text.
        return "ActionParams{" +
                "userId=" + userId +
                ", expectedPlaceId=" + expectedPlaceId +
                ", expectedPlace=" + expectedPlace +
                ", type=" + type +
                ", lookupId=" + lookupId +
                ", collectionId=" + collectionId +
                ", expectedAt=" + expectedAt +
                ", locationTimeoutInSeconds=" + locationTimeoutInSeconds +
                ", metadata=" + metadata +
                ", lookupIdAsShortCode=" + lookupIdAsShortCode +
                ", currentLocation=" + currentLocation +
                '}';
    }
}
