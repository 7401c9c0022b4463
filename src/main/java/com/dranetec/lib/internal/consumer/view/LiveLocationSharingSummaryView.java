/*
 * Shows a full-screen trip summary dialog for up to two users, whose IDs arrive as the "user_id"
 * string list in the fragment arguments. onCreateView inflates the layout, initUI binds both
 * cards, and setData decides which ID fills which card, putting the current DraneTec user on the
 * first card when that user is in the list. Each card reads the user, their last action and its
 * display strings from the ConsumerClient that onAttach or onResume fetches, and computes the
 * average speed itself. The done button calls the optional listener and then dismisses the dialog,
 * since back presses and outside touches are turned off.
 */
package com.dranetec.lib.internal.consumer.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dranetec.lib.DraneTec;
import com.dranetec.lib.R;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.consumer.ConsumerClient;
import com.dranetec.lib.internal.consumer.utils.ActionUtils;
import com.dranetec.lib.internal.consumer.utils.HTCircleImageView;
import com.dranetec.lib.internal.consumer.utils.HTDownloadImageTask;
import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.User;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LiveLocationSharingSummaryView extends DialogFragment {
    /**
     * Fetched lazily in onAttach and again in onResume if still null; onAttach runs before
     * onCreateView, so setData already has a client.
     */
    private ConsumerClient consumerClient;

    Button doneButton;

    /**
     * Fields ending in 1 belong to the first card (you_card), those ending in 2 to the second
     * (another_card).
     */
    HTCircleImageView profileImage1;
    CircularSeekBar circularSeekBar1;
    TextView userName1;
    TextView elapsedTime1;
    TextView distanceTravelled1;
    TextView averageSpeed1;
    TextView actionStatus1;

    HTCircleImageView profileImage2;
    CircularSeekBar circularSeekBar2;
    TextView userName2;
    TextView elapsedTime2;
    TextView distanceTravelled2;
    TextView averageSpeed2;
    TextView actionStatus2;

    View youCard;
    View anotherCard;

    private DoneButtonClick doneButtonClickListener;

    /**
     * Replaced by the argument list in onCreateView; its order, together with the current user ID,
     * decides the card assignment in setData.
     */
    private List<String> userIDs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.lls_action_summary_card, container, false);

        // Without a non-null "user_id" list the fragment dismisses itself and returns no view, so
        // initUI and setData never run.
        if(getArguments() != null && getArguments().getStringArrayList("user_id") != null) {
            userIDs = getArguments().getStringArrayList("user_id");
            initUI(rootView);
            setData();
        } else {
            dismiss();
            rootView = null;
        }

        return rootView;
    }

    public void setDoneButtonClickListener(DoneButtonClick doneButtonClick) {
        doneButtonClickListener = doneButtonClick;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (null == consumerClient) {
            consumerClient = DraneTec.getConsumerClient();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // With both switched off, the done button is the only way to close the dialog from the
            // UI.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                // The window fills the screen and its default background is replaced with a
                // transparent one.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        if (null == consumerClient) {
            consumerClient = DraneTec.getConsumerClient();
        }
    }

    /**
     * Nothing is written to outState and super is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // don't save state
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message of a retained fragment's dialog stops tearing down its view
        // from sending that message.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    private void initUI(View rootView) {
        doneButton = (Button) rootView.findViewById(R.id.done_button);
        // The listener runs before dismiss, while the fragment is still showing.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneButtonClickListener != null) {
                    doneButtonClickListener.onDoneButtonClick();
                }
                dismiss();
            }
        });

        youCard = rootView.findViewById(R.id.you_card);
        anotherCard = rootView.findViewById(R.id.another_card);
        // Both cards use the same child IDs, so each lookup is scoped to its own card view;
        // searching from rootView would find the first card's views twice.
        initYouCard(youCard);
        initAnotherCard(anotherCard);
    }

    private void initYouCard(View youCard) {
        circularSeekBar1 = (CircularSeekBar) youCard.findViewById(R.id.circle_progress_bar);
        profileImage1 = (HTCircleImageView) youCard.findViewById(R.id.user_profile_image);
        userName1 = (TextView) youCard.findViewById(R.id.user_name);
        actionStatus1 = (TextView) youCard.findViewById(R.id.action_status);
        elapsedTime1 = (TextView) youCard.findViewById(R.id.elapsed_time);
        distanceTravelled1 = (TextView) youCard.findViewById(R.id.distance_travelled);
        averageSpeed1 = (TextView) youCard.findViewById(R.id.average_speed);
    }

    private void initAnotherCard(View anotherCard) {
        circularSeekBar2 = (CircularSeekBar) anotherCard.findViewById(R.id.circle_progress_bar);
        profileImage2 = (HTCircleImageView) anotherCard.findViewById(R.id.user_profile_image);
        userName2 = (TextView) anotherCard.findViewById(R.id.user_name);
        actionStatus2 = (TextView) anotherCard.findViewById(R.id.action_status);
        elapsedTime2 = (TextView) anotherCard.findViewById(R.id.elapsed_time);
        distanceTravelled2 = (TextView) anotherCard.findViewById(R.id.distance_travelled);
        averageSpeed2 = (TextView) anotherCard.findViewById(R.id.average_speed);
    }

    private void setData() {
        /*
        * If the current user is the first in array, set the first card to own trip, and second to other
        * If the order is reversed, set the first card to own trip from the second entry and second card to other
        * */
        if (userIDs == null || userIDs.isEmpty()) {
            return;
        }

        // Comparison ignores case. Examples: ["me","friend"] or ["friend","me"] with "me" the
        // current user both put "me" on the first card and "friend" on the second; ["friend"]
        // alone goes on the first card and the second card is left untouched.
        if (userIDs.get(0).equalsIgnoreCase(DraneTec.getUserId())) {
            setYouCardData(userIDs.get(0));
            if (userIDs.size() > 1) {
                setAnotherCardData(userIDs.get(1));
            }
        } else {
            if (userIDs.size() > 1) {
                setYouCardData(userIDs.get(1));
                setAnotherCardData(userIDs.get(0));
            } else {
                setYouCardData(userIDs.get(0));
            }
        }
    }

    private void setAnotherCardData(String userID) {
        // The card becomes visible before the user lookup, so when getUser returns null it stays
        // visible with its layout defaults.
        anotherCard.setVisibility(View.VISIBLE);
        circularSeekBar2.setCircleProgressColor(ContextCompat.getColor(getContext(), R.color.violet));

        User user = consumerClient.getUser(userID);
        if (user != null) {
            // Every field below comes from the user's most recent action, looked up through its
            // ID.
            Action action = consumerClient.getAction(consumerClient.getLastActionID(userID));
            // A cached bitmap is used when present; otherwise an asynchronous task downloads the
            // photo into profileImage2.
            if(HTDownloadImageTask.getImage(user.getPhoto()) != null) {
                profileImage2.setImageBitmap(HTDownloadImageTask.getImage(user.getPhoto()));
            } else {
                // download new one
                new HTDownloadImageTask(profileImage2, getContext()).execute(user.getPhoto());
            }

            if(!HTTextUtils.isEmpty(user.getName())) {
                userName2.setText(user.getName());
            } else {
                userName2.setText(R.string.your_friend);
            }

            // Status, duration and distance text are all built by consumerClient from the action
            // ID.
            actionStatus2.setText(consumerClient.getActionDisplayStatusText(action.getId()));

            elapsedTime2.setText(consumerClient.getActionDurationString(getContext(), action.getId()));

            distanceTravelled2.setText(consumerClient.getActionDistanceString(getContext(), action.getId()));

            float averageSpeed;
            // "#.#" keeps at most one decimal and drops a trailing zero, so 4.0 shows as "4" and
            // 12.34 as "12.3".
            DecimalFormat df = new DecimalFormat("#.#");
            Double distance = ActionUtils.getActionDistance(action);
            // Truncating distance*10 treats anything below 0.1 as zero, giving speed 0 without
            // dividing by the duration: 0.08 becomes 0.8, then 0. Otherwise distance per minute is
            // scaled to per hour: 3.0 over 45 minutes gives 3.0 / 45 * 60 = 4.0.
            if((int) (distance*10) <= 0) {
                averageSpeed = 0;
            } else {
                Integer timeInMinutes = action.getDurationInMinutes();
                averageSpeed = (float) (distance / timeInMinutes) * 60;

            }

            // Only a unit of "mi", in any case, gives mph; an empty or any other unit gives kmph.
            if (!HTTextUtils.isEmpty(action.getDistanceUnit()) &&
                    action.getDistanceUnit().equalsIgnoreCase("mi")) {
                averageSpeed2.setText(df.format(averageSpeed) + " mph");
            } else {
                averageSpeed2.setText(df.format(averageSpeed) + " kmph");
            }
        }
    }

    /**
     * Fills the first card the same way setAnotherCardData fills the second; only the name rule
     * differs.
     */
    private void setYouCardData(String userID) {
        youCard.setVisibility(View.VISIBLE);
        circularSeekBar1.setCircleProgressColor(ContextCompat.getColor(getContext(), R.color.violet));

        User user = consumerClient.getUser(userID);
        if (user != null) {
            Action action = consumerClient.getAction(consumerClient.getLastActionID(userID));
            if(HTDownloadImageTask.getImage(user.getPhoto()) != null) {
                profileImage1.setImageBitmap(HTDownloadImageTask.getImage(user.getPhoto()));
            } else {
                // download new one
                new HTDownloadImageTask(profileImage1, getContext()).execute(user.getPhoto());
            }

            // The current user is labelled with the "you" string; anyone else gets their name, or
            // the "your friend" string when the name is empty.
            if (userID.equalsIgnoreCase(DraneTec.getUserId())) {
                userName1.setText(R.string.you);
            } else {
                if(!HTTextUtils.isEmpty(user.getName())) {
                    userName1.setText(user.getName());
                } else {
                    userName1.setText(R.string.your_friend);
                }
            }

            actionStatus1.setText(consumerClient.getActionDisplayStatusText(action.getId()));

            elapsedTime1.setText(consumerClient.getActionDurationString(getContext(), action.getId()));

            distanceTravelled1.setText(consumerClient.getActionDistanceString(getContext(), action.getId()));

            float averageSpeed;
            DecimalFormat df = new DecimalFormat("#.#");
            Double distance = ActionUtils.getActionDistance(action);
            // Same threshold and per-hour scaling as the second card.
            if((int) (distance*10) <= 0) {
                averageSpeed = 0;
            } else {
                Integer timeInMinutes = action.getDurationInMinutes();
                averageSpeed = (float) (distance / timeInMinutes) * 60;

            }

            if (!HTTextUtils.isEmpty(action.getDistanceUnit()) &&
                    action.getDistanceUnit().equalsIgnoreCase("mi")) {
                averageSpeed1.setText(df.format(averageSpeed) + " mph");
            } else {
                averageSpeed1.setText(df.format(averageSpeed) + " kmph");
            }
        }
    }

    /**
     * Lets the host react to the done button before the dialog dismisses itself.
     */
    public interface DoneButtonClick {
        void onDoneButtonClick();
    }
}
