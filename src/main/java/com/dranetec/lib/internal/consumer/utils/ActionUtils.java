package com.dranetec.lib.internal.consumer.utils;

import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.Place;

/**
 * Reads the places and the distance of an action for the consumer views.
 */
public class ActionUtils {
    private static final double METRES_PER_KM = 1000;
    private static final double METRES_PER_MILE = 1609.344;

    public static String getStartedPlaceName(Action action) {
        return getName(action.getStartedPlace());
    }

    public static String getStartedPlaceAddress(Action action) {
        return getAddress(action.getStartedPlace());
    }

    public static String getCompletedPlaceName(Action action) {
        return getName(action.getCompletedPlace());
    }

    public static String getCompletedPlaceAddress(Action action) {
        return getAddress(action.getCompletedPlace());
    }

    /**
     * The distance travelled in the action's unit, miles for "mi" and kilometres otherwise; null
     * when the action has no distance.
     */
    public static Double getActionDistance(Action action) {
        if (action == null || action.getDistance() == null) {
            return null;
        }
        boolean miles = "mi".equalsIgnoreCase(action.getDistanceUnit());
        return action.getDistance() / (miles ? METRES_PER_MILE : METRES_PER_KM);
    }

    private static String getName(Place place) {
        return place != null ? place.getName() : null;
    }

    /**
     * The address, or the place's display string when it has none.
     */
    private static String getAddress(Place place) {
        if (place == null) {
            return null;
        }
        return place.getAddress() != null ? place.getAddress() : place.getDisplayString();
    }
}
