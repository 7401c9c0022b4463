package com.dranetec.lib.internal.transmitter.controls;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * How often the SDK collects and posts data: the answer of users/{id}/controls/, or one of the
 * SDKControlsManager's local modes. Durations are in seconds, max_duration in minutes, the
 * displacement in metres. It rides in DraneTecService's start intent.
 */
public class SDKControls implements Serializable {

    /**
     * The batch duration of the active mode, in seconds.
     */
    public static final int ACTIVE_DEFAULT_BATCH_DURATION = 120;

    @SerializedName("run_command")
    private String runCommand;

    @SerializedName("ttl")
    private Integer ttl;

    @SerializedName("batch_duration")
    private int batchDuration = ACTIVE_DEFAULT_BATCH_DURATION;

    @SerializedName("minimum_duration")
    private Integer minimumDuration = 5;

    @SerializedName("minimum_displacement")
    private Integer minimumDisplacement = 10;

    @SerializedName("number_of_updates")
    private int numberOfUpdates = 3;

    @SerializedName("max_duration")
    private int maxDuration = 60;

    @SerializedName("started_at")
    private String startedAt;

    /**
     * Set for controls that the server sent or that an action asked for; local to the SDK.
     */
    private boolean isFromServer;

    public SDKControls() {
    }

    SDKControls(int batchDuration, int minimumDuration, int minimumDisplacement) {
        this.batchDuration = batchDuration;
        this.minimumDuration = minimumDuration;
        this.minimumDisplacement = minimumDisplacement;
    }

    public boolean isGoOnlineCommand() {
        return "GO_ONLINE".equals(runCommand);
    }

    public boolean isGoOfflineCommand() {
        return "GO_OFFLINE".equals(runCommand);
    }

    public boolean isFlushDataCommand() {
        return "FLUSH_DATA".equals(runCommand);
    }

    public boolean isGoPassiveCommand() {
        return "GO_PASSIVE".equals(runCommand);
    }

    public Integer getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public int getBatchDuration() {
        return batchDuration;
    }

    public void setBatchDuration(int batchDuration) {
        this.batchDuration = batchDuration;
    }

    public Integer getMinimumDuration() {
        return minimumDuration;
    }

    public Integer getMinimumDisplacement() {
        return minimumDisplacement;
    }

    public int getNumberOfUpdates() {
        return numberOfUpdates;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public String getStartedAt() {
        return startedAt;
    }

    void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public boolean isFromServer() {
        return isFromServer;
    }

    public void setFromServer(boolean fromServer) {
        isFromServer = fromServer;
    }

    @Override
    public String toString() {
        return "SDKControls{runCommand=" + runCommand + ", ttl=" + ttl + ", batchDuration=" + batchDuration
                + ", minimumDuration=" + minimumDuration + ", minimumDisplacement=" + minimumDisplacement
                + ", numberOfUpdates=" + numberOfUpdates + ", maxDuration=" + maxDuration
                + ", startedAt=" + startedAt + ", isFromServer=" + isFromServer + "}";
    }
}
