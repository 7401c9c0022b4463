package com.dranetec.lib.internal.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;

/**
 * This class acts as a wrapper for requests for GET method
 *
 * @param <T> Type of Object in which response is to be parsed
 */
public class DraneTecGetRequest<T> extends DraneTecNetworkRequest<T> {

    /**
     * This is null when the request is built with the constructor that omits it.
     */
    private final String lastWillUserID;

    /**
     * DraneTecGetRequest constructor used for wrapping Volley request of GET method along with related parameters
     * in DraneTecNetworkRequest object
     *
     * @param TAG
     * @param context
     * @param url
     * @param networkClient
     * @param responseType
     * @param mListener
     * @param mErrorListener
     */
    public DraneTecGetRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull DraneTecNetworkRequest.HTNetworkClient
            networkClient, @NonNull Class<T> responseType, HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener) {
        // Delegates with a null lastWillUserID.
        this(TAG, context, url, networkClient, responseType, mListener, mErrorListener, null);
    }

    public DraneTecGetRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull DraneTecNetworkRequest.HTNetworkClient
            networkClient, @NonNull Class<T> responseType, HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener, String lastWillUserID) {

        // The method is always GET. Only the URL, client and listeners vary.
        super(TAG, context, Request.Method.GET, url, networkClient, responseType,
                mListener, mErrorListener);
        this.lastWillUserID = lastWillUserID;
    }

    public String getLastWillUserID() {
        return lastWillUserID;
    }
}
