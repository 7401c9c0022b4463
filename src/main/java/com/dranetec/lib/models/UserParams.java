package com.dranetec.lib.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the create-user and update-user calls. Each setter returns this, so calls chain.
 */
public class UserParams {

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("lookup_id")
    private String lookupId;

    public UserParams setName(String name) {
        this.name = name;
        return this;
    }

    public UserParams setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public UserParams setLookupId(String lookupId) {
        this.lookupId = lookupId;
        return this;
    }

    public String getLookupId() {
        return lookupId;
    }
}
