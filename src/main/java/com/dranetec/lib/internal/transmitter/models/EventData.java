/*
 * Plain Gson payload holders for event data: each nested class wraps one or two fields under
 * snake_case JSON keys given by SerializedName, so the serialized object carries those keys rather
 * than the Java field names. None of the classes exposes getters, so their values are set only
 * through the constructors.
 */
package com.dranetec.lib.internal.transmitter.models;

import com.google.gson.annotations.SerializedName;

public class EventData {

    public static class StopData {

        @SerializedName("stop_id")
        private String stopId;

        public StopData(String stopId) {
            this.stopId = stopId;
        }
    }

    public static class ActionData {

        @SerializedName("action_id")
        private String actionId;

        @SerializedName("lookup_id")
        private String lookupId;

        public ActionData(String actionId) {
            this.actionId = actionId;
        }

        /**
         * Delegates to the one-argument constructor for actionId; when that constructor is used on
         * its own, lookupId stays null.
         */
        public ActionData(String actionId, String lookupId) {
            this(actionId);
            this.lookupId = lookupId;
        }
    }

    public static class MockTrackingData {

        @SerializedName("is_mock")
        private boolean isMock;

        public MockTrackingData(boolean isMockTracking) {
            this.isMock = isMockTracking;
        }
    }

    public static class PowerStateData {

        @SerializedName("state")
        private String state;

        @SerializedName("is_restart")
        private boolean isRestart;

        /**
         * Turns the power flag into the string "on" or "off" for the state key; for example,
         * (true, true) yields state "on" with is_restart true.
         */
        public PowerStateData(boolean isPowerOn, boolean isRestart) {
            if (isPowerOn) {
                state = "on";
            } else {
                state = "off";
            }

            this.isRestart = isRestart;
        }

        /**
         * Shortcut for an ordinary power change: isRestart defaults to false.
         */
        public PowerStateData(boolean isPowerOn) {
            this(isPowerOn, false);
        }
    }

    public static class ActivityData {

        @SerializedName("activity_id")
        private String activityId;

        public ActivityData(String activityId) {
            this.activityId = activityId;
        }
    }
}
