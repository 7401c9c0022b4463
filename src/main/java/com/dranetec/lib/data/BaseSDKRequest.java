package com.dranetec.lib.data;

/**
 * One posting of a batch. Its completion state is null while the post is in flight, then true
 * (posted) or false (failed).
 */
abstract class BaseSDKRequest {

    private Boolean completed = null;

    Boolean isCompleted() {
        return completed;
    }

    void setCompleted(Boolean completed) {
        this.completed = completed;
    }
}
