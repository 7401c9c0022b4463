/*
 * Drives phone-number verification for a driver login: on start it asks the server to send a code
 * to the mobile number passed in the launching intent, then waits for the code to be typed or
 * caught from an incoming SMS. The code is kept in a shared field that both the click handler and
 * the inner SMS receiver fill before calling verify(). A successful verification response is
 * written to UserPreference and ends the activity with RESULT_OK for its caller. The SMS receiver
 * is registered in onCreate and unregistered in onDestroy, and the registration request is sent
 * only once both SMS permissions are held or the permission dialog has returned.
 */
package com.sl.driver.android.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sl.driver.android.R;
import com.sl.driver.android.network.NetworkUtil;
import com.sl.driver.android.utils.UserPreference;
import com.sl.driver.android.utils.Utilties;
import com.sl.driver.android.view.customviews.CustomProgressDialog;
import com.sl.driver.android.view.customviews.TextViewBoldFont;
import com.sl.driver.android.view.customviews.TextViewRegularFont;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginVerificationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;

    public final String TAG = "LoginVerification";

    /**
     * Intent extra key for the mobile number that is shown with a +91 prefix and sent in both
     * network calls.
     */
    public static final String EXTRA_MOBILE = "EXTRA_MOBILE";
    public static final String EXTRA_NAME = "EXTRA_NAME";

    private TextViewBoldFont mNextButton;

    private CustomProgressDialog mProgressDialog;

    private String mMobileNumber = "";

    /**
     * Code sent by verify(); onClick sets it from the text field and SmsListener sets it from the
     * message digits, so it must be assigned before verify() is called.
     */
    private String mVerficationCode = "";

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private SmsListener mSmsReciever;

    private EditText mVerificationCodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
        setContentView(R.layout.activity_login_verification);
        setActionBar();

        mMobileNumber = getIntent().getStringExtra(EXTRA_MOBILE);

        mVerificationCodeEditText = findViewById(R.id.et_enter_code);
        findViewById(R.id.tv_resend).setOnClickListener(this);

        ((TextViewRegularFont) findViewById(R.id.tv_phone)).setText("+91 "+mMobileNumber);
        mProgressDialog = new CustomProgressDialog(this);
        mProgressDialog.setCancelable(true);

        // Priority 1000 asks for this receiver to run early among receivers of the SMS broadcast,
        // and the BROADCAST_SMS argument only accepts broadcasts from senders that hold that
        // permission.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(1000);
        mSmsReciever = new SmsListener();
        registerReceiver(mSmsReciever, filter, Manifest.permission.BROADCAST_SMS, null);

        // If either SMS permission is missing, the request dialog is shown instead, and
        // onRequestPermissionsResult sends the registration later, so the request is sent once in
        // either case.
        if (checkAndRequestPermissions()) {
            registerUser();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSmsReciever != null) {
            unregisterReceiver(mSmsReciever);
        }
    }

    /**
     * Puts a custom layout in the support action bar, titles it "Verifying Phone" and wires its
     * next button to onClick, which verifies the typed code.
     */
    private void setActionBar() {
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_verfication, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setElevation(5);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setCustomView(viewGroup);

        TextViewBoldFont title = findViewById(R.id.title_verify_phone);
        title.setText("Verifying Phone");

        mNextButton = findViewById(R.id.verify_next_text);
        mNextButton.setOnClickListener(this);
    }

    /**
     * Asks the server to send a verification code to mMobileNumber, with an empty second argument.
     * It is called from onCreate, after the permission result and from the resend link.
     */
    private void registerUser() {
        mProgressDialog.setMessage("Requesting verification code...");
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        NetworkUtil.customerRegistration(this, mMobileNumber, ""
                , new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        try {
                            // A missing or null "data" field means the request failed, and the
                            // server's error message is shown. Any parse failure is only logged,
                            // so the user sees no message in that case.
                            if (response.isNull("data")) {
                                JSONObject jsonObjectError = response.getJSONObject("error");
                                Utilties.showToastWithMessage(jsonObjectError.getString("message"), LoginVerificationActivity.this);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error in parsing the Customer registration response = " + e.toString());
                        }
                        System.out.println(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // Timeouts and missing connections get the no-internet text, HTTP 403 gets
                        // a retry text, and every other failure gets the unreachable-server text.
                        // verify() uses the same mapping.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Utilties.showToastWithMessage(getString(R.string.no_internet), LoginVerificationActivity.this);
                        } else if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            Utilties.showToastWithMessage("Unable to process the request, please try again.", LoginVerificationActivity.this);
                        } else {
                            Utilties.showToastWithMessage("Unable to reach server, please try again.", LoginVerificationActivity.this);
                        }
                    }
                });
    }

    /**
     * Sends mMobileNumber and mVerficationCode to the server for checking. On success it stores
     * the session and closes the activity, and otherwise it leaves the screen open for another
     * try.
     */
    public void verify() {
        mProgressDialog.setMessage("Verifying OTP...");
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        NetworkUtil.customerVerification(this, mMobileNumber, mVerficationCode
                , new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        try {
                            // Success is judged only by a missing or null "error" field.
                            // "driver_id" and "token" are required, so if either is absent
                            // getString throws, nothing after it runs and the activity stays open.
                            // "name" falls back to an empty string.
                            if (response.isNull("error")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                // These values are saved before setResult and finish so they are
                                // already stored when the caller gets RESULT_OK.
                                UserPreference.savePhoneNumber(mMobileNumber, LoginVerificationActivity.this);
                                UserPreference.saveDriverId(jsonObject.getString("driver_id"), LoginVerificationActivity.this);
                                UserPreference.saveName(jsonObject.optString("name", ""), LoginVerificationActivity.this);
                                UserPreference.saveUserToken(jsonObject.getString("token"), LoginVerificationActivity.this);
                                Toast.makeText(LoginVerificationActivity.this, "Logged in successfully!!!",
                                        Toast.LENGTH_LONG).show();
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                JSONObject jsonObjectError = response.getJSONObject("error");
                                Utilties.showToastWithMessage(jsonObjectError.getString("message"), LoginVerificationActivity.this);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error in parsing the Customer verification response = " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Utilties.showToastWithMessage(getString(R.string.no_internet), LoginVerificationActivity.this);
                        } else if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            Utilties.showToastWithMessage("Unable to process the request, please try again.", LoginVerificationActivity.this);
                        } else {
                            Utilties.showToastWithMessage("Unable to reach server, please try again.", LoginVerificationActivity.this);
                        }
                    }
                });
    }

    /**
     * Collects only the SMS permissions not yet granted and requests them together. It returns
     * true only when the list is empty, meaning both are already held.
     */
    private boolean checkAndRequestPermissions() {
        int permissionReceiveSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
        int permissionReadSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionReceiveSMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
        }
        if (permissionReadSMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Registration is requested here whatever the grant results, so a denied permission still
        // sends the code, and only automatic SMS reading is lost.
        registerUser();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.verify_next_text) {
            mVerficationCode = mVerificationCodeEditText.getText().toString();
            // A code shorter than four characters is rejected locally: "123" shows a toast, while
            // "1234" or anything longer is sent to the server.
            if (mVerficationCode.length() < 4) {
                Utilties.showToastWithMessage("Please enter the valid code", this);
            }else{
                verify();
            }
        } else if (v.getId() == R.id.tv_resend) {
            registerUser();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner receiver, so it can write the activity's code field and text box and call verify()
     * directly.
     */
    public class SmsListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                try {
                    // The SMS broadcast carries its message parts as a "pdus" array of byte
                    // arrays. Any cast or parse failure, including a missing key, is caught below
                    // and only logged.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    for (int i = 0; i < pdusObj.length; i++) {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                        String message = currentMessage.getDisplayMessageBody();
                        // Only messages whose sender address contains "stline", ignoring case, are
                        // used. Each matching part fills the field and calls verify() on its own.
                        if (phoneNumber.toLowerCase().contains("stline")) {
                            // Keep only the digits of the message as the verification code
                            String verificationCode = message.replaceAll("\\D+","");
                            if(verificationCode!=null){
                                mVerficationCode = verificationCode;
                                mVerificationCodeEditText.setText(mVerficationCode);
                                verify();
                            }
                        }

                    }
                } catch (Exception e) {
                    Utilties.logException(e, Log.DEBUG);
                }
            }
        }
    }
}
