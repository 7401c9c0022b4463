package com.dranetec.lib.models;

/**
 * The result of a successful call; the object it carries (which may be null) depends on the call.
 */
public class SuccessResponse {

    private Object responseObject;

    public SuccessResponse(Object responseObject) {
        this.responseObject = responseObject;
    }

    public Object getResponseObject() {
        return responseObject;
    }
}
