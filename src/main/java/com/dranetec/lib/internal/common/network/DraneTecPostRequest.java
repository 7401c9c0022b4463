/*
 * Turns a POST body given as text, a JSONObject or a JSONArray into one JSON text. The object
 * forms convert with toString and hand off to the text constructor, so every instance ends up with
 * a String body that NetworkManager encodes and sends.
 */
package com.dranetec.lib.internal.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST request with a JSON body, given as text, a JSONObject or a JSONArray.
 *
 * @param <T> Type of Object in which response is to be parsed
 */
public class DraneTecPostRequest<T> extends DraneTecNetworkRequest<T> {

    /**
     * The body as JSON text; null sends no body.
     */
    private final String requestBody;

    public DraneTecPostRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull HTNetworkClient networkClient,
                               String requestBody, @NonNull Class<T> responseType,
                               HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener) {
        // The method is fixed to POST here, whichever constructor is used.
        super(TAG, context, Request.Method.POST, url, networkClient, responseType, mListener, mErrorListener);
        this.requestBody = requestBody;
    }

    public DraneTecPostRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull HTNetworkClient networkClient,
                               JSONObject requestBody, @NonNull Class<T> responseType,
                               HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener) {
        // Example: an object holding a = 1 becomes the body {"a":1}; a null object stays null, so
        // no body is sent rather than the text null.
        this(TAG, context, url, networkClient, requestBody != null ? requestBody.toString() : null, responseType,
                mListener, mErrorListener);
    }

    public DraneTecPostRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull HTNetworkClient networkClient,
                               JSONArray requestBody, @NonNull Class<T> responseType,
                               HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener) {
        // Same as the object form: a JSONArray of 1 and 2 gives [1,2], and null gives no body.
        this(TAG, context, url, networkClient, requestBody != null ? requestBody.toString() : null, responseType,
                mListener, mErrorListener);
    }

    public String getRequestBody() {
        return requestBody;
    }
}
