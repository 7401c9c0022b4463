package com.dranetec.lib.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.HTTextUtils;

/**
 * A named place: an action's expected, started or completed place, a placeline stop's place, a
 * search result or a recent place.
 */
public class Place {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private String address;

    @SerializedName("locality")
    private String locality;

    @SerializedName("location")
    private GeoJSONLocation location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocality() {
        return locality;
    }

    public GeoJSONLocation getLocation() {
        return location;
    }

    public void setLocation(GeoJSONLocation location) {
        this.location = location;
    }

    /**
     * The address, shown under or instead of the name; the coordinates when there is no address.
     */
    public String getDisplayString() {
        if (!HTTextUtils.isEmpty(address) || location == null) {
            return address;
        }
        return location.getDisplayString();
    }

    @Override
    public String toString() {
        return "Place{" +
                "id=" + id +
                ", name=" + name +
                ", address=" + address +
                ", locality=" + locality +
                ", location=" + location +
                '}';
    }
}
