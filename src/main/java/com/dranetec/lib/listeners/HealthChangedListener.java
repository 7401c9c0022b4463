/*
 * Callback receiving the new DeviceHealth whenever the device's health changes.
 */
package com.dranetec.lib.listeners;

import com.dranetec.lib.health.DeviceHealth;

public interface HealthChangedListener {
    void onHealthChanged(DeviceHealth deviceHealth);
}
