package com.dranetec.lib;

import com.dranetec.lib.internal.transmitter.controls.SDKControls;
import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.ActionParamsBuilder;
import com.dranetec.lib.models.GeoJSONLocation;
import com.dranetec.lib.models.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An action created and assigned, its expected-place geofence, and its completion. */
public class ActionsTest extends SdkTestBase {

    @Test
    public void actionCreatedAssignedAndCompletedIsCompletedOnTheApi() {
        initializeWithUser("+919800000005");
        Place stop = new Place();
        stop.setName("Stop 1");
        stop.setLocation(new GeoJSONLocation(28.6200, 77.2150));
        Answer created = new Answer();
        DraneTec.createAndAssignAction(new ActionParamsBuilder().setExpectedPlace(stop).setType("pickup")
                .setLookupId("trip-5").build(), created);
        feedLocation(28.6139, 77.2090); // the current location the action is created with
        // Waits for the create-and-assign callback, since the action can only be created once a
        // location has been fed.
        await(created);
        Action action = (Action) created.success.getResponseObject();
        assertEquals("assigned", api.action(action.getId()).get("status").getAsString());
        assertTrue(DraneTec.isTracking());

        // Both the assigned broadcast and the controls fetch must finish before the clear below,
        // or a late answer could overwrite the cleared controls.
        awaitAssignedControls();

        // A fix at the expected place switches to the active mode for 300 s.
        DraneTecImpl.getInstance().sdkControlsManager.clearControls();
        // This fix is about 15 m from the stop (0.0001° of latitude and longitude at this
        // latitude).
        feedLocation(28.6201, 77.2151);
        SDKControls controls = DraneTecImpl.getInstance().sdkControlsManager.getSDKControls(false);
        assertTrue(controls.isFromServer());
        assertEquals(Integer.valueOf(300), controls.getTtl());

        Answer updated = new Answer();
        DraneTec.updateAction(action.getId(), new ActionParamsBuilder().setType("drop").build(), updated);
        await(updated);
        assertEquals("drop", api.action(action.getId()).get("type").getAsString());

        Answer completed = new Answer();
        DraneTec.completeActionInSync(action.getId(), null, null, completed);
        await(completed);
        assertEquals("completed", api.action(action.getId()).get("status").getAsString());
    }

    @Test
    public void placeLocationsHashByTheirCoordinates() {
        Set<GeoJSONLocation> locations = new HashSet<>();
        // A location built from a null LatLng sits in the set, so hashing must tolerate missing
        // coordinates.
        locations.add(new GeoJSONLocation((LatLng) null));
        locations.add(new GeoJSONLocation(28.6200, 77.2150));
        // GeoJSON lists longitude first, so [77.2150, 28.6200] is the same point as (28.6200,
        // 77.2150).
        assertTrue(locations.contains(new Gson().fromJson("{\"coordinates\": [77.2150, 28.6200]}", GeoJSONLocation.class)));
    }
}
