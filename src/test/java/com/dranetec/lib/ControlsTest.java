package com.dranetec.lib;

import android.content.Intent;

import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.models.ActionParamsBuilder;
import com.dranetec.lib.models.GeoJSONLocation;
import com.dranetec.lib.models.Place;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server's SDK controls apply until their TTL alarm brings back the active mode; its commands. */
public class ControlsTest extends SdkTestBase {

    @Test
    public void serverControlsLastUntilTheirTtlAlarm() {
        initializeWithUser("+919800000006");
        Place stop = new Place();
        stop.setLocation(new GeoJSONLocation(28.7000, 77.3000));
        Answer created = new Answer();
        DraneTec.createAndAssignAction(new ActionParamsBuilder().setExpectedPlace(stop).setLookupId("trip-6").build(), created);
        feedLocation(28.6139, 77.2090);
        await(created);

        // Fetched again once the assigned action's active mode is in: the stand-in's controls for
        // a user with an action are 30 s batches for 600 s.
        awaitAssignedControls();
        DraneTecImpl.getInstance().coreManager.updateSDKControls(app, DraneTec.getUserId());
        waitUntil(() -> logged("Updated SDK controls") == 2);
        assertEquals(30, controls().getBatchDuration());
        assertTrue(controls().isFromServer());
        assertEquals(Integer.valueOf(600), controls().getTtl());

        new DraneTecAlarmReceiver().onReceive(app, new Intent("com.dranetec:SDKControlsTTLAlarm"));
        idle();
        assertEquals(SDKControls.ACTIVE_DEFAULT_BATCH_DURATION, controls().getBatchDuration());
        assertFalse(controls().isFromServer());

        // The server's commands: flush posts the stored events at once, go-offline stops tracking.
        runStartedService(DraneTecService.class);
        feedLocation(28.6140, 77.2091);
        assertTrue(storedEventTypes().contains("location.changed"));
        api.sendRunCommand(DraneTec.getUserId(), "FLUSH_DATA");
        DraneTecImpl.getInstance().coreManager.updateSDKControls(app, DraneTec.getUserId());
        awaitEventsPosted();
        api.sendRunCommand(DraneTec.getUserId(), "GO_OFFLINE");
        DraneTecImpl.getInstance().coreManager.updateSDKControls(app, DraneTec.getUserId());
        waitUntil(() -> !DraneTec.isTracking());
    }

    private SDKControls controls() {
        return DraneTecImpl.getInstance().sdkControlsManager.getSDKControls(false);
    }
}
