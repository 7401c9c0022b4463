package com.dranetec.lib.internal.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;

/**
 * PATCH request with a JSON body given as text.
 *
 * @param <T> Type of Object in which response is to be parsed
 */
public class DraneTecPatchRequest<T> extends DraneTecNetworkRequest<T> {

    /**
     * The body as JSON text; null sends no body.
     */
    private final String requestBody;

    public DraneTecPatchRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull HTNetworkClient networkClient,
                                String requestBody, @NonNull Class<T> responseType,
                                HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener) {
        super(TAG, context, Request.Method.PATCH, url, networkClient, responseType, mListener, mErrorListener);
        this.requestBody = requestBody;
    }

    public String getRequestBody() {
        return requestBody;
    }
}
