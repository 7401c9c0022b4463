/*
 * Collects the parameters of an action through chained setters and passes them all to an
 * ActionParams in build(). Each setter stores into a field and returns the builder, and any field
 * never set stays null. Some setters convert their input first: a Play services place becomes the
 * library's Place, a Date becomes a formatted string, and an org.json object becomes a Gson
 * JsonObject.
 */
package com.dranetec.lib.models;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dranetec.lib.internal.common.util.DateTimeUtility;

import java.util.Date;

import org.json.JSONObject;

public class ActionParamsBuilder {
    private String userId;
    private String expectedPlaceId;
    private Place expectedPlace;
    private String type;
    private String lookupId;
    private String collectionId;
    private String expectedAt;
    private Integer locationTimeoutInSeconds;
    private JsonObject metadata;
    private Boolean lookupIdAsShortCode;

    public ActionParamsBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public ActionParamsBuilder setExpectedPlaceId(String expectedPlaceId) {
        this.expectedPlaceId = expectedPlaceId;
        return this;
    }

    /**
     * Only a place with coordinates is converted. Without a LatLng the call changes nothing, so an
     * earlier expected place survives. Latitude and longitude are passed to GeoJSONLocation in
     * that order and end up stored as [lng, lat].
     */
    public ActionParamsBuilder setExpectedPlace(@NonNull com.google.android.gms.location.places.Place googlePlace) {
        if(googlePlace.getLatLng() != null) {
            Place expectedPlace = new Place();
            expectedPlace.setLocation(new GeoJSONLocation(googlePlace.getLatLng().latitude, googlePlace.getLatLng().longitude));
            expectedPlace.setAddress(googlePlace.getAddress() != null ? googlePlace.getAddress().toString() : null);
            expectedPlace.setName(googlePlace.getName() != null ? googlePlace.getName().toString() : null);
            this.expectedPlace = expectedPlace;
        }
        return this;
    }

    /**
     * Replaces whatever either overload set before, so the last call wins. expectedPlaceId is kept
     * apart, and both can reach build().
     */
    public ActionParamsBuilder setExpectedPlace(Place expectedPlace) {
        this.expectedPlace = expectedPlace;
        return this;
    }

    public ActionParamsBuilder setType(@NonNull String type) {
        this.type = type;
        return this;
    }

    public ActionParamsBuilder setLookupId(@NonNull String lookupId) {
        this.lookupId = lookupId;
        return this;
    }

    public ActionParamsBuilder setCollectionId(String collectionId) {
        this.collectionId = collectionId;
        return this;
    }

    /**
     * Stores the date already formatted by DateTimeUtility, so ActionParams receives a string, not
     * a Date.
     */
    public ActionParamsBuilder setExpectedAt(@NonNull Date expectedAt) {
        this.expectedAt = DateTimeUtility.getFormattedTime(expectedAt);
        return this;
    }

    public ActionParamsBuilder setLocationTimeoutInSeconds(Integer locationTimeoutInSeconds) {
        this.locationTimeoutInSeconds = locationTimeoutInSeconds;
        return this;
    }

    /**
     * An empty object is skipped, which keeps any earlier metadata. Otherwise the org.json text is
     * parsed again into a Gson tree, so {"k":1} becomes a JsonObject with key k.
     */
    public ActionParamsBuilder setMetadata(@NonNull JSONObject metadata) {
        if(metadata.length() > 0) {
            JsonParser parser = new JsonParser();
            this.metadata = (JsonObject)parser.parse(metadata.toString());
        }
        return this;
    }

    /**
     * The flag takes no argument: it is null until this is called and true afterwards, and nothing
     * here sets it back to false.
     */
    public ActionParamsBuilder setLookupIdAsShortCode() {
        this.lookupIdAsShortCode = true;
        return this;
    }

    /**
     * Passes the ten fields by position, so their order must match the ActionParams constructor.
     * No check runs here, so a builder with nothing set still yields an object full of nulls.
     */
    public ActionParams build() {
        return new ActionParams(userId, expectedPlaceId, expectedPlace, type, lookupId, collectionId, expectedAt, locationTimeoutInSeconds, metadata, lookupIdAsShortCode);
    }
}
