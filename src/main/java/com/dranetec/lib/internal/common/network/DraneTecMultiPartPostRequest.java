/*
 * Carries the data for a multipart file upload. Each constructor passes method code 8 and the
 * callbacks to DraneTecNetworkRequest, and keeps the body bytes, file name and retain flag, which
 * are read back through the getters. The fields are final, so they never change after
 * construction.
 */
package com.dranetec.lib.internal.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

public class DraneTecMultiPartPostRequest<T> extends DraneTecNetworkRequest<T> {

    /**
     * Typed as Object though both constructors take byte[], so callers of getRequestBody must cast
     * it back. The array is kept as passed, not copied, so later changes to it show through.
     */
    private final Object requestBody;
    private final boolean isRetained;
    private final String filename;

    public DraneTecMultiPartPostRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull DraneTecNetworkRequest.HTNetworkClient networkClient, byte[] requestBody, String filename,
                                          @NonNull Class<T> responseType, HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener, boolean isRetained) {

        // 8: multipart file upload method
        super(TAG, context, 8, url, networkClient, responseType,
                mListener, mErrorListener);

        this.requestBody = requestBody;
        this.isRetained = isRetained;
        this.filename = filename;
    }

    /**
     * Same as the other constructor, with isRetained fixed to false.
     */
    public DraneTecMultiPartPostRequest(@NonNull String TAG, Context context, @NonNull String url, @NonNull DraneTecNetworkRequest.HTNetworkClient networkClient, byte[] requestBody, String filename,
                                          @NonNull Class<T> responseType, HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener) {

        // 8: multipart file upload method
        super(TAG, context, 8, url, networkClient, responseType,
                mListener, mErrorListener);

        this.requestBody = requestBody;
        this.isRetained = false;
        this.filename = filename;
    }

    public Object getRequestBody() {
        return requestBody;
    }

    public boolean isRetained() {
        return isRetained;
    }

    public String getFilename() {
        return filename;
    }


}
