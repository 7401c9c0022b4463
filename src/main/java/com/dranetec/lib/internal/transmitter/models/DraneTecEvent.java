/*
 * Holds one event's fields for Gson to write under the snake_case keys their annotations give. The
 * constructors chain down to the no-argument one, so the recorded time is set first and the type,
 * data and location are added on top. User, session and device are filled in only later by
 * setUserSessionData, and the id only by setId. Until setId is called the id stays 0, so any two
 * such events compare equal.
 */
package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.models.DraneTecLocation;

/**
 * One recorded event (location.changed, activity.started, health.power.changed, ...), stored in
 * the events table and posted to sdk_data/bulk/. Its id is the events table's row id, and two
 * events are the same event when their ids are equal.
 */
public class DraneTecEvent {

    @SerializedName("id")
    private long id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("type")
    private String eventType;

    @SerializedName("recorded_at")
    private String recordedAt;

    /**
     * Typed as Object, so it takes any payload Gson can serialize; its JSON shape depends on the
     * object passed in.
     */
    @SerializedName("data")
    private Object data;

    @SerializedName("location")
    private DraneTecLocation location;

    /**
     * Also an untyped Object, set only through setDeviceHealth and written under the key "health".
     */
    @SerializedName("health")
    private Object deviceHealth;

    /**
     * Every constructor stamps the event with the current time.
     */
    public DraneTecEvent() {
        this.recordedAt = DateTimeUtility.getCurrentTime();
    }

    public DraneTecEvent(String eventType) {
        // this() must be the first statement, so the timestamp is set before the type.
        this();
        this.eventType = eventType;
    }

    public DraneTecEvent(String eventType, DraneTecLocation location) {
        this(eventType);
        this.location = location;
    }

    public DraneTecEvent(String eventType, Object data) {
        this(eventType);
        this.data = data;
    }

    public DraneTecEvent(String eventType, Object data, DraneTecLocation location) {
        // Chains through (type, data) and then (type) to the no-argument constructor, so
        // recordedAt is set once and the location is applied last.
        this(eventType, data);
        this.location = location;
    }

    /**
     * Stamps the current user, session and the given device; returns this.
     */
    public DraneTecEvent setUserSessionData(UserPreferences userPreferences, String deviceId) {
        // Reads the user and session ids from the preferences at the moment of the call, so later
        // changes there are not reflected. Returns this so it can chain, as in new
        // DraneTecEvent(type, location).setUserSessionData(prefs, deviceId).
        this.userId = userPreferences.getUserId();
        this.sessionId = userPreferences.getSessionId();
        this.deviceId = deviceId;
        return this;
    }

    public long getId() {
        return id;
    }

    /**
     * equals and hashCode depend on id, so don't change it while the event is a HashMap key or
     * sits in a HashSet.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public DraneTecLocation getLocation() {
        return location;
    }

    public void setLocation(DraneTecLocation location) {
        this.location = location;
    }

    public Object getDeviceHealth() {
        return deviceHealth;
    }

    public void setDeviceHealth(Object deviceHealth) {
        this.deviceHealth = deviceHealth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a DraneTecEvent,
        // even when the ids match.
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((DraneTecEvent) o).id;
    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits together, as Long.hashCode does. For example, ids 1 and
        // 4294967296 both hash to 1 but are not equal.
        return (int) (id ^ (id >>> 32));
    }
}
