/*
 * The camera runs only while the screen is in the foreground. Each decoded text is sent to
 * NetworkUtil.checkin, and the JSON answer is written into one result view. The answer's "error"
 * field chooses what happens: no error shows data.message, the invalid-token code ends the
 * session, and any other code shows error.message.
 */
package com.sl.driver.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sl.driver.android.R;
import com.sl.driver.android.network.NetworkUtil;
import com.sl.driver.android.utils.Utilties;

import org.json.JSONObject;

import me.scanner.stub.ScannerView;

/**
 * Scans a passenger's code and checks it in. Each scanned text goes to the backend's checkin; its
 * answer is shown under the scanner. An unknown session (error "003") logs out and opens login, as
 * on the main screen.
 */
public class FullScannerActivity extends AppCompatActivity implements ScannerView.ResultHandler {

    private ScannerView mScannerView;
    private TextView mResultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_scanner);
        setTitle("Check-in");
        mScannerView = findViewById(R.id.scanner_view);
        mResultView = findViewById(R.id.tv_scan_result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is registered before the camera starts, so the first decoded text already
        // has somewhere to go.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while paused and started again in onResume.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(String text) {
        // The scanned text is shown until the backend answers, and the answer replaces it.
        mResultView.setText(getString(R.string.checking_in, text));
        NetworkUtil.checkin(this, text, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing or JSON-null "error" counts as success. The code comparison
                    // ignores case.
                    if (response.isNull("error")) {
                        mResultView.setText(response.getJSONObject("data").getString("message"));
                    } else if (response.getJSONObject("error").getString("code")
                            .equalsIgnoreCase(NetworkUtil.ERROR_CODE_INVALID_TOKEN)) {
                        // The stored session is cleared before the login screen opens. finish()
                        // removes the scanner from the back stack.
                        Utilties.doLogout(FullScannerActivity.this);
                        Utilties.showToastWithMessage("Authentication Failed.\nPlease Login.", FullScannerActivity.this);
                        startActivity(new Intent(FullScannerActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        mResultView.setText(response.getJSONObject("error").getString("message"));
                    }
                } catch (Exception e) {
                    // A reply lacking data.message or error.message is only logged, and the view
                    // keeps the "checking in" text.
                    Utilties.logException(e, android.util.Log.DEBUG);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure, including timeouts and error statuses, is reported with
                // the same no-internet message.
                mResultView.setText(R.string.no_internet);
            }
        });
    }
}
