/*
 * Builds its content in onCreateView from the fragment's argument bundle. Each button either hides
 * itself or forwards clicks to the NoticeDialogListener set through setDialogListener. Which
 * callback a click reaches is decided by the button's view id.
 */
package com.sl.driver.android.view.customviews;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.sl.driver.android.MyApplication;
import com.sl.driver.android.R;

/**
 * A question with up to three answers. The arguments "title", "message", "icon" (a glyph of the
 * icon font), "positive", "negative" and "neutral" fill it; a null answer hides its button. Each
 * button tells the listener, which dismisses the dialog itself.
 */
public class CustomDialogBox extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);

        void onDialogNeutralClick(DialogFragment dialog);
    }

    /**
     * Set through a plain setter rather than the arguments, so it is not restored if the fragment
     * is recreated. While it is null, button clicks do nothing.
     */
    private NoticeDialogListener mListener;

    public void setDialogListener(NoticeDialogListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is shown embedded instead of as a dialog. In that
        // case there is no window title to remove.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_custom_box, container, false);
        // Arguments must be set before the dialog is shown; otherwise the getString calls below
        // fail on null.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tv_dialog_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.tv_dialog_message)).setText(args.getString("message"));
        TextView icon = view.findViewById(R.id.tv_dialog_icon);
        // The icon text is drawn with the application's icon font, so the "icon" argument must be
        // a glyph of that font.
        icon.setTypeface(MyApplication.getTypefaceIconFont());
        icon.setText(args.getString("icon"));
        setButton(view.findViewById(R.id.btn_dialog_positive), args.getString("positive"));
        setButton(view.findViewById(R.id.btn_dialog_negative), args.getString("negative"));
        setButton(view.findViewById(R.id.btn_dialog_neutral), args.getString("neutral"));
        return view;
    }

    /**
     * A null label hides the button with GONE, so it also takes no space in the layout.
     */
    private void setButton(final TextView button, String text) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                // The callback is chosen from the clicked view's id. Any id other than positive or
                // negative, in practice the neutral button, reaches onDialogNeutralClick.
                if (v.getId() == R.id.btn_dialog_positive) {
                    mListener.onDialogPositiveClick(CustomDialogBox.this);
                } else if (v.getId() == R.id.btn_dialog_negative) {
                    mListener.onDialogNegativeClick(CustomDialogBox.this);
                } else {
                    mListener.onDialogNeutralClick(CustomDialogBox.this);
                }
            }
        });
    }
}
