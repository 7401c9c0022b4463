/*
 * Holds a snapshot of device state in four optional parts, power, radio, location and device info,
 * each a nested value class whose fields carry Gson @SerializedName keys, so they serialize under
 * snake_case JSON names. Every class pairs field-by-field, null-safe equals with a hashCode over
 * the same fields, so two snapshots are equal only when all fields match; DeviceInfoState relies
 * on this to tell whether a freshly read part differs from a saved one. A DeviceHealth may carry
 * only some parts, with the rest left null, and isEmpty detects when none is set.
 */
package com.dranetec.lib.health;

import com.google.gson.annotations.SerializedName;

public class DeviceHealth {
    /**
     * Each part is null when it was not reported; equals treats two nulls as equal.
     */
    public PowerHealth powerHealth;
    public RadioHealth radioHealth;
    public LocationHealth locationHealth;
    public DeviceInfoHealth deviceInfoHealth;

    /**
     * True only when none of the four parts is set; an instance with only radioHealth filled
     * returns false.
     */
    public boolean isEmpty() {
        return powerHealth == null && locationHealth == null && radioHealth == null && deviceInfoHealth == null;
    }

    /**
     * Network details; every field is a String, the connect and disconnect times included, so no
     * timestamp format is enforced here.
     */
    public static class RadioHealth {
        @SerializedName("network_type")
        public String networkType;

        @SerializedName("network_state")
        public String networkState;

        @SerializedName("network_operator")
        public String networkOperator;

        @SerializedName("network_connected_at")
        public String lastNetworkConnectedAt;

        @SerializedName("network_disconnected_at")
        public String lastNetworkDisconnectedAt;

        /**
         * Prints networkState before networkType, not in declaration order; the order only affects
         * the text.
         */
        @Override
        public String toString() {
            return "RadioHealth{" +
                    "networkState=" + networkState +
                    ", networkType=" + networkType +
                    ", networkOperator=" + networkOperator +
                    ", lastNetworkConnectedAt=" + lastNetworkConnectedAt +
                    ", lastNetworkDisconnectedAt=" + lastNetworkDisconnectedAt +
                    '}';
        }

        /**
         * Comparing getClass rather than using instanceof means an instance of a subclass never
         * equals a RadioHealth.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RadioHealth that = (RadioHealth) o;

            // Null-safe equality pattern: a non-null field is compared with equals, and a null
            // field requires the other side to be null too.
            if (networkType != null ? !networkType.equals(that.networkType) : that.networkType != null)
                return false;
            if (networkState != null ? !networkState.equals(that.networkState) : that.networkState != null)
                return false;
            if (networkOperator != null ? !networkOperator.equals(that.networkOperator) : that.networkOperator != null)
                return false;
            if (lastNetworkConnectedAt != null ? !lastNetworkConnectedAt.equals(that.lastNetworkConnectedAt) : that.lastNetworkConnectedAt != null)
                return false;
            // The last check is negated into the return value, so the result is true only if
            // lastNetworkDisconnectedAt also matches.
            return !(lastNetworkDisconnectedAt != null ? !lastNetworkDisconnectedAt.equals(that.lastNetworkDisconnectedAt) : that.lastNetworkDisconnectedAt != null);

        }

        @Override
        public int hashCode() {
            // Folds the same five fields that equals compares with a multiplier of 31, using 0 for
            // null; all-null fields give 0, and equal objects always get equal hash codes.
            int result = networkType != null ? networkType.hashCode() : 0;
            result = 31 * result + (networkState != null ? networkState.hashCode() : 0);
            result = 31 * result + (networkOperator != null ? networkOperator.hashCode() : 0);
            result = 31 * result + (lastNetworkConnectedAt != null ? lastNetworkConnectedAt.hashCode() : 0);
            result = 31 * result + (lastNetworkDisconnectedAt != null ? lastNetworkDisconnectedAt.hashCode() : 0);
            return result;
        }
    }

    /**
     * Location part; the two primitive booleans default to false when unset, while isMockEnabled
     * is a boxed Boolean and can stay null when unknown.
     */
    public static class LocationHealth {
        @SerializedName("is_location_enabled")
        public boolean isLocationEnabled;

        @SerializedName("has_location_permission")
        public boolean hasLocationPermission;

