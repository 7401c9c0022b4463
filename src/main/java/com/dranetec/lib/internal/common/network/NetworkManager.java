/*
 * Callers hand a request to execute, which picks the Volley request type from the request's
 * runtime class. Both upload kinds go to HTTPS3UploadPostRequest, and everything else goes to
 * JsonBodyRequest. The request's own listeners are wrapped so a missing one is simply skipped. The
 * TAG set on each Volley request is what cancel matches, and responses are never cached on any
 * path.
 */
package com.dranetec.lib.internal.common.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonSyntaxException;
import com.dranetec.lib.DraneTec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs DraneTecNetworkRequests on one Volley queue. Each becomes a Volley request tagged with the
 * request's TAG, whose response is parsed into the request's response type (JSONObject and
 * JSONArray as such, anything else with HTGson) and handed to its listeners on the main thread.
 * Requests carry "Authorization: token <publishable key>" and a JSON content type.
 */
public class NetworkManager {

    /**
     * Built from the application context, so the queue never holds the activity or service that
     * created this manager.
     */
    private final RequestQueue requestQueue;

    public NetworkManager(Context context) {
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * The context feeds the Authorization header and the upload requests; headers are built anew
     * for each call.
     */
    public void execute(Context context, DraneTecNetworkRequest<?> request) {
        requestQueue.add(getVolleyRequest(context, request));
    }

    /**
     * Cancels every queued or running request with this tag; their listeners are not called.
     */
    public void cancel(String tag) {
        requestQueue.cancelAll(tag);
    }

    private <T> Request<T> getVolleyRequest(Context context, final DraneTecNetworkRequest<T> request) {
        // These headers reach the multipart and JSON requests; the S3 branch sends the caller's
        // additional headers instead of these.
        Map<String, String> headers = getHeaders(context);

        Response.Listener<T> listener = new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // A request built without a listener still runs; its result is just dropped here.
                if (request.getListener() != null)
                    request.getListener().onResponse(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (request.getErrorListener() != null)
                    request.getErrorListener().onErrorResponse(error);
            }
        };

        Request<T> volleyRequest;
        // Upload kinds are checked first; any other request, whatever its method, takes the JSON
        // path at the end.
        if (request instanceof DraneTecMultiPartPostRequest) {
            // 8: multipart file upload
            DraneTecMultiPartPostRequest<T> uploadRequest = (DraneTecMultiPartPostRequest<T>) request;
            // The body must already be a byte array; this path sends the shared headers and passes
            // null where the S3 path passes its oauth and host values.
            volleyRequest = new HTTPS3UploadPostRequest<>(uploadRequest.getUrl(), headers,
                    (byte[]) uploadRequest.getRequestBody(), uploadRequest.getFilename(), null, null,
                    context, uploadRequest.getResponseType(), listener, errorListener);

        } else if (request instanceof DraneTecS3UploadPostRequest) {
            // 9: S3 file upload, with the caller's own headers
            DraneTecS3UploadPostRequest<T> uploadRequest = (DraneTecS3UploadPostRequest<T>) request;
            // The S3 body is text, encoded as UTF-8 bytes; a null body stays null.
            String body = (String) uploadRequest.getRequestBody();
            volleyRequest = new HTTPS3UploadPostRequest<>(uploadRequest.getUrl(), uploadRequest.getAdditionalHeaders(),
                    body != null ? body.getBytes(Charset.forName("UTF-8")) : null, uploadRequest.getFilename(),
                    uploadRequest.getOauth(), uploadRequest.getHost(),
                    context, uploadRequest.getResponseType(), listener, errorListener);

        } else {
            // Only the POST and PATCH request classes give a body here; any other request sends
            // none.
            String body = null;
            if (request instanceof DraneTecPostRequest) {
                body = ((DraneTecPostRequest<T>) request).getRequestBody();
            } else if (request instanceof DraneTecPatchRequest) {
                body = ((DraneTecPatchRequest<T>) request).getRequestBody();
            }
            volleyRequest = new JsonBodyRequest<>(request.getMethod(), request.getUrl(), body, headers,
                    request.getResponseType(), listener, errorListener);
        }

        // The tag is what cancel(tag) matches, so requests sharing a TAG are cancelled together.
        volleyRequest.setTag(request.getTag());
        volleyRequest.setShouldCache(false);
        return volleyRequest;
    }

    private Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        // The publishable key is read on every request, not kept in this class.
        headers.put("Authorization", "token " + DraneTec.getPublishableKey(context));
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    /**
     * Volley request with a JSON text body, parsing its response into responseType.
     */
    private static class JsonBodyRequest<T> extends Request<T> {

        private final String body;
        private final Map<String, String> headers;
        private final Class<T> responseType;
        private final Response.Listener<T> listener;

        JsonBodyRequest(int method, String url, String body, Map<String, String> headers, Class<T> responseType,
                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.body = body;
            this.headers = headers;
            this.responseType = responseType;
            this.listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            return body != null ? body.getBytes(Charset.forName("UTF-8")) : null;
        }

        /**
         * An empty body gives an empty JSONObject or JSONArray, or null for other types.
         */
        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the response's Content-Type, with utf-8 when none is
                // given.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                Object result;
                if (responseType == JSONObject.class) {
                    // Whitespace-only text counts as empty: a body of "  " gives {} here, not a
                    // parse error.
                    result = json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
                } else if (responseType == JSONArray.class) {
                    result = json.trim().isEmpty() ? new JSONArray() : new JSONArray(json);
                } else {
                    // Gson ignores JSON fields the type lacks; text that doesn't fit the type's
                    // shape fails with JsonSyntaxException below.
                    result = HTGson.gson().fromJson(json, responseType);
                }
                return Response.success(responseType.cast(result), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException | JsonSyntaxException e) {
                // Parse failures reach the caller's error listener as a ParseError wrapping the
                // cause.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // This listener is the wrapper from getVolleyRequest, so it is never null even when
            // the request had none.
            listener.onResponse(response);
        }
    }
}
