/*
 * Read-only view of a user that Gson fills from JSON; ExpandedUser extends it with the last
 * location and display details. Only the id has a setter. The heartbeat is kept as its original
 * text.
 */
package com.dranetec.lib.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.DateTimeUtility;

import java.util.Date;

/**
 * A tracked user as the API returns it.
 */
public class User {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("photo")
    private String photo;

    @SerializedName("lookup_id")
    private String lookupId;

    @SerializedName("last_heartbeat_at")
    private String lastHeartbeatAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLookupId() {
        return lookupId;
    }

    /**
     * Null when the user has no heartbeat yet.
     */
    public Date getLastHeartbeatAt() {
        // Parses the stored string on every call rather than keeping the parsed Date.
        return DateTimeUtility.getFormattedDate(lastHeartbeatAt);
    }
}
