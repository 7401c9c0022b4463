package com.dranetec.lib.internal.transmitter.controls;

/**
 * What SDKControlsManager.setSDKControls asks its caller to do with new controls.
 */
public interface UpdateControlsCallback {

    /**
     * @param shouldUpdateScheduling the batch duration or TTL changed: re-arm the post job
     * @param shouldUpdateCollection the location interval or displacement changed: restart collection
     */
    void onUpdateControlsCommand(boolean shouldUpdateScheduling, boolean shouldUpdateCollection);

    void onFlushDataCommand();

    void onGoOfflineCommand();
}
