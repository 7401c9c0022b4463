package com.dranetec.lib.internal.common.network;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NoCache;
import com.google.gson.JsonSyntaxException;
import com.dranetec.lib.DraneTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

    private static final String TAG = NetworkManager.class.getSimpleName();

    private final RequestQueue requestQueue;

    public NetworkManager(Context context) {
        // Nothing is cached: every answer of the API is live.
        this.requestQueue = new RequestQueue(new NoCache(), new UrlConnectionNetwork());
        this.requestQueue.start();
    }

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
        Map<String, String> headers = getHeaders(context);

        Response.Listener<T> listener = new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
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
        if (request instanceof DraneTecMultiPartPostRequest) {
            // 8: multipart file upload
            DraneTecMultiPartPostRequest<T> uploadRequest = (DraneTecMultiPartPostRequest<T>) request;
            volleyRequest = new HTTPS3UploadPostRequest<>(uploadRequest.getUrl(), headers,
                    (byte[]) uploadRequest.getRequestBody(), uploadRequest.getFilename(), null, null,
                    context, uploadRequest.getResponseType(), listener, errorListener);

        } else if (request instanceof DraneTecS3UploadPostRequest) {
            // 9: S3 file upload, with the caller's own headers
            DraneTecS3UploadPostRequest<T> uploadRequest = (DraneTecS3UploadPostRequest<T>) request;
            String body = (String) uploadRequest.getRequestBody();
            volleyRequest = new HTTPS3UploadPostRequest<>(uploadRequest.getUrl(), uploadRequest.getAdditionalHeaders(),
                    body != null ? body.getBytes(Charset.forName("UTF-8")) : null, uploadRequest.getFilename(),
                    uploadRequest.getOauth(), uploadRequest.getHost(),
                    context, uploadRequest.getResponseType(), listener, errorListener);

        } else {
            String body = null;
            if (request instanceof DraneTecPostRequest) {
                body = ((DraneTecPostRequest<T>) request).getRequestBody();
            } else if (request instanceof DraneTecPatchRequest) {
                body = ((DraneTecPatchRequest<T>) request).getRequestBody();
            }
            volleyRequest = new JsonBodyRequest<>(request.getMethod(), request.getUrl(), body, headers,
                    request.getResponseType(), listener, errorListener);
        }

        volleyRequest.setTag(request.getTag());
        volleyRequest.setShouldCache(false);
        return volleyRequest;
    }

    private Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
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
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                Object result;
                if (responseType == JSONObject.class) {
                    result = json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
                } else if (responseType == JSONArray.class) {
                    result = json.trim().isEmpty() ? new JSONArray() : new JSONArray(json);
                } else {
                    result = HTGson.gson().fromJson(json, responseType);
                }
                return Response.success(responseType.cast(result), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException | JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            listener.onResponse(response);
        }
    }

    /**
     * Volley's Network over HttpURLConnection. (Volley's own BasicNetwork and HurlStack carry the
     * legacy org.apache.http types, which recent platforms and a desktop JVM no longer have.) A
     * 2xx answer is the response; others become AuthFailureError (401, 403), ClientError (4xx) or
     * ServerError, each with the answer; no answer is a TimeoutError or NoConnectionError.
     */
    private static class UrlConnectionNetwork implements Network {

        private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            long startTime = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                connection.setUseCaches(false);
                connection.setDoInput(true);
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Methods 8 and 9 (uploads) are POSTs.
                String method = request.getMethod() >= 0 && request.getMethod() < METHODS.length
                        ? METHODS[request.getMethod()] : "POST";
                try {
                    connection.setRequestMethod(method);
                } catch (ProtocolException e) {
                    // A desktop JVM's HttpURLConnection refuses PATCH (Android's sends it):
                    // there it goes as a POST naming the method it stands for.
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("X-HTTP-Method-Override", method);
                }
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    if (connection.getRequestProperty("Content-Type") == null) {
                        connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }

                int statusCode = connection.getResponseCode();
                InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] data = readFully(in);
                List<Header> headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            headers.add(new Header(field.getKey(), value));
                        }
                    }
                }
                NetworkResponse response = new NetworkResponse(statusCode, data, false,
                        SystemClock.elapsedRealtime() - startTime, headers);
                if (statusCode >= 200 && statusCode < 300) {
                    return response;
                } else if (statusCode == 401 || statusCode == 403) {
                    throw new AuthFailureError(response);
                } else if (statusCode >= 400 && statusCode < 500) {
                    throw new ClientError(response);
                }
                throw new ServerError(response);
            } catch (SocketTimeoutException e) {
                throw new TimeoutError();
            } catch (IOException e) {
                throw new NoConnectionError(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static byte[] readFully(InputStream in) throws IOException {
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        }
    }
}
