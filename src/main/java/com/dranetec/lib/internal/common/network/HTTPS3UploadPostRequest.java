package com.dranetec.lib.internal.common.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dranetec.hyperlog.HyperLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Volley POST request used for uploads, parsing the JSON response
 * into the form required
 *
 * @param <T>
 */
class HTTPS3UploadPostRequest<T> extends Request<T> {

    private static final String TAG = HTTPS3UploadPostRequest.class.getSimpleName();

    /**
     * Locale.US keeps day and month names in English whatever the device locale is. Each request
     * gets its own formatter instance.
     */
    SimpleDateFormat df = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
    private final Gson mGson;
    private final Class<T> mResponseType;
    private final Response.Listener<T> mListener;
    private final static String HEADER_ENCODING = "Content-Encoding";
    private final static String ENCODING_GZIP = "gzip";
    private boolean mGzipEnabled = false;
    private final static String HEADER_AUTHORIZATION = "Authorization";
    private Context context;
    private byte[] multiPartRequestBody;
    private String filename;
    String formattedDate;
    String oauth;
    String host;
    private final Map<String, String> additionalHeaders;
    private final String boundary = "SDK -" + System.currentTimeMillis();

    /**
     * Make a POST request and return a parsed object from JSON.
     *
     * @param url           URL of the request to make
     * @param responseType  Relevant class object, for Gson's reflection
     * @param headers       Map of request headers
     * @param listener      to error or response from the server
     * @param errorListener
     */
    HTTPS3UploadPostRequest(String url, Map<String, String> headers, byte[] multiPartRequestBody, String filename, String oauth, String host,
                            Context context, Class<T> responseType, Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, errorListener);
        this.context = context;
        this.multiPartRequestBody = multiPartRequestBody;
        this.filename = filename;
        this.mResponseType = responseType;
        this.mListener = listener;
        this.mGson = HTGson.gson();
        this.oauth = oauth;
        this.host = host;
        this.additionalHeaders = headers;
        // The date is captured once, when the request is built, so it reflects construction time
        // rather than send time, including on retries.
        formattedDate = df.format(new Date());

    }

    /**
     * Get Byte array by compressing request body given
     *
     * @param requestBody
     * @return <b>byte[]</b> returns byte array of compressed request body given
     * <b>null</b> in case of any exception occurred
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private byte[] getCompressed(byte[] requestBody) {
        ByteArrayOutputStream baos;
        GZIPOutputStream gos = null;
        byte[] compressed = null;
        try {
            // A null body skips compression, returns null and leaves mGzipEnabled as it was.
            if (requestBody != null) {
                baos = new ByteArrayOutputStream(requestBody.length);
                // 32 is the internal buffer size of the gzip stream in bytes, not a compression
                // level.
                gos = new GZIPOutputStream(baos, 32);
                gos.write(requestBody);
                // Closing the gzip stream writes its trailer, so it must happen before
                // toByteArray(). Otherwise the copied bytes would be an incomplete gzip stream.
                gos.close();
                compressed = baos.toByteArray();
                baos.close();
                // The flag is set only after a complete compression. getRequestBody reads it right
                // after this call to decide which bytes to use.
                mGzipEnabled = true;
            }
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while getCompressed: " + e);
            mGzipEnabled = false;
        } catch (OutOfMemoryError e) {
            HyperLog.e(TAG, "OutOfMemory Error occurred while getCompressed: " + e);
            mGzipEnabled = false;
        }
        return compressed;
    }

    /**
     * Get Byte array as request body either in compressed form or not
     * depending upon compression successful or not
     *
     * @param requestBody
     * @return <b>byte[]</b> returns byte array of compressed request body given
     * depending upon compression successful or not
     * <b>null</b> in case of any exception
     */
    private byte[] getRequestBody(byte[] requestBody) {
        // getCompressed must run first because it sets mGzipEnabled, which the next line reads.
        byte[] mRequestBody = getCompressed(requestBody);
        if (mGzipEnabled) {
            HyperLog.i(TAG, "Compressed FileSize: " + mRequestBody.length + " Bytes");
        } else {
            // Compression failed or was skipped, so the original bytes are used. A null body
            // throws on .length here and the method returns null.
            try {
                HyperLog.i(TAG, "Compressed FileSize: " + requestBody.length + " Bytes");
                mRequestBody = requestBody;
            } catch (Exception e) {
                HyperLog.e(TAG, "Exception occurred while getRequestBody: " + e);
                mRequestBody = null;
            }
        }
        return mRequestBody;
    }

    /**
     * Returns the request body as given, without compression.
     * {@inheritDoc}
     */
    @Override
    public byte[] getBody() {
        return multiPartRequestBody;
    }

    /**
     * Returns the given compressed bytes in decompressed form
     *
     * @param compressed
     * @return <b>String</b> containing request body in decompressed form
     * <b>null</b> in case of any exception
     */
    public static String getDecompressed(byte[] compressed) throws IOException {
        // Every exception is caught and logged here, so callers receive null instead of an
        // IOException.
        String mDecompressed = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
            GZIPInputStream gzipInputStream = new GZIPInputStream(bais, 32);
            ByteArrayOutputStream string = new ByteArrayOutputStream();
            byte[] data = new byte[32];
            int bytesRead;

            // Reads 32 bytes at a time until read() returns -1 at the end of the stream, and
            // decodes the whole text at once, so no character is split.
            while ((bytesRead = gzipInputStream.read(data)) != -1) {
                string.write(data, 0, bytesRead);
            }
            gzipInputStream.close();
            bais.close();
            mDecompressed = string.toString();
        } catch (Exception e) {
            HyperLog.e(TAG, "Exception occurred while getDecompressed: " + e);

        }
        return mDecompressed;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return additionalHeaders;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null) {
            return super.parseNetworkError(volleyError);
        } else {
            return super.parseNetworkError(volleyError);
        }
    }

    /**
     * Parses the JSON response into the given response type.
     * {@inheritDoc}
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> responseObject;
        String json;
        try {
            // The charset comes from the Content-Type header, and Volley falls back to ISO-8859-1
            // when none is given.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // Gson syntax errors and unknown encodings become a ParseError for the error listener.
            // Other exceptions are not caught here.
            responseObject = Response.success(
                    mGson.fromJson(json, mResponseType), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            responseObject = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            responseObject = Response.error(new ParseError(e));
        }
        return responseObject;
    }

    @Override
    protected void deliverResponse(T response) {
        HyperLog.i(TAG, "deliverResponse: ");
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        // Reported as text/plain regardless of what the body holds.
        return "text/plain";
    }
}
