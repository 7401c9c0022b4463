package com.dranetec.lib.models;

import com.google.gson.annotations.SerializedName;

/**
 * A device's push token for a user, as posted to gcmdevices/. isRegistered records (locally)
 * that the server took it; it plays no part in equals, so a stored registered token equals the
 * same token freshly built.
 */
public class UserPushToken {

    @SerializedName("user_id")
    public String userId;

    @SerializedName("device_id")
    public String deviceId;

    /**
     * "FCM" or "GCM".
     */
    @SerializedName("push_registration_type")
    public String pushRegistrationType;

    @SerializedName("push_token")
    public String pushToken;

    @SerializedName("is_registered")
    public boolean isRegistered;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserPushToken that = (UserPushToken) o;

        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null) return false;
        if (pushRegistrationType != null ? !pushRegistrationType.equals(that.pushRegistrationType) : that.pushRegistrationType != null)
            return false;
        return pushToken != null ? pushToken.equals(that.pushToken) : that.pushToken == null;
    }

    @Override
    public int hashCode() {
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (pushRegistrationType != null ? pushRegistrationType.hashCode() : 0);
        result = 31 * result + (pushToken != null ? pushToken.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UserPushToken{" +
                "userId=" + userId +
                ", deviceId=" + deviceId +
                ", pushRegistrationType=" + pushRegistrationType +
                ", pushToken=" + pushToken +
                ", isRegistered=" + isRegistered +
                '}';
    }
}
