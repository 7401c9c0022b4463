/*
 * Callback receiving each broadcast Intent, one call per broadcast.
 */
package com.dranetec.lib.listeners;

import android.content.Intent;

public interface BroadcastIntentListener {
    void onBroadcastReceived(Intent intent);
}
