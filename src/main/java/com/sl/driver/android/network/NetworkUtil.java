/*
 * Builds and sends JSON POST requests to the backend's API endpoints for registration, OTP
 * verification, route lookup, check-in and saving an external tracking id. Every request body is a
 * common envelope from getBaseRequestObject, which holds app version, OS level, platform, device
 * id, app type, stored token, user image and screen density. Each method adds its own fields to
 * that envelope as a nested "data" object. Each request gets the same timeout and retry policy and
 * is queued on the shared VolleySingleton queue. Results reach the caller only through the
 * listener or errorListener it passes in, after the network call completes.
 */
package com.sl.driver.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sl.driver.android.MyApplication;
import com.sl.driver.android.utils.UserPreference;
import com.sl.driver.android.utils.Utilties;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

    public static final int TIMEOUT = 20000;

    /**
     * Read once, when the class is initialised. Setting the sl.backend.url system property after
     * that point does not change any of the URL constants derived below.
     */
    public static final String SERVER_BASE_URL = System.getProperty("sl.backend.url", "http://203.0.113.10/sl-backend/admin/");
    public static final String API_BASE_URL = SERVER_BASE_URL + "index.php/api/";
    public static final String USER_REGISTRATION_URL = API_BASE_URL + "registration";
    public static final String USER_VERIFICATION_URL = API_BASE_URL + "verification";
    public static final String GET_ROUTES = API_BASE_URL + "getdriverroutes";
    public static final String CHECKIN = API_BASE_URL + "checkin";

    public static final String SAVE_DRANETEC_ID_URL = API_BASE_URL + "sethypertrackid";

    public static final String APP_TYPE = "driver";
    public static final String PLATFORM = "Android";

    //error code
    public static final String ERROR_CODE_INVALID_TOKEN = "003";

    /**
     * This is used to register the customer. The mobile number is passed to the server.
     *
     * @param listener Response listener call back
     */
    public static void customerRegistration(Context context, String mobileNumber,
                                            String name,
                                            Response.Listener<JSONObject> listener,
                                            Response.ErrorListener errorListener) {

        // The envelope is built first and "data" is added to it afterwards. Each call returns a
        // new object, so one request's data never leaks into another.
        JSONObject jsonObject = getBaseRequestObject(context);

        JSONObject params = new JSONObject();
        try {
            params.put("mobile_number", mobileNumber);
            params.put("name", name);

            jsonObject.put("data", params);
        } catch (JSONException e) {

        }

        // Volley sends the JSONObject as the POST body and parses the reply as a JSONObject. The
        // retry policy set next starts at TIMEOUT, 20000 ms, and with a multiplier of 2.0 each
        // retry raises the timeout by twice its current value, so 20000 becomes 60000 ms.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                USER_REGISTRATION_URL,
                jsonObject,
                listener,
                errorListener);


        //setting request timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                2.0f));
        //adding request to queue
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * This is used to verify the customer. The entered mobile number and OTP are
     * passed to the server.
     *
     * @param listener Response listener call back
     */

    public static void customerVerification(Context context, String mobileNumber,
                                            String otp,
                                            Response.Listener<JSONObject> listener,
                                            Response.ErrorListener errorListener) {

        JSONObject jsonObject = getBaseRequestObject(context);

        JSONObject params = new JSONObject();
        try {
            // The device id is also placed inside "data" here, so this request carries it twice:
            // once in the envelope and once in the nested object.
            params.put("mobile_number", mobileNumber);
            params.put("otp", otp);

            //sending  device id
            params.put("deviceId", Utilties.getDeviceId(context));

            jsonObject.put("data", params);
        } catch (JSONException e) {

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                USER_VERIFICATION_URL,
                jsonObject,
                listener,
                errorListener);


        //setting request timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                2.0f));
        //adding request to queue
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Requests the routes of the driver.
     *
     * @param listener Response listener call back
     */
    public static void getRoutes(Context context,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {

        JSONObject jsonObject = getBaseRequestObject(context);

        // The data object is left empty. Everything this request carries comes from the envelope,
        // including the stored token.
        JSONObject params = new JSONObject();
        try {
            jsonObject.put("data", params);
        } catch (JSONException e) {

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                GET_ROUTES,
                jsonObject,
                listener,
                errorListener);


        //setting request timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                2.0f));
        //adding request to queue
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Sends a check-in with the scanned bar code.
     *
     * @param listener Response listener call back
     */
    public static void checkin(Context context,
                               String key,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {

        JSONObject jsonObject = getBaseRequestObject(context);

        JSONObject params = new JSONObject();
        try {
            // The scanned code goes under "bar_code" in the data object. The envelope's token goes
            // with it.
            params.put("bar_code", key);
            jsonObject.put("data", params);
        } catch (JSONException e) {

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                CHECKIN,
                jsonObject,
                listener,
                errorListener);


        //setting request timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                2.0f));
        //adding request to queue
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Saves the DraneTec id of the user on the server.
     *
     * @param listener Response listener call back
     */
    public static void saveDraneTecUserID(Context context,
                                            String dranetec_id,
                                            Response.Listener<JSONObject> listener,
                                            Response.ErrorListener errorListener) {

        JSONObject jsonObject = getBaseRequestObject(context);

        JSONObject params = new JSONObject();
        try {
            // The JSON key differs from the method's parameter name. The server only sees the key,
            // so renaming the key breaks the request, while renaming the parameter does not.
            params.put("hyper_track_id", dranetec_id);
            jsonObject.put("data", params);
        } catch (JSONException e) {

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                SAVE_DRANETEC_ID_URL,
                jsonObject,
                listener,
                errorListener);

        //setting request timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                2.0f));
        //adding request to queue
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Returns common key value pairs that's need to send with every request
     */
    private static JSONObject getBaseRequestObject(Context context) {

        // Every value is a String, so the API level is turned into text and the screen density
        // must already be a String. For example, SDK_INT 30 is sent as "30".
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("api_version", getAppVersion(context));
        params.put("os_version", "" + Build.VERSION.SDK_INT);
        params.put("platform", PLATFORM);
        params.put("deviceId", Utilties.getDeviceId(context));
        params.put("type", APP_TYPE);
        // The token and image URL are read from preferences on each call, so a value saved after
        // login is used by the next request without any other step.
        params.put("token", UserPreference.getUserToken(context));
        params.put("user_image", UserPreference.getUserImageUrl(context));
        params.put("screen_density", MyApplication.getScreenDensity());

        // The map's entries are copied into a new JSONObject, which callers then extend with their
        // own "data" key.
        return new JSONObject(params);
    }

    /**
     * Return the api/code version name
     */
    private static String getAppVersion(Context context) {
        // Falls back to an empty string if the package lookup throws for any reason. In that case
        // api_version is sent as "".
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersion;
    }


}
