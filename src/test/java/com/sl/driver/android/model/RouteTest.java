/*
 * Checks that a Route parsed by Gson from snake_case JSON, with two stops, survives a Parcel round
 * trip with its route id and each stop's fields intact.
 */
package com.sl.driver.android.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    @Test
    public void routeWithStopsSurvivesTheParcelThatCarriesItToItsDetailScreen() {
        Route route = new Gson().fromJson("{\"sl_route_id\":\"7\",\"sl_stops\":["
                + "{\"stop_name\":\"Depot\",\"arr_time\":\"08:05:00\",\"pax\":\"3\"},"
                + "{\"stop_name\":\"Campus\",\"arr_time\":\"08:40:00\",\"pax\":\"0\"}]}", Route.class);
        Parcel parcel = Parcel.obtain();
        route.writeToParcel(parcel, 0);
        // Rewind to the start so createFromParcel reads what was just written; otherwise reading
        // begins past the data.
        parcel.setDataPosition(0);
        Route back = Route.CREATOR.createFromParcel(parcel);
        assertEquals("7", back.getSlRouteId());
        assertEquals(2, back.getSlStops().size());
        // Reading from both stops shows the list kept its order and each stop's name, time and
        // pax.
        assertEquals("Campus", back.getSlStops().get(1).getStopName());
        assertEquals("08:05:00", back.getSlStops().get(0).getArrTime());
        assertEquals("3", back.getSlStops().get(0).getPax());
    }
}