        @SerializedName("location_accuracy")
        public String locationAccuracy;


        /**
         * The JSON key is is_mock_location_enabled, although the field is named isMockEnabled.
         */
        @SerializedName("is_mock_location_enabled")
        public Boolean isMockEnabled;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LocationHealth that = (LocationHealth) o;

            // Primitives are compared directly with !=; only the reference fields need the
            // null-safe check.
            if (isLocationEnabled != that.isLocationEnabled) return false;
            if (hasLocationPermission != that.hasLocationPermission) return false;
            if (locationAccuracy != null ? !locationAccuracy.equals(that.locationAccuracy) : that.locationAccuracy != null)
                return false;
            return !(isMockEnabled != null ? !isMockEnabled.equals(that.isMockEnabled) : that.isMockEnabled != null);

        }

        @Override
        public int hashCode() {
            // Booleans hash as 1 or 0, and the field order differs from equals, which is harmless
            // because both use the same fields. Example: enabled true, accuracy null, permission
            // false, mock null gives 1, then 31, then 961, then 29791.
            int result = (isLocationEnabled ? 1 : 0);
            result = 31 * result + (locationAccuracy != null ? locationAccuracy.hashCode() : 0);
            result = 31 * result + (hasLocationPermission ? 1 : 0);
            result = 31 * result + (isMockEnabled != null ? isMockEnabled.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "LocationHealth{" +
                    "isLocationEnabled=" + isLocationEnabled +
                    ", hasLocationPermission=" + hasLocationPermission +
                    ", locationAccuracy=" + locationAccuracy +
                    ", isMockEnabled=" + isMockEnabled +
                    '}';
        }
    }

    /**
     * Power part; batteryPercentage is a boxed Integer and isPowerSaverMode a boxed Boolean, so
     * either can be null when not read, and the percentage has no range check here.
     */
    public static class PowerHealth {
        @SerializedName("power_source")
        public String powerSource;

        @SerializedName("battery_percentage")
        public Integer batteryPercentage;

        /**
         * The field chargingStatus maps to the JSON key charging_state.
         */
        @SerializedName("charging_state")
        public String chargingStatus;

        @SerializedName("is_power_saver")
        public Boolean isPowerSaverMode;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PowerHealth that = (PowerHealth) o;

            // Compares the fields in a different order than they are declared, but covers all
            // four.
            if (batteryPercentage != null ? !batteryPercentage.equals(that.batteryPercentage) : that.batteryPercentage != null)
                return false;
            if (chargingStatus != null ? !chargingStatus.equals(that.chargingStatus) : that.chargingStatus != null)
                return false;
            if (powerSource != null ? !powerSource.equals(that.powerSource) : that.powerSource != null)
                return false;
            return !(isPowerSaverMode != null ? !isPowerSaverMode.equals(that.isPowerSaverMode) : that.isPowerSaverMode != null);

        }

        @Override
        public int hashCode() {
            // Same order as equals; a PowerHealth with all fields null hashes to 0.
            int result = batteryPercentage != null ? batteryPercentage.hashCode() : 0;
            result = 31 * result + (chargingStatus != null ? chargingStatus.hashCode() : 0);
            result = 31 * result + (powerSource != null ? powerSource.hashCode() : 0);
            result = 31 * result + (isPowerSaverMode != null ? isPowerSaverMode.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "PowerHealth{" +
                    "powerSource=" + powerSource +
                    ", batteryPercentage=" + batteryPercentage +
                    ", chargingStatus=" + chargingStatus +
                    ", isPowerSaverMode=" + isPowerSaverMode +
                    '}';
        }
    }

    /**
     * Describes the device and host app; hasPlayServices is primitive and defaults to false, and
     * every other field is a String that may be null.
     */
    public static class DeviceInfoHealth {
        @SerializedName("device_id")
        public String deviceID;
        @SerializedName("os_name")
        public String osName;
        @SerializedName("os_version")
        public String osVersion;
        @SerializedName("sdk_version")
        public String sdkVersion;
        @SerializedName("app_package_name")
        public String appPackageName;
        @SerializedName("app_version")
        public String appVersion;
        /**
         * model and manufacturer are serialized under device_-prefixed keys.
         */
        @SerializedName("device_model")
        public String model;
        @SerializedName("device_manufacturer")
        public String manufacturer;
        @SerializedName("time_zone")
        public String timeZone;
        @SerializedName("has_play_services")
        public boolean hasPlayServices;
        @SerializedName("play_services_version")
        public String playServicesVersion;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DeviceInfoHealth that = (DeviceInfoHealth) o;

