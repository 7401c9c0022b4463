package com.dranetec.lib;

/**
 * The host's say over what DraneTecMapFragment shows. By default everything is shown, in the
 * standard (not live location sharing) view, with the API's status texts.
 */
public class DraneTecMapAdapter {

    public boolean enableLiveLocationSharingView() {
        return false;
    }

    public boolean showActionSummaryForActionID(DraneTecMapFragment draneTecMapFragment, String actionID) {
        return true;
    }

    public boolean showUserInfoForActionID(DraneTecMapFragment draneTecMapFragment, String actionID) {
        return true;
    }

    public boolean showActionDetailForActionID(DraneTecMapFragment draneTecMapFragment, String actionID) {
        return true;
    }

    public boolean showCallButtonForActionID(DraneTecMapFragment draneTecMapFragment, String actionID) {
        return true;
    }

    /**
     * A non-empty answer replaces the status text shown for the action; null keeps defaultStatus.
     */
    public String getActionStatusForActionID(DraneTecMapFragment draneTecMapFragment, String actionID, String defaultStatus) {
        return null;
    }
}
