package com.dranetec.lib.internal.common.network;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.Charset;

/**
 * Reads codes and messages out of Volley errors. A server answer gives its HTTP status and body;
 * no answer gives the SDK's network codes (107 no connection, 108 timed out, 151 otherwise).
 */
public class NetworkErrorUtil {

    public static int getErrorCode(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            return error.networkResponse.statusCode;
        } else if (error instanceof NoConnectionError) {
            return 107;
        } else if (error instanceof TimeoutError) {
            return 108;
        }
        return 151;
    }

    public static String getMessage(VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null
                && error.networkResponse.data.length > 0) {
            return new String(error.networkResponse.data, Charset.forName("UTF-8"));
        } else if (error instanceof NoConnectionError) {
            return "Network Connection disabled. Please check your network connectivity and try again.";
        } else if (error instanceof TimeoutError) {
            return "Network Connection unstable or unavailable. Please check your network connectivity and try again.";
        } else if (error != null && error.getMessage() != null) {
            return error.getMessage();
        }
        return "Something went wrong. Try again later";
    }

    /**
     * 403: the server no longer takes events for this tracking session.
     */
    public static boolean isInvalidTrackingSessionError(VolleyError error) {
        return error != null && error.networkResponse != null && error.networkResponse.statusCode == 403;
    }

    /**
     * 400: the server rejected some of the posted items; its body tells which.
     */
    public static boolean isInvalidRequest(VolleyError error) {
        return error != null && error.networkResponse != null && error.networkResponse.statusCode == 400;
    }
}
