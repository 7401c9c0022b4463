/*
 * Publishes tracking, location, activity and action events as in-process broadcasts through
 * LocalBroadcastManager, which reaches only receivers registered in the same app process. Each
 * method builds an Intent with a fixed action, attaches the user id and event data as extras, and
 * sends it. Delivery is asynchronous, and the code does not check whether any receiver exists. The
 * stored Context serves only to obtain the LocalBroadcastManager instance.
 */
package com.dranetec.lib.internal.transmitter.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dranetec.lib.internal.transmitter.models.UserActivity;
import com.dranetec.lib.models.DraneTecLocation;

public class BroadcastManagerImpl implements BroadcastManager {
    private Context context;

    public BroadcastManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void userCurrentLocationBroadcast(DraneTecLocation location, String userId) {
        // Receivers match action and extra strings exactly. Some use "com.dranetec." and others
        // "com.dranetec:", so copy them verbatim.
        Intent intent = new Intent("com.dranetec.UserCurrentLocationIntent");
        intent.putExtra("com.dranetec:UserID", userId);
        // putExtra accepts the location only because DraneTecLocation is Parcelable or
        // Serializable.
        intent.putExtra("com.dranetec.UserCurrentLocation", location);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void userCurrentActivityChange(UserActivity userActivity, String userId) {
        Intent intent = new Intent("com.dranetec.UserCurrentActivityIntent");
        intent.putExtra("com.dranetec:UserID", userId);
        // Goes through the Serializable overload of putExtra, which UserActivity's Serializable
        // interface allows.
        intent.putExtra("com.dranetec.UserCurrentActivity", userActivity);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void userTrackingStartedBroadcast(String userId) {
        Intent intent = new Intent("com.dranetec:onUserTrackingStartedIntent");
        intent.putExtra("com.dranetec:UserID", userId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void userTrackingEndedBroadcast(String userId) {
        // The method is named for an ended event, but receivers must register for the
        // onUserTrackingStoppedIntent action.
        Intent intent = new Intent("com.dranetec:onUserTrackingStoppedIntent");
        intent.putExtra("com.dranetec:UserID", userId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void userActionAssignedBroadcast(String userId, String actionId, String lookupId) {
        Intent intent = new Intent("com.dranetec:onActionAssignedIntent");
        intent.putExtra("com.dranetec:UserID", userId);
        intent.putExtra("com.dranetec:ActionID", actionId);
        intent.putExtra("com.dranetec:LookupID", lookupId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void userActionCompletedBroadcast(String userId, String actionId, String lookupId) {
        // Carries the same three extras as the assigned event, so a receiver can match a
        // completion to its assignment by ActionID and LookupID.
        Intent intent = new Intent("com.dranetec:onActionCompletedIntent");
        intent.putExtra("com.dranetec:UserID", userId);
        intent.putExtra("com.dranetec:ActionID", actionId);
        intent.putExtra("com.dranetec:LookupID", lookupId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void userActionCancelledBroadcast(String userId, String actionId) {
        // Unlike the assigned and completed events, this one attaches no LookupID extra, so
        // getStringExtra for that key returns null in receivers.
        Intent intent = new Intent("com.dranetec:onActionCancelledIntent");
        intent.putExtra("com.dranetec:UserID", userId);
        intent.putExtra("com.dranetec:ActionID", actionId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
