/*
 * Callback receiving each SensorLog whose sensor data was updated.
 */
package com.dranetec.lib.listeners;

import com.dranetec.lib.internal.transmitter.models.SensorLog;

public interface SensorUpdateListener {
    void onSensorDataUpdated(SensorLog sensorLog);
}
