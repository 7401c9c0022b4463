package com.dranetec.lib;

/**
 * What DraneTecMapFragment tells its host; by default nothing is done.
 */
public class MapFragmentCallback {

    /**
     * After the call button on a user's card was tapped and the dialer asked for.
     */
    public void onCallButtonClicked(DraneTecMapFragment draneTecMapFragment, String actionID) {
    }
}
