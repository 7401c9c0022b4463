package com.dranetec.lib;

import com.dranetec.hyperlog.HyperLog;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertTrue;

/** The SDK's log lines reach logs/ through the post-log job. */
public class DeviceLogsTest extends SdkTestBase {

    @Test
    public void postLogJobPushesTheKeptLines() {
        initializeWithUser("+919800000010");
        startTrackingWithService();
        assertTrue(HyperLog.hasPendingDeviceLogs());

        // With no earlier push, the first runs two minutes after the session starts.
        idleFor(Duration.ofMinutes(2));
        waitUntil(() -> api.logCount() > 0);
    }
}
