/*
 * Builds one pager page per user ID and fills it from the user's last action. The page has a
 * status header, a tap-to-expand area with live speed, distance, battery and elapsed time, the
 * user's details, and the start and end places. instantiateItem inflates a page, caches its
 * sub-views in a ViewHolder and binds it through updateData. getItemPosition binds existing pages
 * again whenever the pager re-checks them. The consumer client supplies the data and the map
 * adapter's per-action switches decide what is visible. Per-position expand flags and per-action
 * one-second elapsed-time tickers are shared across pages, and onDestroyAdapter stops those
 * tickers.
 */
package com.dranetec.lib.internal.consumer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.dranetec.lib.DraneTec;
import com.dranetec.lib.DraneTecMapAdapter;
import com.dranetec.lib.DraneTecMapFragment;
import com.dranetec.lib.MapFragmentCallback;
import com.dranetec.lib.R;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.consumer.utils.ActionUtils;
import com.dranetec.lib.internal.consumer.utils.HTCircleImageView;
import com.dranetec.lib.internal.consumer.utils.HTDownloadImageTask;
import com.dranetec.lib.internal.consumer.view.CircularSeekBar;
import com.dranetec.lib.internal.consumer.view.RippleView;
import com.dranetec.lib.internal.consumer.view.WrappingViewPager;
import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.ExpandedUser;
import com.dranetec.lib.models.User;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ViewPagerAdapter extends PagerAdapter {
    private static final String TAG = ViewPagerAdapter.class.getSimpleName();
    /**
     * Taken from the fragment in the constructor and used for inflating, drawables, colours,
     * toasts and starting the dialer.
     */
    private Context context;
    private ConsumerClient consumerClient;
    private DraneTecMapAdapter mapAdapter;
    /**
     * One user ID per page, so page N shows userList.get(N). The constructor assigns the caller's
     * list to this field.
     */
    private List<String> userList = new ArrayList<>();
    /**
     * Expanded flag per page position, grown on demand in instantiateItem and toggled by each
     * page's detail tap handler.
     */
    private List<Boolean> isExpanded = new ArrayList<>();
    /**
     * Keyed by action ID: the elapsed-time runnable last posted for that action, kept so that a
     * rebind or completion can cancel it before another is posted.
     */
    private HashMap<String,Runnable> elapsedTimeRunnable = new HashMap<>();
    /**
     * One Handler per action ID, created on the first live bind of that action. A no-argument
     * Handler uses the looper of the thread that creates it.
     */
    private HashMap<String,Handler> elapsedTimeHandler = new HashMap<>();
    private DraneTecMapFragment draneTecMapFragment;
    /**
     * Held weakly so the adapter does not keep the callback alive. Each use checks both the
     * reference and get() for null.
     */
    private WeakReference<MapFragmentCallback> mapFragmentCallback;
    /**
     * Position of the page last made primary. Starting at -1 means the first setPrimaryItem call
     * always counts as a change.
     */
    private int mCurrentPosition = -1;

    public void setMapFragmentCallback(MapFragmentCallback mapFragmentCallback) {
        this.mapFragmentCallback = new WeakReference<>(mapFragmentCallback);
    }

    public void setMapAdapter(DraneTecMapAdapter mapAdapter) {
        this.mapAdapter = mapAdapter;
    }

    /**
     * The context is read from the fragment once, here, so the fragment must already have a
     * context when the adapter is built.
     */
    public ViewPagerAdapter(DraneTecMapFragment draneTecMapFragment, ConsumerClient consumerClient, DraneTecMapAdapter mapAdapter, MapFragmentCallback mapFragmentCallback, List<String> userList) {
        this.draneTecMapFragment = draneTecMapFragment;
        this.context = draneTecMapFragment.getContext();
        this.consumerClient = consumerClient;
        this.mapAdapter = mapAdapter;
        this.userList = userList;
        this.mapFragmentCallback = new WeakReference<>(mapFragmentCallback);
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so a plain identity
        // check matches view and key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. The view is attached to the container only after it has been
        // bound.
        View view = inflater.inflate(R.layout.viewpager_item, null);

        // isExpanded keeps one flag per page position. Pages can be instantiated in any order, so
        // the list is filled up to this position; the new view is collapsed, so its flag is too.
        while (isExpanded.size() <= position) {
            isExpanded.add(false);
        }
        isExpanded.set(position, false);

        // Each page shows only the most recent action the client reports for its user.
        String userID = userList.get(position);
        String actionID = consumerClient.getLastActionID(userID);
        ViewHolder viewHolder = new ViewHolder(view, userID);
        // The tag "myview" + position is parsed back into the position later
        view.setTag("myview" + position);
        // The holder is stored under the view's own id as the tag key. setTag(int, Object) rejects
        // keys that are not application resource ids, so the layout root needs an id.
        view.setTag(view.getId(), viewHolder);
        // Binding happens before addView, so the page is filled in before it is added to the
        // container.
        updateData(userID, actionID, viewHolder);

        container.addView(view);

        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // setPrimaryItem is called again and again while the pager settles. Only a real change of
        // primary page stores the new position and asks the pager for a new layout.
        if (position != mCurrentPosition) {
            View view = ((View) object);

            // The cast requires the adapter to be used with a WrappingViewPager; any other
            // container throws ClassCastException here.
            WrappingViewPager pager = ((WrappingViewPager) container);

            if (view != null) {
                mCurrentPosition = position;
                pager.requestLayout();
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Runs when the pager re-checks its pages. Instead of reporting a move, it binds the
        // existing page again with fresh client data.
        View v = (View) object;
        if (v != null && v.getTag() != null) {
            // The tag is "myview" followed by the position, and "myview" is six characters long,
            // so substring(6) of "myview3" gives 3. A tag that does not follow this form throws
            // NumberFormatException.
            int position = Integer.valueOf(v.getTag().toString().substring(6));
            ViewHolder viewHolder = (ViewHolder) v.getTag(v.getId());
            // If the list has shrunk below this page's position, POSITION_NONE makes the pager
            // remove the page. Otherwise the page keeps its place.
            if (position >= 0 && userList.size() > position) {
                String userID = userList.get(position);
                String actionID = consumerClient.getLastActionID(userID);
                updateData(userID, actionID, viewHolder);
            } else {
                return POSITION_NONE;
            }
        }
        // Reached for valid positions and untagged views. The PagerAdapter default reports the
        // page as unchanged.
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. The position's isExpanded flag and any ticker running for its
        // action are left as they are.
        container.removeView((View) object);
    }

    /**
     * Caches the sub-views of one page, together with the page's tap listener, so updateData can
     * remove the listener and attach it again.
     */
    private class ViewHolder {
        LinearLayout detailView;
        RelativeLayout actionDetailLayout;
        RelativeLayout progressLayout;
        CircularSeekBar circularProgressBar;
        ImageView actionDetailIcon;
        RippleView userContactNumberRippleView;
        ImageView locationSharingStatusIcon;
        TextView actionStatusTextView;
        ImageView loadingImage;
        TextView timeTextView;
        TextView distanceTextView;
        ImageView arrow;

        LinearLayout expandedLayout;
        RelativeLayout userInfoLayout;
        RelativeLayout userExtraInfoLayout;
        RelativeLayout actionSummaryLayout;

        HTCircleImageView userProfileImage;
        TextView userName;
        TextView userLastUpdatedTime;

        TextView actionStartAddressTextView;
        TextView actionStartTimeTextView;

        TextView actionEndAddressTextView;
        TextView actionEndTimeTextView;

        LinearLayout elapsedTimeLayout;
        TextView elapsedTimeTextView;
        LinearLayout distanceTravelledLayout;
        TextView distanceTravelledTextView;
        LinearLayout speedLayout;
        TextView speedTextView;
        LinearLayout batteryLayout;
        TextView batteryTextView;

        TextView userLastUpdatedTimeSeparate;

        /**
         * Kept as a field because updateData sets the detail view's listener to null when nothing
         * can expand, and later restores this same instance.
         */
        View.OnClickListener detailClickListener;

        ViewHolder(View v, String userID) {
            initViews(v, userID);
        }

        void initViews(final View view, final String userID) {
            detailView = (LinearLayout) view.findViewById(R.id.detail_view);
            expandedLayout = (LinearLayout) view.findViewById(R.id.expanded_layout);

            detailClickListener = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // The position is read from the page's "myview" tag when the tap happens. The
                     // flag for that position decides whether to collapse or expand, and is then
                     // flipped.
                     int position = Integer.valueOf(view.getTag().toString().substring(6));
                    if (isExpanded.get(position)) {
                        hideLiveViewLayout(userID, expandedLayout, arrow);
                        isExpanded.set(position, false);
                    } else {
                        showLiveViewLayout(userID, expandedLayout, arrow);
                        isExpanded.set(position, true);
                    }
                 }
             };
            detailView.setOnClickListener(detailClickListener);

            // The three lookups fill separate groups of fields, and all must finish before
            // updateData reads any of them.
            initActionDetailLayout(view);
            initLiveViewLayout(view);
            initActionSummaryLayout(view);
        }

        void initActionDetailLayout(View view) {
            actionDetailLayout = (RelativeLayout) view.findViewById(R.id.action_detail_layout);
            progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
            circularProgressBar = (CircularSeekBar) view.findViewById(R.id.circle_progress_bar);
            actionDetailIcon = (ImageView) view.findViewById(R.id.action_detail_icon);
            userContactNumberRippleView = (RippleView) view.findViewById(R.id.user_contact_number_ripple_view);
            locationSharingStatusIcon = (ImageView) view.findViewById(R.id.location_sharing_status_icon);
            loadingImage = (ImageView) view.findViewById(R.id.loading_image);
            actionStatusTextView = (TextView) view.findViewById(R.id.action_status);
            timeTextView = (TextView) view.findViewById(R.id.time);
            distanceTextView = (TextView) view.findViewById(R.id.distance);
            arrow = (ImageView) view.findViewById(R.id.arrow);
        }

        void initLiveViewLayout(View view) {
            initUserExtraInfoLayout(view);
            initUserInfoLayout(view);
            initBottomLayout(view);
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

        void initUserInfoLayout(View view) {
            userInfoLayout = (RelativeLayout) view.findViewById(R.id.user_info_layout);
            userProfileImage = (HTCircleImageView) view.findViewById(R.id.user_profile_image);
            userName = (TextView) view.findViewById(R.id.user_name);
            userLastUpdatedTime = (TextView) view.findViewById(R.id.last_updated_time);
            userLastUpdatedTimeSeparate = (TextView) view.findViewById(R.id.last_updated_time_separate);
        }

        void initActionSummaryLayout(View view) {
            actionSummaryLayout = (RelativeLayout) view.findViewById(R.id.action_summary_layout);
            actionStartAddressTextView = (TextView) view.findViewById(R.id.action_start_address);
            actionStartTimeTextView = (TextView) view.findViewById(R.id.action_start_time);
            actionEndAddressTextView = (TextView) view.findViewById(R.id.action_end_address);
            actionEndTimeTextView = (TextView) view.findViewById(R.id.action_end_time);
        }

        private void initBottomLayout(View view) {
            userLastUpdatedTimeSeparate = (TextView) view.findViewById(R.id.last_updated_time_separate);
        }
    }

    /**
     * With at least one action ID, the area is collapsed only if it is VISIBLE. With none, or a
     * null list, collapse is called directly. collapse itself skips GONE views, so the two paths
     * differ only for an INVISIBLE area.
     */
    public void hideLiveViewLayout(String userID, LinearLayout liveViewLayout, ImageView arrow) {
        if (liveViewLayout != null) {
            if (consumerClient.getActionIDs() != null && consumerClient.getActionIDs().size() > 0) {
                if (liveViewLayout.getVisibility() == View.VISIBLE) {
                    collapse(liveViewLayout, userID, arrow);
                }
            } else {
                collapse(liveViewLayout, userID, arrow);
            }
        }
    }

    /**
     * Expands only when a map adapter is set and the client reports at least one action ID;
     * otherwise it falls back to hiding the area.
     */
    private void showLiveViewLayout(String userID, LinearLayout liveViewLayout, ImageView arrow) {
        if (mapAdapter != null && consumerClient != null && consumerClient.getActionIDs() != null && consumerClient.getActionIDs().size() > 0) {
            arrow.setVisibility(View.VISIBLE);
            expand(liveViewLayout, userID, arrow);
        } else {
            hideLiveViewLayout(userID, liveViewLayout, arrow);
        }
    }

    public void expand(final View v, String userID, final ImageView arrow) {
        // Already-visible views are left alone, so repeated taps or rebinds do not restart the
        // animation.
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            // Measures at the parent's exact width with unbounded height to get the full content
            // height, which becomes the animation's target.
            v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int finalTargetHeight = v.getMeasuredHeight();

            // The view starts at 1 pixel and grows linearly toward the measured height as the
            // animation runs.
            v.getLayoutParams().height = 1;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        // On the final frame, WRAP_CONTENT replaces the fixed height so the area
                        // can still resize when its content changes later.
                        v.getLayoutParams().height = WrappingViewPager.LayoutParams.WRAP_CONTENT;
                    } else {
                        v.getLayoutParams().height = (int) (finalTargetHeight * interpolatedTime);
                    }
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Expand and collapse share one listener, which adjusts the map padding after either
            // animation ends.
            a.setAnimationListener(animationListener);

            // The arrow cross-fades from pointing right to pointing down over the same time as the
            // height animation.
            Drawable[] drawables = new Drawable[2];
            drawables[0] = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_right_black_18dp);
            drawables[1] = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_black_18dp);

            TransitionDrawable trans = new TransitionDrawable(drawables);
            arrow.setImageDrawable(trans);

            // Two milliseconds per dp of height, with density as a float. 300 px at density 2.0
            // gives 150 dp, so 300 ms; 301 px gives 150.5, truncated to 150, so also 300 ms.
            int duration = (int) (finalTargetHeight / v.getContext().getResources().getDisplayMetrics().density) * 2;
            a.setDuration(duration);

            trans.setCrossFadeEnabled(true);
            trans.startTransition(duration);

            v.startAnimation(a);

        }
    }

    /**
     * Shared by every expand and collapse. After each animation ends, it waits 2500 ms on a new
     * main-thread Handler and then asks the fragment to recompute the map padding.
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
     * Shrinks the view from its last measured height to zero and marks it GONE on the final frame.
     * The leftover fixed height does not matter, because expand measures again and overwrites it.
     */
    public void collapse(final View v, String userID, final ImageView arrow) {
        if (v.getVisibility() != View.GONE) {
            // Uses the height from the last measure pass. A view that was never measured gives 0,
            // so the duration is 0 and it is hidden at once.
            final int finalInitialHeight = v.getMeasuredHeight();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.GONE);
                    } else {
                        // For example, with an initial height of 200 px at interpolated time 0.25,
                        // the height becomes 200 - 50 = 150 px.
                        v.getLayoutParams().height = finalInitialHeight - (int) (finalInitialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setAnimationListener(animationListener);

            Drawable[] drawables = new Drawable[2];
            // The reverse of expand's fade: the arrow goes from pointing down to pointing right.
            drawables[0] = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_black_18dp);
            drawables[1] = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_right_black_18dp);

            TransitionDrawable trans = new TransitionDrawable(drawables);
            arrow.setImageDrawable(trans);

            // Same two-milliseconds-per-dp rule as expand, based on the starting height.
            int duration = (int) (finalInitialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2;
            a.setDuration(duration);

            trans.setCrossFadeEnabled(true);
            trans.startTransition(duration);

            v.startAnimation(a);
        }
    }

    /**
     * Measures how tall a text would be without attaching it to the screen. It uses a throwaway
     * TextView no wider than deviceWidth, with unbounded height, the font size in sp, and padding
     * on the left, right and bottom but not the top.
     */
    public static int getHeight(Context context, CharSequence text, int fontSize, int deviceWidth, Typeface typeface, int padding) {
        TextView textView = new TextView(context);

        textView.setPadding(padding, 0, padding, padding);
        textView.setTypeface(typeface);
        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);

        return textView.getMeasuredHeight();
    }

    /**
     * Does nothing until a map adapter is set. Otherwise it binds the header, then the expandable
     * area, then decides whether tapping the page may toggle it.
     */
    private void updateData(String userID, String actionID, ViewHolder view) {
        if (mapAdapter == null) {
            return;
        }

        // The header is bound first; updateExpandedLayout may then change the user-info visibility
        // again.
        updateActionDetail(view, userID, actionID);
        updateExpandedLayout(view, actionID, userID);
        // When the action summary, the user info and the single-user live summary would all be
        // hidden, nothing can expand. The tap handler is removed and the arrow is hidden; a later
        // bind that shows one of them puts both back.
        if (!mapAdapter.showActionSummaryForActionID(draneTecMapFragment, actionID) && !mapAdapter.showUserInfoForActionID(draneTecMapFragment, actionID) &&
                !(consumerClient.showSummaryForActionStatus(actionID) && mapAdapter.enableLiveLocationSharingView() && consumerClient.getUserIDs().size() == 1)) {
            view.detailView.setOnClickListener(null);
            view.arrow.setVisibility(View.GONE);
        } else {
            view.detailView.setOnClickListener(view.detailClickListener);
            view.arrow.setVisibility(View.VISIBLE);
        }
    }

    private void updateActionDetail(ViewHolder view, String userID, String actionID) {
        // The whole header is hidden when the map adapter turns it off for this action; otherwise
        // progress, status, time and distance are all refreshed.
        if (mapAdapter.showActionDetailForActionID(draneTecMapFragment, actionID)) {
            view.circularProgressBar.setProgress(consumerClient.getActionProgress(actionID));
            String actionStatus = consumerClient.getActionDisplayStatusText(actionID);
            // Computed from the original status text before any rewording, and applied at the end,
            // so a non-empty custom status replaces every rewording below.
            String customActionStatus = mapAdapter.getActionStatusForActionID(draneTecMapFragment, actionID, actionStatus);

            if (mapAdapter.enableLiveLocationSharingView()) {
                ExpandedUser user = consumerClient.getUser(userID);
                if (user != null) {
                    String name = user.getName();
                    if (!HTTextUtils.isEmpty(name)) {
                        // Keeps only the first space-separated word of the name, so a two-word
                        // name is shortened to its first word.
                        StringTokenizer st = new StringTokenizer(name," ");
                        name = st.nextToken();
                    }
                    // The page belongs to the user whose ID matches DraneTec.getUserId(), compared
                    // without case. That page gets a violet ring and second-person wording, and
                    // has no call button or loading image.
                    if (userID.equalsIgnoreCase(DraneTec.getUserId())) {
                        view.circularProgressBar.setCircleProgressColor(ContextCompat.getColor(context, R.color.violet));
                        // Known statuses are reworded, so "On the way" becomes "You are on the
                        // way". A status that matches none of these and whose action is not
                        // complete is shown unchanged.
                        if (actionStatus.equalsIgnoreCase("on the way") || actionStatus.equalsIgnoreCase("leaving now") || actionStatus.equalsIgnoreCase("arriving")) {
                            actionStatus = "You are " + actionStatus.toLowerCase();
                        } else if (actionStatus.equalsIgnoreCase("arrived")) {
                            actionStatus = "You've arrived";
                        } else if (consumerClient.isActionCompleted(actionID)) {
                            // A completed action is shown either as location sharing stopped or as
                            // arrived, depending on the client's place-distance check, each with
                            // its own icon.
                            if (consumerClient.isExpectedPlaceAndCompletedPlaceAway(actionID)) {
                                actionStatus = "Location sharing stopped";
                                view.locationSharingStatusIcon.setVisibility(View.VISIBLE);
                                view.locationSharingStatusIcon.setImageResource(R.drawable.ic_location_sharing_stopped);
                            } else {
                                view.locationSharingStatusIcon.setVisibility(View.VISIBLE);
                                view.locationSharingStatusIcon.setImageResource(R.drawable.ic_reached);
                                actionStatus = "You've arrived";
                            }
                        }
                        view.loadingImage.setVisibility(View.GONE);
                        view.loadingImage.clearAnimation();

                        view.userContactNumberRippleView.setVisibility(View.GONE);
                        view.userContactNumberRippleView.setOnClickListener(null);
                    } else {
                        // For other users, the call button is refreshed. When a first name is
                        // known, the status is written in the third person, for example the first
                        // name followed by " is on the way".
                        updateUserCallButton(view, userID, actionID);

                        if (!HTTextUtils.isEmpty(name)) {
                            if (actionStatus.equalsIgnoreCase("on the way") || actionStatus.equalsIgnoreCase("leaving now") || actionStatus.equalsIgnoreCase("arriving")) {
                                actionStatus = name + " is " + actionStatus.toLowerCase();
                            } else if (actionStatus.equalsIgnoreCase("arrived")) {
                                actionStatus = name + " has arrived";
                            } else if (consumerClient.isActionCompleted(actionID)) {
                                if (consumerClient.isExpectedPlaceAndCompletedPlaceAway(actionID)) {
                                    actionStatus = name + " stopped location sharing";
                                } else {
                                    actionStatus = name + " has arrived";
                                }
                            }
                        }

                        view.locationSharingStatusIcon.setVisibility(View.GONE);
                    }
                }
            } else {
                // Without the live sharing view, the status keeps the client's text and only the
                // call button is refreshed.
                updateUserCallButton(view, userID, actionID);
            }

            if (!HTTextUtils.isEmpty(customActionStatus)) {
                actionStatus = customActionStatus;
            }
            view.actionStatusTextView.setText(actionStatus);

            // A completed action shows the time taken and the distance travelled. An ongoing one
            // shows "ETA" plus the remaining time and "( R away )" for a remaining distance R.
            // Each line is hidden when its string is empty.
            if (consumerClient.isActionCompleted(actionID)) {
                String timeTaken = consumerClient.getActionDurationString(context, actionID);
                if (!HTTextUtils.isEmpty(timeTaken)) {
                    view.timeTextView.setVisibility(View.VISIBLE);
                    view.timeTextView.setText(timeTaken);
                } else {
                    view.timeTextView.setVisibility(View.GONE);
                }

                String distanceTravelled = consumerClient.getActionDistanceString(context, actionID);
                if (!HTTextUtils.isEmpty(distanceTravelled)) {
                    view.distanceTextView.setText("( " + distanceTravelled + " )");
                    view.distanceTextView.setVisibility(View.VISIBLE);
                } else {
                    view.distanceTextView.setVisibility(View.GONE);
                }
            } else {
                String remainingTime = consumerClient.getFormattedETA(context, actionID);
                if (!HTTextUtils.isEmpty(remainingTime)) {
                    view.timeTextView.setText("ETA " + remainingTime);
                    view.timeTextView.setVisibility(View.VISIBLE);
                } else {
                    view.timeTextView.setVisibility(View.GONE);
                }

                String remainingDistance = consumerClient.getActionRemainingDistance(context, actionID);
                if (!HTTextUtils.isEmpty(remainingDistance)) {
                    view.distanceTextView.setText("( " + remainingDistance + " away )");
                    view.distanceTextView.setVisibility(View.VISIBLE);
                } else {
                    view.distanceTextView.setVisibility(View.GONE);
                }
            }
            view.actionDetailLayout.setVisibility(View.VISIBLE);
        } else {
            view.actionDetailLayout.setVisibility(View.GONE);
        }
    }

    private void updateUserCallButton(ViewHolder view, final String userID, final String actionID) {
        // The call button appears only when the map adapter allows it for this action and the user
        // has a non-empty phone number; otherwise it is hidden.
        if (mapAdapter.showCallButtonForActionID(draneTecMapFragment, actionID)) {
            final User user = consumerClient.getUser(userID);
            if (user != null && !HTTextUtils.isEmpty(user.getPhone())) {
                // Set up when the ripple finishes. The user object captured at bind time is
                // checked again for a phone number at tap time.
                view.userContactNumberRippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        if (!HTTextUtils.isEmpty(user.getPhone())) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            Uri uri = Uri.parse("tel:" + user.getPhone());
                            intent.setData(uri);
                            // Opens the dialer with a tel: URI. If no activity handles it, a
                            // second dial intent with the same action and URI is tried before a
                            // toast is shown.
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException activityException) {
                                try {
                                    final Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
                                    context.startActivity(callIntent);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(context, "Please install a phone application", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        // The host callback is notified after every completed ripple, whether or
                        // not a dialer opened, with null as its second argument.
                        if (mapFragmentCallback != null && mapFragmentCallback.get() != null) {
                            mapFragmentCallback.get().onCallButtonClicked(draneTecMapFragment, null);
                        }
                    }
                });
                view.userContactNumberRippleView.setVisibility(View.VISIBLE);
            } else {
                view.userContactNumberRippleView.setVisibility(View.GONE);
            }
        } else {
            view.userContactNumberRippleView.setVisibility(View.GONE);
        }
    }

    private void updateExpandedLayout(ViewHolder viewHolder, String actionID, String userID) {
        // Without an Action object for this ID, the expanded area keeps whatever it last showed.
        Action action = consumerClient.getAction(actionID);
        if (action == null) {
            return;
        }
        updateLiveLayout(viewHolder, actionID, userID);

        updateActionSummaryDetail(viewHolder, action);

        // Runs last, so its hiding of the user-info layout overrides what updateUserInfo chose.
        updateBottomLayout(viewHolder, userID, actionID);
    }

    private void updateLiveLayout(ViewHolder view, final String actionID, final String userID) {
        // Hides the user-info layout, the live stats and the separate last-updated line when user
        // info is turned off for this action or the user is unknown. This check also means
        // updateUserInfo is only reached with a non-null user.
        if (!mapAdapter.showUserInfoForActionID(draneTecMapFragment, actionID) || consumerClient.getUser(userID) == null) {
            view.userInfoLayout.setVisibility(View.GONE);
            view.userExtraInfoLayout.setVisibility(View.GONE);
            view.userLastUpdatedTimeSeparate.setVisibility(View.GONE);
            return;
        }

        if (!consumerClient.isActionCompleted(actionID)) {
            // Speed is refreshed only when the user has a last location; otherwise the speed text
            // keeps its earlier value.
            if (consumerClient.getUser(userID) != null && consumerClient.getUser(userID).getLastLocation() != null) {
                Float speed = consumerClient.getUser(userID).getDisplay().getSpeed();
                String distanceUnit = consumerClient.getAction(actionID).getDistanceUnit();

                // The factors match conversion from metres per second: a speed of 10 shows
                // round(22.4) = 22 mph, or round(36.0) = 36 kmph. A null or negative speed shows 0
                // in the chosen unit.
                if (speed != null && speed >= 0) {
                    if (!HTTextUtils.isEmpty(distanceUnit) && distanceUnit.equalsIgnoreCase("mi")) {
                        view.speedTextView.setText(String.valueOf(Math.round(speed * 2.24)) + " mph");
                    } else {
                        view.speedTextView.setText(String.valueOf(Math.round(speed * 3.6)) + " kmph");
                    }
                } else {
                    if (!HTTextUtils.isEmpty(distanceUnit) && distanceUnit.equalsIgnoreCase("mi")) {
                        view.speedTextView.setText("0 mph");
                    } else {
                        view.speedTextView.setText("0 kmph");
                    }

                }
            }

            // The handler is created only once per action and reused across rebinds, because the
            // runnable map refers to callbacks posted on it.
            if (elapsedTimeHandler.get(actionID) == null) {
                elapsedTimeHandler.put(actionID, new Handler());
            }

            // Restarted on every bind. The previous runnable for the action is cancelled inside,
            // so only one ticker per action stays posted.
            startElapsedTimeTimer(view, actionID);

            String distanceTravelled = consumerClient.getActionDistanceString(context, actionID);
            if (!HTTextUtils.isEmpty(distanceTravelled)) {
                view.distanceTravelledTextView.setText(distanceTravelled);
            } else {
                // With no distance string, it shows "0" followed by the unit from the action's
                // display data.
                view.distanceTravelledTextView.setText("0 " + consumerClient.getAction(actionID).getActionDisplay().getDistanceUnit());
            }

            // A missing battery value is shown as "0%".
            Integer battery = consumerClient.getUser(userID).getDisplay().getBattery();
            if (battery != null) {
                view.batteryTextView.setText(battery + "%");
            } else {
                view.batteryTextView.setText("0%");
            }

            view.userExtraInfoLayout.setVisibility(View.VISIBLE);
        } else {
            // A completed action stops its ticker. Whenever a runnable exists for an action, a
            // handler exists too, because both are only filled on the live path and both are
            // cleared together.
            if (elapsedTimeRunnable.get(actionID) != null) {
                elapsedTimeHandler.get(actionID).removeCallbacks(elapsedTimeRunnable.get(actionID));
            }
            view.userExtraInfoLayout.setVisibility(View.GONE);
        }

        // Always runs after the live stats, so the same early-return check protects it.
        updateUserInfo(view, actionID, userID);
    }

    /**
     * Starts a one-second ticker that shows the action's elapsed time. Its local count starts from
     * the action's current duration and grows by 1000 ms per tick. When the action completes, it
     * takes the final duration from the client and stops.
     */
    private void startElapsedTimeTimer(final ViewHolder view, final String actionID) {
        if (!HTTextUtils.isEmpty(actionID)) {
            // Formatting milliseconds since the epoch in UTC turns them into a duration: 3,725,000
            // ms shows 01:02:05. HH wraps after 23, so 25 hours (90,000,000 ms) shows 01:00:00.
            final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A one-element array lets the anonymous runnable change the count, since captured
            // locals must be effectively final.
            final long[] milliSeconds = new long[]{consumerClient.getAction(actionID).getCurrentDurationInMilliSeconds()};

            if (elapsedTimeRunnable != null && elapsedTimeRunnable.get(actionID) != null) {
                elapsedTimeHandler.get(actionID).removeCallbacks(elapsedTimeRunnable.get(actionID));
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Stops without rescheduling if the holder or its text view is missing.
                    if ((view == null || view.elapsedTimeTextView == null) && elapsedTimeHandler != null && elapsedTimeHandler.get(actionID) != null) {
                        elapsedTimeHandler.get(actionID).removeCallbacks(this);
                        return;
                    } else if (consumerClient.isActionCompleted(actionID)) {
                        milliSeconds[0] = consumerClient.getAction(actionID).getCurrentDurationInMilliSeconds();
                    } else {
                        milliSeconds[0] = milliSeconds[0] + 1000;
                    }
                    String formattedTime = df.format(new Date(milliSeconds[0]));
                    if (!HTTextUtils.isEmpty(formattedTime)) {

                        view.elapsedTimeTextView.setText(formattedTime);
                    } else {
                        view.elapsedTimeTextView.setText("00:00:00");
                    }


                    // Reposts itself every second until the action completes, then removes itself.
                    if (consumerClient.isActionCompleted(actionID)) {
                        elapsedTimeHandler.get(actionID).removeCallbacks(this);
                    } else {
                        elapsedTimeHandler.get(actionID).postDelayed(this, 1000);
                    }
                }
            };
            // Stored before posting so a later rebind or completion can find and cancel it. The
            // first tick comes one second later, so the text shows its previous value until then.
            elapsedTimeRunnable.put(actionID, runnable);
            elapsedTimeHandler.get(actionID).postDelayed(elapsedTimeRunnable.get(actionID), 1000);
        }
    }

    private void updateUserInfo(ViewHolder view, final String actionID, final String userID) {
        final User user = consumerClient.getUser(userID);
        // An empty name leaves the whole user-info section as it was, including the photo and the
        // last-updated lines.
        if (!HTTextUtils.isEmpty(user.getName())) {
            view.userName.setText(Utils.toCamelCase(user.getName()));


            // The image view is tagged with the user whose image it holds: it is set and
            // downloaded the first time a view shows a user. Later rebinds to that user do not
            // start another download or reset the image.
            if (!userID.equals(view.userProfileImage.getTag())) {
                view.userProfileImage.setTag(userID);
                view.userProfileImage.setImageResource(R.drawable.ht_profile_image);
                if (user.getPhoto() != null) {
                    new HTDownloadImageTask(view.userProfileImage, context).execute(user.getPhoto());
                }
            }

            // The age of the last heartbeat is shown only while the action is ongoing. 150,000 ms
            // gives 150 s and 2 minutes, so "Last updated 2 minutes ago"; 45,000 ms gives "Last
            // updated 45 seconds ago".
            if (user.getLastHeartbeatAt() != null && !consumerClient.isActionCompleted(actionID)) {
                long diff = (new Date()).getTime() - user.getLastHeartbeatAt().getTime();
                long diffInSeconds = diff / 1000;
                int timeInMinutes = (int) (diffInSeconds / 60);

                // With the live sharing view, the user-info layout is hidden and the age goes on
                // the separate line. Without it, the age appears inside the user-info layout.
                if (mapAdapter.enableLiveLocationSharingView()) { // if live location sharing view is enabled
                    if (userList.contains(userID)) {
                        view.userInfoLayout.setVisibility(View.GONE);
                        view.userLastUpdatedTimeSeparate.setVisibility(View.VISIBLE);
                        if (timeInMinutes > 0) {
                            view.userLastUpdatedTimeSeparate.setText("Last updated " + timeInMinutes + " minutes ago");
                        } else {
                            view.userLastUpdatedTimeSeparate.setText("Last updated " + diffInSeconds + " seconds ago");
                        }
                    }
                } else {
                    view.userInfoLayout.setVisibility(View.VISIBLE);
                    view.userLastUpdatedTime.setVisibility(View.VISIBLE);
                    if (timeInMinutes > 0) {
                        view.userLastUpdatedTime.setText("Last updated " + timeInMinutes + " minutes ago");
                    } else {
                        view.userLastUpdatedTime.setText("Last updated " + diffInSeconds + " seconds ago");
                    }
                }
            } else {
                // With no heartbeat, or once the action is completed, both last-updated lines are
                // hidden; only a completed action also shows the user-info layout.
                if (consumerClient.isActionCompleted(actionID)) {
                    view.userInfoLayout.setVisibility(View.VISIBLE);
                }
                view.userLastUpdatedTimeSeparate.setVisibility(View.GONE);
                view.userLastUpdatedTime.setVisibility(View.GONE);
            }
        }
    }

    private void updateActionSummaryDetail(final ViewHolder view, final Action action) {
        // The summary needs the client's go-ahead for the action's status, and then either the map
        // adapter's summary switch or the live sharing view with exactly one user ID.
        boolean isShowSummary = consumerClient.showSummaryForActionStatus(action.getId());
        if (isShowSummary && (mapAdapter.showActionSummaryForActionID(draneTecMapFragment, action.getId()) ||
                (mapAdapter.enableLiveLocationSharingView() && consumerClient.getUserIDs().size() == 1))) {

            // Each place is filled only when it has an address. The short name is preferred unless
            // it is empty or all digits, in which case the address is shown. With no address, the
            // fields keep their earlier text and listeners.
            String completedAddress = ActionUtils.getCompletedPlaceAddress(action);
            if (!HTTextUtils.isEmpty(completedAddress)) {
                String completedName = ActionUtils.getCompletedPlaceName(action);
                if (!HTTextUtils.isEmpty(completedName) && !TextUtils.isDigitsOnly(completedName)) {
                    view.actionEndAddressTextView.setText(completedName);
                } else {
                    view.actionEndAddressTextView.setText(ActionUtils.getCompletedPlaceAddress(action));
                }
                view.actionEndTimeTextView.setText(action.getActionEndTimeDisplayString());

                // Tapping the time forwards to the address, so both toggle the same way.
                view.actionEndTimeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.actionEndAddressTextView.performClick();
                    }
                });

                // Toggles between the full address ("open") and the short place name ("close")
                view.actionEndAddressTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag starts out null, so the first tap takes the "close" branch and
                        // only sets the one-line short form. Later taps switch between five lines
                        // with the full address and one line with the short form, and the arrow
                        // icon changes with them.
                        if (view.actionEndAddressTextView.getTag() != null && view.actionEndAddressTextView.getTag().equals("close")) {
                            view.actionEndAddressTextView.setText(ActionUtils.getCompletedPlaceAddress(action));
                            view.actionEndAddressTextView.setMaxLines(5);
                            view.actionEndAddressTextView.setTag("open");
                            view.actionEndAddressTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_18dp, 0);
                        } else {
                            String completedName = ActionUtils.getCompletedPlaceName(action);
                            if (!HTTextUtils.isEmpty(completedName) && !TextUtils.isDigitsOnly(completedName)) {
                                view.actionEndAddressTextView.setText(completedName);
                            } else {
                                view.actionEndAddressTextView.setText(ActionUtils.getCompletedPlaceAddress(action));
                            }
                            view.actionEndAddressTextView.setMaxLines(1);
                            view.actionEndAddressTextView.setTag("close");
                            view.actionEndAddressTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_18dp, 0);
                        }
                    }
                });
            }

            // The start place follows the same rules as the end place: short name unless empty or
            // all digits, a time that forwards taps to the address, and an open or close toggle
            // driven by the tag.
            String startedAddress = ActionUtils.getStartedPlaceAddress(action);
            if (!HTTextUtils.isEmpty(startedAddress)) {
                String startedName = ActionUtils.getStartedPlaceName(action);
                if (!HTTextUtils.isEmpty(startedName) && !TextUtils.isDigitsOnly(startedName)) {
                    view.actionStartAddressTextView.setText(startedName);
                } else {
                    view.actionStartAddressTextView.setText(ActionUtils.getStartedPlaceAddress(action));
                }
                view.actionStartTimeTextView.setText(action.getActionStartTimeDisplayString());

                // Listeners are created again on each bind, so they always refer to the Action
                // from the latest bind.
                view.actionStartTimeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.actionStartAddressTextView.performClick();
                    }
                });

                view.actionStartAddressTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (view.actionStartAddressTextView.getTag() != null && view.actionStartAddressTextView.getTag().equals("close")) {
                            view.actionStartAddressTextView.setText(ActionUtils.getStartedPlaceAddress(action));
                            view.actionStartAddressTextView.setMaxLines(5);
                            view.actionStartAddressTextView.setTag("open");
                            view.actionStartAddressTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_18dp, 0);
                        } else {
                            String startedName = ActionUtils.getStartedPlaceName(action);
                            if (!HTTextUtils.isEmpty(startedName) && !TextUtils.isDigitsOnly(startedName)) {
                                view.actionStartAddressTextView.setText(startedName);
                            } else {
                                view.actionStartAddressTextView.setText(ActionUtils.getStartedPlaceAddress(action));
                            }
                            view.actionStartAddressTextView.setMaxLines(1);
                            view.actionStartAddressTextView.setTag("close");
                            view.actionStartAddressTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_18dp, 0);
                        }
                    }
                });
            }

            // Shown once the condition holds, even if neither place had an address to fill in.
            view.actionSummaryLayout.setVisibility(View.VISIBLE);

        } else {
            view.actionSummaryLayout.setVisibility(View.GONE);
        }
    }

    private void updateBottomLayout(ViewHolder viewHolder, String userID, String actionID) {
        // With the live sharing view and a known user, the user-info layout is always hidden here,
        // overriding updateUserInfo, which may have shown it for a completed action.
        if (mapAdapter.enableLiveLocationSharingView() && consumerClient.getUser(userID) != null) {
            viewHolder.userInfoLayout.setVisibility(View.GONE);

            // On the device user's own page, and only if that user is in the page list, the
            // separate last-updated line is hidden as well.
            if (userList.contains(DraneTec.getUserId()) && userID.equals(DraneTec.getUserId())) {
                viewHolder.userLastUpdatedTimeSeparate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops every elapsed-time ticker. After this, a later live bind creates a new handler and a
     * new ticker for its action.
     */
    public void onDestroyAdapter() {
        if (elapsedTimeHandler != null && elapsedTimeHandler.size() > 0) {
            for (Handler handler : elapsedTimeHandler.values()) {
                if (handler != null) {
                    // A null token removes every pending callback and message on the handler,
                    // including runnables not tracked in elapsedTimeRunnable.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }
        // Both maps are emptied together, which keeps the rule that a tracked runnable always has
        // a handler.
        elapsedTimeRunnable.clear();
        elapsedTimeHandler.clear();
    }
}
