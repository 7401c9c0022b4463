package com.dranetec.lib.internal.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * One request to the DraneTec API, before NetworkManager turns it into a Volley request. The
 * method is a Volley Request.Method value, or 8 (multipart upload) or 9 (S3 upload).
 *
 * @param <T> Type of Object in which response is to be parsed
 */
public class DraneTecNetworkRequest<T> {

    public enum HTNetworkClient {
        HT_NETWORK_CLIENT_HTTP
    }

    private static final String API_BASE_URL = "https://api.dranetec.com/api/v1/";

    private final String TAG;
    private final int method;
    private final String url;
    private final Class<T> responseType;
    private final HTNetworkResponse.Listener<T> listener;
    private final HTNetworkResponse.ErrorListener errorListener;

    public DraneTecNetworkRequest(@NonNull String TAG, Context context, int method, @NonNull String url,
                                  @NonNull HTNetworkClient networkClient, @NonNull Class<T> responseType,
                                  HTNetworkResponse.Listener<T> listener, HTNetworkResponse.ErrorListener errorListener) {
        this.TAG = TAG;
        this.method = method;
        // The API address setting: every request passes here, so the system property
        // "dranetec.api.url" points them all at another API host (the given one is the default).
        this.url = url.startsWith(API_BASE_URL)
                ? System.getProperty("dranetec.api.url", API_BASE_URL) + url.substring(API_BASE_URL.length()) : url;
        this.responseType = responseType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public String getTag() {
        return TAG;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public HTNetworkResponse.Listener<T> getListener() {
        return listener;
    }

    public HTNetworkResponse.ErrorListener getErrorListener() {
        return errorListener;
    }
}
