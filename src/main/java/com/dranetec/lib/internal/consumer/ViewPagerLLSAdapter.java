/*
 * Supplies a pager with one page per user ID, each showing that user's action: a progress ring, a
 * name, an ETA or status line, and a panel below with elapsed time, distance, speed and battery.
 * Pages are bound through updateData when created and again whenever the pager asks for item
 * positions, so calling notifyDataSetChanged refreshes every live page in place. The map adapter's
 * show queries decide which parts appear, and nothing is bound while no map adapter is set.
 * Tapping a page's detail view animates its panel open or shut, with per-index state kept in
 * isExpanded. Elapsed time ticks each second through a Handler and a Runnable kept per action ID,
 * and onDestroyAdapter cancels all of them.
 */
package com.dranetec.lib.internal.consumer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranetec.lib.DraneTec;
import com.dranetec.lib.DraneTecMapAdapter;
import com.dranetec.lib.DraneTecMapFragment;
import com.dranetec.lib.MapFragmentCallback;
import com.dranetec.lib.R;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.consumer.utils.HTCircleImageView;
import com.dranetec.lib.internal.consumer.utils.HTDownloadImageTask;
import com.dranetec.lib.internal.consumer.view.CircularSeekBar;
import com.dranetec.lib.internal.consumer.view.WrappingViewPager;
import com.dranetec.lib.models.ExpandedUser;
import com.dranetec.lib.models.User;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ViewPagerLLSAdapter extends PagerAdapter {

    private static final String TAG = ViewPagerLLSAdapter.class.getSimpleName();
    /**
     * Passed to every map adapter query and used to refresh map padding after each panel
     * animation.
     */
    private final DraneTecMapFragment draneTecMapFragment;
    private Context context;
    private ConsumerClient consumerClient;
    private DraneTecMapAdapter mapAdapter;
    /**
     * Holds the caller's list itself, not a copy, so changes to it show up in getCount after the
     * pager is notified.
     */
    private List<String> userList = new ArrayList<>();
    /**
     * Held weakly so this adapter does not keep the callback's owner alive.
     */
    private WeakReference<MapFragmentCallback> mapFragmentCallback;
    /**
     * Expanded state per page index; an index gets a collapsed entry each time its page is
     * instantiated.
     */
    private List<Boolean> isExpanded = new ArrayList<>();
    /**
     * One tick Runnable per action ID. Starting a timer for an ID replaces the previous one, so if
     * two pages show the same action, only the page bound last keeps ticking.
     */
    private HashMap<String, Runnable> elapsedTimeRunnable = new HashMap<>();
    /**
     * One Handler per action ID, created lazily in updateLiveLayout and reused on later binds so
     * its pending tick can be removed.
     */
    private HashMap<String, Handler> elapsedTimeHandler = new HashMap<>();
    /**
     * Starts at -1, which matches no page, so the first setPrimaryItem call always triggers a
     * layout.
     */
    private int mCurrentPosition = -1;

    public ViewPagerLLSAdapter(DraneTecMapFragment draneTecMapFragment,
                               ConsumerClient consumerClient,
                               DraneTecMapAdapter mapAdapter,
                               MapFragmentCallback mapFragmentCallback,
                               List<String> userList) {

        this.draneTecMapFragment = draneTecMapFragment;
        // The context is read once here, so the fragment must already be attached when the adapter
        // is built.
        this.context = draneTecMapFragment.getContext();
        this.consumerClient = consumerClient;
        this.mapAdapter = mapAdapter;
        this.userList = userList;
        this.mapFragmentCallback = new WeakReference<>(mapFragmentCallback);
    }

    public void setMapFragmentCallback(MapFragmentCallback mapFragmentCallback) {
        this.mapFragmentCallback = new WeakReference<>(mapFragmentCallback);
    }

    public void setMapAdapter(DraneTecMapAdapter mapAdapter) {
        this.mapAdapter = mapAdapter;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and is attached to the container only after it is
        // bound.
        View view = inflater.inflate(R.layout.viewpager_lls_item, null);

        // Pages can be instantiated in any order, so the list is filled up to this position. The
        // new view is collapsed, so its entry is too.
        while (isExpanded.size() <= position) {
            isExpanded.add(false);
        }
        isExpanded.set(position, false);

        String userID = userList.get(position);
        String actionID = consumerClient.getLastActionID(userID);

        ViewHolder viewHolder = new ViewHolder(view, userID);
        // The tag "myview" plus the index is parsed back by getItemPosition and by the click
        // listener. For example, "myview3".substring(6) gives "3".
        view.setTag("myview" + position);
        // The holder is stored under the view's own id as key, and getItemPosition reads it back
        // from there.
        view.setTag(view.getId(), viewHolder);

        updateData(userID, actionID, viewHolder);

        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Layout is requested only when the primary page actually changes, because the pager calls
        // this method repeatedly for the same page.
        if (position != mCurrentPosition) {
            View view = (View) object;
            WrappingViewPager pager = (WrappingViewPager) container;
            if (view != null) {
                mCurrentPosition = position;
                pager.requestLayout();
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;

        // Every page is rebound here, so a data-set change refreshes the text on visible pages
        // without recreating them.
        if (view != null && view.getTag() != null) {
            // Tag has the form "myview<position>"
            int position = Integer.valueOf(view.getTag()
                    .toString()
                    .substring(6)
            );

            ViewHolder viewHolder = (ViewHolder) view.getTag(view.getId());

            // A page whose stored index now lies past the end of the user list is dropped. For
            // example, index 2 is dropped when the list has two users.
            if (position < 0 || userList.size() <= position) {
                return POSITION_NONE;
            }

            String userID = userList.get(position);
            String actionID = consumerClient.getLastActionID(userID);

            updateData(userID, actionID, viewHolder);

        }

        // The base PagerAdapter reports POSITION_UNCHANGED, so surviving pages keep their views.
        return super.getItemPosition(object);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * With action IDs present, only a visible panel is collapsed. With none, collapse is called
     * anyway, and collapse itself still skips a panel that is already GONE.
     */
    public void hideLiveViewLayout(String userID, LinearLayout expandedLayout, HTCircleImageView userProfileImage, ImageView markerImage) {

        if (expandedLayout != null) {

            if (consumerClient.getActionIDs() != null
                    && consumerClient.getActionIDs().size() > 0) {

                if (expandedLayout.getVisibility() == View.VISIBLE) {
                    collapse(expandedLayout, userID, userProfileImage, markerImage);
                }

            } else {
                collapse(expandedLayout, userID, userProfileImage, markerImage);
            }
        }
    }

    /**
     * Expands only when a map adapter is set and at least one action ID exists; otherwise it falls
     * through to hiding the panel.
     */
    private void showLiveViewLayout(String userID, LinearLayout expandedLayout, HTCircleImageView userProfileImage, ImageView markerImage) {
        if (mapAdapter != null
                && consumerClient != null
                && consumerClient.getActionIDs() != null
                && consumerClient.getActionIDs().size() > 0) {

            expand(expandedLayout, userID, userProfileImage, markerImage);

        } else {
            hideLiveViewLayout(userID, expandedLayout, userProfileImage, markerImage);
        }
    }

    /**
     * Shared by every expand and collapse animation. When an animation ends, it waits 2500 ms and
     * then asks the fragment to recompute its map padding.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    draneTecMapFragment.updateMapPadding();
                }
            }, 2500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Does nothing if the panel is already visible. The panel is measured at the parent's full
     * width with unbounded height, which gives the height the animation grows to.
     */
    public void expand(View view, String userID, HTCircleImageView userProfileImage, ImageView markerImage) {
        if (view.getVisibility() != View.VISIBLE) {

            view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int finalTargetHeight = view.getMeasuredHeight();

            // The height is set to 1 before the view becomes visible, so the first frame shows it
            // nearly closed rather than at full size.
            view.getLayoutParams().height = 1;
            view.setVisibility(View.VISIBLE);

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the last frame the height becomes WRAP_CONTENT instead of the measured
                    // pixel count, so later changes to the panel's content can still resize it.
                    view.getLayoutParams().height = interpolatedTime == 1.0F
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (finalTargetHeight * interpolatedTime);

                    // The profile image fades in while the marker fades out, over the same time as
                    // the growth.
                    userProfileImage.setAlpha(interpolatedTime);
                    markerImage.setAlpha(1.0F - interpolatedTime);

                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setAnimationListener(animationListener);


            // Two milliseconds per dp of height
            a.setDuration((int) (finalTargetHeight / view.getContext().getResources().getDisplayMetrics().density) * 2);
            view.startAnimation(a);

        }
    }

    /**
     * Starts from the height of the last measure pass and shrinks toward zero. Alphas run the
     * opposite way to expand, so the marker comes back as the photo fades.
     */
    public void collapse(View view, String userID, HTCircleImageView userProfileImage, ImageView markerImage) {
        if (view.getVisibility() != View.GONE) {

            final int finalInitialHeight = view.getMeasuredHeight();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1.0F) {
                        // The panel is hidden with GONE on the last frame rather than set to
                        // height 0. The shrunk height left in its layout params is replaced the
                        // next time expand runs.
                        view.setVisibility(View.GONE);
                    } else {
                        view.getLayoutParams().height = finalInitialHeight - (int) (finalInitialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                    userProfileImage.setAlpha(1.0F - interpolatedTime);
                    markerImage.setAlpha(interpolatedTime);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setAnimationListener(animationListener);

            // Two milliseconds per dp of height
            a.setDuration((int) (finalInitialHeight / view.getContext().getResources().getDisplayMetrics().density) * 2);
            view.startAnimation(a);

        }
    }

    /**
     * Return the View determined height
     *
     * @return int - view measured height
     */
    public static int getHeight(final Context context,
                                final CharSequence text,
                                final int textSize,
                                final int deviceWidth,
                                final Typeface typeface,
                                final int padding) {

        final TextView textView = new TextView(context);

        // set layout parameters
        textView.setPadding(padding, 0, padding, padding);
        textView.setTypeface(typeface);
        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth,
                View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        return textView.getMeasuredHeight();
    }

    /**
     * Does nothing until a map adapter is set. While the adapter allows neither the summary nor the
     * user info for the action, the tap listener is removed; a later bind that allows one puts it
     * back.
     */
    private void updateData(String userID, String actionID, ViewHolder view) {

        if (mapAdapter != null) {

            // Fills in the summary row first, then the expanded panel, so both reflect the same
            // action ID.
            updateActionDetail(view, userID, actionID);
            updateExpandedLayout(view, actionID, userID);

            if (!mapAdapter.showActionSummaryForActionID(draneTecMapFragment, actionID)
                    && !mapAdapter.showUserInfoForActionID(draneTecMapFragment, actionID)) {
                view.detailView.setOnClickListener(null);
            } else {
                view.detailView.setOnClickListener(view.detailClickListener);
            }

        }

    }

    private void updateActionDetail(ViewHolder view, String userID, String actionID) {

        if (mapAdapter.showActionDetailForActionID(draneTecMapFragment, actionID)) {

            // The progress ring shows the action's progress from the consumer client.
            view.circularProgressBar.setProgress(consumerClient.getActionProgress(actionID));

            ExpandedUser expandedUser = consumerClient.getUser(userID);
            String name = null;

            // The signed-in user's page gets its own marker icon and a violet progress ring.
            if (userID.equalsIgnoreCase(DraneTec.getUserId())) {
                view.markerImage.setImageResource(R.drawable.ic_ht_hero_marker_2);
                view.circularProgressBar.setCircleProgressColor(ContextCompat.getColor(context, R.color.violet));
            }

            if (expandedUser != null) {
                name = expandedUser.getName();
                if (!HTTextUtils.isEmpty(name)) {
                    // Only the first word of the name is shown. For example, "Ana Maria Diaz" is
                    // shown as "Ana".
                    String[] nameArray = name.split(" ");
                    name = nameArray[0];
                }
            }

            // The signed-in user is always labelled with the "you" string, and a user with no
            // known name gets the "friend" string.
            if (userID.equalsIgnoreCase(DraneTec.getUserId())) {
                view.userName.setText(R.string.you);
            } else if (name != null) {
                view.userName.setText(name);
            } else {
                view.userName.setText(R.string.friend);
            }

            String actionStatus = consumerClient.getActionDisplayStatusText(actionID);

            // The ETA appears only while the action is still running, the client reports the
            // expected place as away, and the status text is not "arrived". Otherwise the status
            // line is shown instead.
            if (!consumerClient.isActionCompleted(actionID)
                    && consumerClient.isExpectedPlaceAndCompletedPlaceAway(actionID)
                    && (!actionStatus.equalsIgnoreCase("arrived"))
                    ) {

                String remainingTime = consumerClient.getFormattedETA(context, actionID);

                if (!HTTextUtils.isEmpty(remainingTime)) {
                    // An empty ETA hides the time line instead of showing " away" on its own.
                    view.timeTextView.setText(remainingTime + " away");
                    view.timeTextView.setVisibility(View.VISIBLE);
                } else {
                    view.timeTextView.setVisibility(View.GONE);
                }
            } else {

                // The map adapter may replace the status text. If it returns an empty string, the
                // fallback is the "arrived" string resource.
                String customActionStatus = mapAdapter.getActionStatusForActionID(draneTecMapFragment, actionID, actionStatus);
                if (HTTextUtils.isEmpty(customActionStatus)) {
                    view.timeTextView.setText(R.string.arrived);
                }else{
                    view.timeTextView.setText(customActionStatus);
                }
                view.timeTextView.setVisibility(View.VISIBLE);
            }

            view.actionDetailLayout.setVisibility(View.VISIBLE);

        } else {
            view.actionDetailLayout.setVisibility(View.GONE);
        }
    }

    private void updateExpandedLayout(ViewHolder viewHolder, String actionID, String userID) {
        updateLiveLayout(viewHolder, actionID, userID);
    }

    private void updateLiveLayout(ViewHolder view, String actionID, String userID) {
        // The panel is filled only when the adapter allows user info for this action and the
        // client knows the user. Otherwise the panel is hidden.
        if (mapAdapter.showUserInfoForActionID(draneTecMapFragment, actionID) && consumerClient.getUser(userID) != null) {

            if (consumerClient.getUser(userID) != null
                    && consumerClient.getUser(userID).getLastLocation() != null) {
                Float speed = consumerClient.getUser(userID).getDisplay().getSpeed();
                String unit = consumerClient.getAction(actionID).getDistanceUnit();

                // Speed is scaled by 2.24 for "mi" and 3.6 otherwise. For example, 10 becomes 22
                // mph or 36 kmph. A null or negative speed shows 0 in the same unit.
                if (speed != null && speed >= 0) {

                    if (!HTTextUtils.isEmpty(unit) && unit.equalsIgnoreCase("mi")) {
                        view.speedTextView.setText(String.valueOf(Math.round(speed * 2.24)) + " mph");
                    } else {
                        view.speedTextView.setText(String.valueOf(Math.round(speed * 3.6)) + " kmph");
                    }

                } else {
                    if (!HTTextUtils.isEmpty(unit) && unit.equalsIgnoreCase("mi")) {
                        view.speedTextView.setText("0 mph");
                    } else {
                        view.speedTextView.setText("0 kmph");
                    }

                }
            }

            // The handler is created once per action on the thread that binds, and the tick runs
            // on that same thread.
            if (elapsedTimeHandler.get(actionID) == null) {
                elapsedTimeHandler.put(actionID, new Handler());
            }

            // Restarting the timer here drops any pending tick for this action before a new one is
            // scheduled, so repeated binds do not stack timers.
            startElapsedTimeTimer(view, actionID);

            String distanceTravelled = consumerClient.getActionDistanceString(context, actionID);
            if (!HTTextUtils.isEmpty(distanceTravelled)) {
                view.distanceTravelledTextView.setText(distanceTravelled);
            } else {
                // When the client returns no distance string, the text is "0" followed by the
                // action's display unit.
                view.distanceTravelledTextView.setText("0 " + consumerClient.getAction(actionID).getActionDisplay().getDistanceUnit());
            }

            Integer batteryValue = consumerClient.getUser(userID).getDisplay().getBattery();

            if (batteryValue != null) {
                view.batteryTextView.setText(batteryValue + "%");
            } else {
                view.batteryTextView.setText("0%");
            }

            view.userExtraInfoLayout.setVisibility(View.VISIBLE);

            // Once the action is complete, its tick runs now: it shows the stored duration and
            // cancels its pending post, so the clock stops there.
            if (consumerClient.isActionCompleted(actionID)
                    && elapsedTimeRunnable.get(actionID) != null
                    ) {
                // The tick just stored by startElapsedTimeTimer is run right away, so a finished
                // action shows its final duration without waiting a second.
                elapsedTimeRunnable.get(actionID).run();
            }

            // The photo is refreshed last, only on the branch where the user is known to exist.
            updateUserInfo(view, userID);

        } else {
            view.userExtraInfoLayout.setVisibility(View.GONE);
        }

    }

    /**
     * An empty action ID starts no timer. Otherwise the clock begins at the action's current
     * duration, and its first tick comes one second later.
     */
    private void startElapsedTimeTimer(final ViewHolder view, final String actionID) {

        if (!HTTextUtils.isEmpty(actionID)){
            final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            // The duration is formatted as a UTC time of day. For example, 3,725,000 ms shows as
            // "01:02:05".
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A one-element array lets the anonymous Runnable change the running total it
            // captures.
            final long[] milliSeconds = {consumerClient.getAction(actionID).getCurrentDurationInMilliSeconds()};

            if (elapsedTimeRunnable != null && elapsedTimeRunnable.get(actionID) != null) {
                // The pending post of the previous tick for this action is removed before the new
                // Runnable replaces it in the map.
                elapsedTimeHandler.get(actionID).removeCallbacks(elapsedTimeRunnable.get(actionID));
            }

            Runnable r = new Runnable() {
                @Override
                public void run() {

                    if ((view != null && view.elapsedTimeTextView != null)
                            || elapsedTimeHandler == null
                            || elapsedTimeHandler.get(actionID) == null) {

                        // A completed action reloads its stored duration instead of counting on. A
                        // running one adds 1000 ms per tick.
                        if (consumerClient.isActionCompleted(actionID)) {
                            milliSeconds[0] = consumerClient.getAction(actionID).getCurrentDurationInMilliSeconds();
                        } else {
                            milliSeconds[0] += 1000;
                        }

                        String time = df.format(new Date(milliSeconds[0]));

                        if (!HTTextUtils.isEmpty(time)) {
                            view.elapsedTimeTextView.setText(time);
                        } else {
                            view.elapsedTimeTextView.setText("00:00:00");
                        }

                        // A completed action stops reposting, which stops the clock. Otherwise the
                        // tick schedules itself again in one second.
                        if (consumerClient.isActionCompleted(actionID)) {
                            elapsedTimeHandler.get(actionID).removeCallbacks(this);
                        } else {
                            elapsedTimeHandler.get(actionID).postDelayed(this, 1000);
                        }

                    } else {
                        elapsedTimeHandler.get(actionID).removeCallbacks(this);
                    }

                }
            };

            elapsedTimeRunnable.put(actionID, r);
            // The first tick is posted through the map entry just stored, on the handler that
            // updateLiveLayout made sure exists.
            elapsedTimeHandler.get(actionID).postDelayed(elapsedTimeRunnable.get(actionID), 1000);
        }
    }

    private void updateUserInfo(ViewHolder view, String userID) {
        // Callers reach this only after checking that getUser returned a non-null user for this
        // ID.
        User user = consumerClient.getUser(userID);

        // The image view is tagged with the user whose image it holds: it is reset and downloaded
        // the first time a view shows a user; later rebinds to that user leave it untouched.
        if (!userID.equals(view.userProfileImage.getTag())) {
            view.userProfileImage.setTag(userID);
            view.userProfileImage.setImageResource(R.drawable.ht_profile_image);

            if (user.getPhoto() != null) {
                new HTDownloadImageTask(view.userProfileImage, context)
                        .execute(user.getPhoto());
            }
        }
    }

    @Override
    public float getPageWidth(int position) {
        // With more than one user and live sharing enabled, each page takes half the pager width,
        // so two users show side by side.
        return ((getCount() > 1) && mapAdapter != null && mapAdapter.enableLiveLocationSharingView()) ? 0.5f : super.getPageWidth(position);
    }

    /**
     * Holds the lookups for one inflated page. It is stored on the page view so that rebinds reuse
     * it instead of searching the layout again.
     */
    private class ViewHolder {

        RelativeLayout actionDetailLayout;
        RelativeLayout progressLayout;

        LinearLayout detailView;

        CircularSeekBar circularProgressBar;
        TextView timeTextView;

        HTCircleImageView userProfileImage;
        TextView userName;

        LinearLayout expandedLayout;

        LinearLayout elapsedTimeLayout;
        LinearLayout distanceTravelledLayout;
        LinearLayout speedLayout;
        LinearLayout batteryLayout;

        /*TextViews */
        TextView elapsedTimeTextView;
        TextView distanceTravelledTextView;
        TextView speedTextView;
        TextView batteryTextView;

        RelativeLayout userExtraInfoLayout;

        ImageView markerImage;

        /**
         * Kept as a field so that updateData can detach this listener and later put it back.
         */
        View.OnClickListener detailClickListener;

        ViewHolder(View view, String userID) {
            initViews(view, userID);
        }

        void initViews(final View view, final String userID) {

            detailView = (LinearLayout) view.findViewById(R.id.detail_view);
            expandedLayout = (LinearLayout) view.findViewById(R.id.expanded_layout);
            userProfileImage = (HTCircleImageView) view.findViewById(R.id.user_profile_image);
            markerImage = (ImageView) view.findViewById(R.id.marker_image);

            initActionDetailLayout(view);
            initUserExtraInfoLayout(view);

            detailClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read from the page's tag when the tap happens, not captured at
                    // creation. It then selects the isExpanded entry that instantiateItem made
                    // sure exists.
                    int position = Integer.valueOf(view.getTag()
                            .toString()
                            .substring(6)
                    );

                    // Toggles the panel and flips the stored state to match. Showing sets the
                    // state to expanded even when showLiveViewLayout falls back to hiding.
                    if (isExpanded.get(position)) {
                        hideLiveViewLayout(userID, expandedLayout, userProfileImage, markerImage);
                        isExpanded.set(position, false);
                    } else {
                        showLiveViewLayout(userID, expandedLayout, userProfileImage, markerImage);
                        isExpanded.set(position, true);
                    }
                }

            };
            detailView.setOnClickListener(detailClickListener);
        }

        void initActionDetailLayout(View view) {

            actionDetailLayout = (RelativeLayout) view.findViewById(R.id.action_detail_layout);
            progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);

            circularProgressBar = (CircularSeekBar) view.findViewById(R.id.circle_progress_bar);
            timeTextView = (TextView) view.findViewById(R.id.time);

            userName = (TextView) view.findViewById(R.id.user_name);

        }

        void initUserExtraInfoLayout(View view) {

            userExtraInfoLayout = (RelativeLayout) view.findViewById(R.id.user_extra_info_layout);

            elapsedTimeLayout = (LinearLayout) view.findViewById(R.id.elapsed_time_layout);
            distanceTravelledLayout = (LinearLayout) view.findViewById(R.id.distance_travelled_layout);
            speedLayout = (LinearLayout) view.findViewById(R.id.speed_layout);
            batteryLayout = (LinearLayout) view.findViewById(R.id.battery_layout);

            elapsedTimeTextView = (TextView) view.findViewById(R.id.elapsed_time);
            distanceTravelledTextView = (TextView) view.findViewById(R.id.distance_travelled);
            speedTextView = (TextView) view.findViewById(R.id.speed);
            batteryTextView = (TextView) view.findViewById(R.id.battery);
        }
    }

    /**
     * Drops every pending message on every handler, then empties both maps, so later binds create
     * fresh handlers and timers.
     */
    public void onDestroyAdapter() {
        if (elapsedTimeHandler != null && elapsedTimeHandler.size() > 0) {
            for (Handler handler : elapsedTimeHandler.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }
        elapsedTimeRunnable.clear();
        elapsedTimeHandler.clear();
    }
}
