/*
 * The mobile number typed by the driver is sent to the verification screen, which is opened for a
 * result. This screen closes itself only when that result is RESULT_OK.
 */
package com.sl.driver.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.sl.driver.android.R;
import com.sl.driver.android.utils.Utilties;

/**
 * Takes the driver's mobile number (without "+91") and has LoginVerificationActivity confirm it.
 * A confirmed login finishes this screen, back to the main screen, which then shows it.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult recognise the reply from the verification screen.
     */
    private static final int REQUEST_VERIFY = 10;

    private EditText mMobileEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Login");
        mMobileEditText = findViewById(R.id.et_mobile);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input made only of spaces counts as empty.
                String mobile = mMobileEditText.getText().toString().trim();
                if (mobile.isEmpty()) {
                    Utilties.showToastWithMessage(getString(R.string.enter_mobile_number), LoginActivity.this);
                } else {
                    Intent intent = new Intent(LoginActivity.this, LoginVerificationActivity.class);
                    intent.putExtra(LoginVerificationActivity.EXTRA_MOBILE, mobile);
                    // The verification screen's reply comes back to onActivityResult under
                    // REQUEST_VERIFY.
                    startActivityForResult(intent, REQUEST_VERIFY);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed verification leaves this screen open, so the driver can correct
        // the number and try again.
        if (requestCode == REQUEST_VERIFY && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
