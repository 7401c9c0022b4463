package com.sl.driver.android.view.customviews;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinning wait dialog with a message, shown while a request runs.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
