package com.dranetec.lib.models;

/**
 * The current tracking session, stored as JSON in the SDK's preferences.
 */
public class UserTrackingSession {

    public boolean isTracking;

    public String sessionId;

    /**
     * Time of the last heartbeat in ms; null before the first.
     */
    public Long heartbeat;

    public boolean isFirstLocation;

    public boolean isMockSession;
}
