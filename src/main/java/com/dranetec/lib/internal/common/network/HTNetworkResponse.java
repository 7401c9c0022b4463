package com.dranetec.lib.internal.common.network;

import com.android.volley.Cache;
import com.android.volley.VolleyError;

/**
 * Holds either a parsed result with cache metadata or an error, built only through success or
 * error.
 */
public class HTNetworkResponse<T> {
    /**
     * Callback interface for delivering parsed responses.
     */
    public interface Listener<T> {
        /**
         * Called when a response is received.
         */
        void onResponse(T response);
    }

    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Called when a request has failed with the given error.
         */
        void onErrorResponse(VolleyError error);
    }

    /**
     * Returns a successful response containing the parsed result.
     */
    public static <T> HTNetworkResponse<T> success(T result, Cache.Entry cacheEntry) {
        return new HTNetworkResponse<T>(result, cacheEntry);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> HTNetworkResponse<T> error(VolleyError error) {
        return new HTNetworkResponse<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** Cache metadata for this response, or null in the case of error. */
    public final Cache.Entry cacheEntry;

    /** Error information, or null in the case of success. */
    public final VolleyError error;

    /** Whether this response is an intermediate one. */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Only error is checked, so a success may carry a null result, and error(null) also counts
        // as success.
        return error == null;
    }


    /**
     * Private constructors ensure result and error are never both set.
     */
    private HTNetworkResponse(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    /**
     * A failed response never carries a result or cache entry.
     */
    private HTNetworkResponse(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