            // The primitive flag is checked first, then each of the ten String fields with the
            // null-safe pattern.
            if (hasPlayServices != that.hasPlayServices) return false;
            if (deviceID != null ? !deviceID.equals(that.deviceID) : that.deviceID != null)
                return false;
            if (osName != null ? !osName.equals(that.osName) : that.osName != null) return false;
            if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null)
                return false;
            if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null)
                return false;
            if (appVersion != null ? !appVersion.equals(that.appVersion) : that.appVersion != null)
                return false;
            if (appPackageName != null ? !appPackageName.equals(that.appPackageName) : that.appPackageName != null)
                return false;
            if (model != null ? !model.equals(that.model) : that.model != null) return false;
            if (manufacturer != null ? !manufacturer.equals(that.manufacturer) : that.manufacturer != null)
                return false;
            if (timeZone != null ? !timeZone.equals(that.timeZone) : that.timeZone != null)
                return false;
            return !(playServicesVersion != null ? !playServicesVersion.equals(that.playServicesVersion) : that.playServicesVersion != null);

        }

        @Override
        public int hashCode() {
            // Folds all eleven fields that equals compares, so a change in any one of them, such
            // as timeZone, usually changes the hash.
            int result = deviceID != null ? deviceID.hashCode() : 0;
            result = 31 * result + (osName != null ? osName.hashCode() : 0);
            result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
            result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
            result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
            result = 31 * result + (appPackageName != null ? appPackageName.hashCode() : 0);
            result = 31 * result + (model != null ? model.hashCode() : 0);
            result = 31 * result + (manufacturer != null ? manufacturer.hashCode() : 0);
            result = 31 * result + (timeZone != null ? timeZone.hashCode() : 0);
            result = 31 * result + (hasPlayServices ? 1 : 0);
            result = 31 * result + (playServicesVersion != null ? playServicesVersion.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "DeviceInfoHealth{" +
                    "deviceID=" + deviceID +
                    ", model=" + model +
                    ", manufacturer=" + manufacturer +
                    ", osName=" + osName +
                    ", osVersion=" + osVersion +
                    ", timeZone=" + timeZone +
                    ", sdkVersion=" + sdkVersion +
                    ", appPackageName=" + appPackageName +
                    ", appVersion=" + appVersion +
                    ", hasPlayServices=" + hasPlayServices +
                    ", playServicesVersion=" + playServicesVersion +
                    '}';
        }
    }

    /**
     * Delegates to each part's equals; a null part equals only a null part, so a snapshot with
     * only powerHealth set differs from one that also has radioHealth.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceHealth that = (DeviceHealth) o;

        if (powerHealth != null ? !powerHealth.equals(that.powerHealth) : that.powerHealth != null)
            return false;
        if (radioHealth != null ? !radioHealth.equals(that.radioHealth) : that.radioHealth != null)
            return false;
        if (locationHealth != null ? !locationHealth.equals(that.locationHealth) : that.locationHealth != null)
            return false;
        return !(deviceInfoHealth != null ? !deviceInfoHealth.equals(that.deviceInfoHealth) : that.deviceInfoHealth != null);

    }

    @Override
    public int hashCode() {
        // Combines the parts' hash codes in declaration order, with 0 for an absent part.
        int result = powerHealth != null ? powerHealth.hashCode() : 0;
        result = 31 * result + (radioHealth != null ? radioHealth.hashCode() : 0);
        result = 31 * result + (locationHealth != null ? locationHealth.hashCode() : 0);
        result = 31 * result + (deviceInfoHealth != null ? deviceInfoHealth.hashCode() : 0);
        return result;
    }

    /**
     * Nested parts print through their own toString, or as null when absent.
     */
    @Override
    public String toString() {
        return "DeviceHealth{" +
                "powerHealth=" + powerHealth +
                ", radioHealth=" + radioHealth +
                ", locationHealth=" + locationHealth +
                ", deviceInfoHealth=" + deviceInfoHealth +
                '}';
    }
}
