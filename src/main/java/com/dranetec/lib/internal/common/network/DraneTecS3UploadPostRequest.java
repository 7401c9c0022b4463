/*
 * Carries the data for an S3 file upload. The constructor passes method code 9 and the callbacks
 * to DraneTecNetworkRequest, and stores the body, file name, oauth and host values and extra
 * headers, each returned as stored by its getter.
 */
package com.dranetec.lib.internal.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Map;

public class DraneTecS3UploadPostRequest<T> extends DraneTecNetworkRequest<T> {

    /**
     * The constructor takes a String but it is exposed as Object, so readers must cast it back to
     * String.
     */
    private final Object requestBody;
    private final String filename;
    private final String oauth;
    private final String host;
    /**
     * Stored as passed, with no null check or copy, so getAdditionalHeaders may return null and
     * reflects later changes to the caller's map.
     */
    private final Map<String, String> additionalHeaders;

    public DraneTecS3UploadPostRequest(@NonNull String TAG, Context context, @NonNull String url, Map<String, String> additionalHeaders, @NonNull DraneTecNetworkRequest.HTNetworkClient networkClient, String requestBody, String filename, String oauth, String host,
                                         @NonNull Class<T> responseType, HTNetworkResponse.Listener<T> mListener, HTNetworkResponse.ErrorListener mErrorListener) {

        // 9: S3 file upload method
        super(TAG, context, 9, url, networkClient, responseType,
                mListener, mErrorListener);

        this.requestBody = requestBody;
        this.filename = filename;
        this.oauth = oauth;
        this.host = host;
        this.additionalHeaders = additionalHeaders;
    }

    public Object getRequestBody() {
        return requestBody;
    }

    public String getFilename() {
        return filename;
    }

    public String getOauth() {
        return oauth;
    }

    public String getHost() {
        return host;
    }

    public Map<String, String> getAdditionalHeaders() {
        return additionalHeaders;
    }
}
