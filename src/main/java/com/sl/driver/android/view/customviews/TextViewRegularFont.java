/*
 * Sets the shared regular typeface from MyApplication when a layout inflates this view.
 */
package com.sl.driver.android.view.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.sl.driver.android.MyApplication;

/**
 * A TextView in the app's regular font.
 */
public class TextViewRegularFont extends AppCompatTextView {

    public TextViewRegularFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this two-argument constructor exists, so the view is meant to be created from XML
        // layouts.
        setTypeface(MyApplication.getTypeFaceRegular());
    }
}
