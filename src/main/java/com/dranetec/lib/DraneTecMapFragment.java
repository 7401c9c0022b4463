/*
 * Keeps one set of map objects per user id in maps: a marker, a trail polyline with its point
 * list, a pulse circle and its animator. A single list, currentLatLngList, holds every point
 * drawn, and the camera is fitted to it. Data comes in two ways: ConsumerClient reports changes to
 * onActionsChanged, which refills userList in place for the card adapter and calls updateMap, and
 * the device's own fix arrives through CurrentLocationForCurrentUser; both end in
 * updateUserMarker. The map arrives asynchronously, so each map step returns while it is null, and
 * onMapReady redraws once it is set. Listeners, the refresh loop and pulses live only between
 * onResume and onPause, and onDestroyView drops the map objects so that a new view starts from
 * none.
 */
package com.dranetec.lib;

import android.animation.ValueAnimator;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.consumer.ConsumerClient;
import com.dranetec.lib.internal.consumer.ViewPagerAdapter;
import com.dranetec.lib.internal.consumer.ViewPagerLLSAdapter;
import com.dranetec.lib.internal.consumer.utils.CurrentLocationForCurrentUser;
import com.dranetec.lib.internal.consumer.view.LiveLocationSharingSummaryView;
import com.dranetec.lib.internal.consumer.view.MarkerAnimation;
import com.dranetec.lib.internal.consumer.view.SelectExpectedPlace.PlaceResult;
import com.dranetec.lib.internal.consumer.view.SelectExpectedPlace.PlaceResultHelper;
import com.dranetec.lib.internal.consumer.view.SelectExpectedPlace.SelectExpectedPlaceView;
import com.dranetec.lib.internal.consumer.view.WrappingViewPager;
import com.dranetec.lib.models.Action;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.ExpandedUser;
import com.dranetec.lib.models.GeoJSONLocation;
import com.dranetec.lib.models.Place;
import com.dranetec.lib.models.SuccessResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the users of the actions ConsumerClient tracks: a marker per user at the last location,
 * moved as refreshes bring new ones, and a card per user below the map. With live location
 * sharing the cards are the compact ones, the destination of the shared collection can be changed
 * from the place picker on top, and a summary opens once every action is completed. While the
 * fragment is resumed the tracked actions are fetched again every REFRESH_INTERVAL_MS.
 */
public class DraneTecMapFragment extends Fragment implements OnMapReadyCallback, ConsumerClient.OnActionsChangedListener {
    private static final String TAG = DraneTecMapFragment.class.getSimpleName();
    private static final long REFRESH_INTERVAL_MS = 5000;
    /**
     * Passed to MarkerAnimation.animateMarker for each move between two different positions.
     */
    private static final float MARKER_ANIMATION_DURATION_MS = 1000;
    /**
     * Each pulse grows from 0 to this radius, then starts again at 0 (ValueAnimator's default
     * repeat mode).
     */
    private static final float PULSE_RADIUS_METRES = 50;
    private static final long PULSE_DURATION_MS = 1500;
    private static final String SUMMARY_TAG = "live_location_sharing_summary";

    /**
     * Defaults to a plain DraneTecMapAdapter, so the standard, non-sharing view is used unless
     * setMapAdapter ran first.
     */
    private DraneTecMapAdapter mapAdapter = new DraneTecMapAdapter();
    private final MapFragmentCallback mapFragmentCallback = new MapFragmentCallback();
    private ConsumerClient consumerClient;
    private GoogleMap map;
    private WrappingViewPager viewPager;
    private SelectExpectedPlaceView selectExpectedPlaceView;
    private PagerAdapter pagerAdapter;
    /**
     * The same list object is handed to the pager adapter, so it is refilled in place rather than
     * replaced.
     */
    private final List<String> userList = new ArrayList<>();
    /**
     * This map and the next four are keyed by user id and are filled together when a user's marker
     * first appears.
     */
    private final Map<String, Marker> userMarkers = new HashMap<>();
    private final Map<String, Polyline> userPolylines = new HashMap<>();
    private final Map<String, List<LatLng>> userPaths = new HashMap<>();
    private final Map<String, Circle> pulseCircles = new HashMap<>();
    private final Map<String, ValueAnimator> pulseAnimators = new HashMap<>();
    /**
     * Only ever appended to while the view lives, and never deduplicated; onDestroyView empties
     * it.
     */
    private final List<LatLng> currentLatLngList = new ArrayList<>();
    /**
     * A Handler made without a looper uses the looper of the thread that creates the fragment, so
     * the refresh runs on that thread.
     */
    private final Handler handler = new Handler();
    private final CurrentLocationForCurrentUser currentLocationForCurrentUser = new CurrentLocationForCurrentUser();
    /**
     * The device's last fix, null until the first one arrives; it stays set across pause and
     * resume.
     */
    private LatLng currentUserLatLng;
    /**
     * Never reset, so the summary opens at most once per fragment instance, even when the view is
     * recreated.
     */
    private boolean summaryShown;

    /**
     * Reposts itself after each refresh; onResume posts it and onPause removes it, so it runs only
     * while the fragment is resumed.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            consumerClient.refreshActions(null);
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Takes effect for views created after the call.
     */
    public void setMapAdapter(DraneTecMapAdapter mapAdapter) {
        this.mapAdapter = mapAdapter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dranetec_map_fragment, container, false);
        // The shared client from DraneTec, built on first use; DraneTec.initialize must already
        // have run.
        consumerClient = DraneTec.getConsumerClient();
        viewPager = (WrappingViewPager) view.findViewById(R.id.view_pager);
        selectExpectedPlaceView = (SelectExpectedPlaceView) view.findViewById(R.id.select_expected_place_view);
        // The mode is read here once per view: a later setMapAdapter with another mode affects
        // later adapter calls, but not the pager or the picker, until the view is recreated.
        if (mapAdapter.enableLiveLocationSharingView()) {
            pagerAdapter = new ViewPagerLLSAdapter(this, consumerClient, mapAdapter, mapFragmentCallback, userList);
            selectExpectedPlaceView.setVisibility(View.VISIBLE);
            initPlacePicker();
        } else {
            pagerAdapter = new ViewPagerAdapter(this, consumerClient, mapAdapter, mapFragmentCallback, userList);
        }
        viewPager.setAdapter(pagerAdapter);
        ((MapView) view.findViewById(R.id.map)).getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Actions may have arrived before the map, so whatever userList already holds is drawn
        // now.
        map = googleMap;
        updateMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so neither client changes nor device fixes reach
        // a paused fragment.
        consumerClient.setOnActionsChangedListener(this);
        currentLocationForCurrentUser.setLocationListenerForCurrentUser(new CurrentLocationForCurrentUser.LocationListenerForCurrentUser() {
            @Override
            public void OnCurrentLocationChanged(DraneTecLocation draneTecLocation) {
                // getLatLng may be null; then only the stored fix changes and no marker moves.
                currentUserLatLng = draneTecLocation.getLatLng();
                // Only an existing marker is moved here; the device user's first marker comes from
                // updateMap, once that user is in userList.
                if (currentUserLatLng != null && userMarkers.containsKey(DraneTec.getUserId())) {
                    updateUserMarker(DraneTec.getUserId(), currentUserLatLng);
                }
            }
        });
        // Draws what the client already holds at once, instead of waiting for the first refresh.
        onActionsChanged();
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The refresh is removed first, so no posted run fires after the listener is gone.
        handler.removeCallbacks(refreshRunnable);
        consumerClient.setOnActionsChangedListener(null);
        currentLocationForCurrentUser.removeLocationListenerForCurrentUser();
        // Only the animators are stopped and forgotten; the circles stay on the map at their last
        // radius, and a later startPulse for a user builds a new animator, since none is stored.
        for (ValueAnimator animator : pulseAnimators.values()) {
            animator.cancel();
        }
        pulseAnimators.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each adapter type has its own onDestroyAdapter, so the instance is checked against both.
        if (pagerAdapter instanceof ViewPagerAdapter) {
            ((ViewPagerAdapter) pagerAdapter).onDestroyAdapter();
        } else if (pagerAdapter instanceof ViewPagerLLSAdapter) {
            ((ViewPagerLLSAdapter) pagerAdapter).onDestroyAdapter();
        }
        // The markers and shapes belonged to the destroyed map, so the maps are emptied and a new
        // view re-adds everything; the animators were already cleared by onPause, which runs
        // before this.
        map = null;
        userMarkers.clear();
        userPolylines.clear();
        userPaths.clear();
        pulseCircles.clear();
        currentLatLngList.clear();
    }

    /**
     * Redraws cards and markers from ConsumerClient; in live location sharing also the
     * destination, and the summary once every action is completed.
     */
    @Override
    public void onActionsChanged() {
        // Without a view the pager and the picker are gone, so the update is skipped.
        if (getView() == null) {
            return;
        }
        userList.clear();
        userList.addAll(consumerClient.getUserIDs());
        pagerAdapter.notifyDataSetChanged();
        updateMap();
        if (mapAdapter.enableLiveLocationSharingView()) {
            showExpectedPlace();
            // Null action ids mean nothing has loaded yet, so the completion test is not run then.
            if (!summaryShown && consumerClient.getActionIDs() != null && consumerClient.areAllActionsCompleted()) {
                showSummary();
            }
        }
    }

    private void updateMap() {
        // Null before onMapReady and after onDestroyView; onMapReady calls this again, so nothing
        // is lost.
        if (map == null) {
            return;
        }
        for (String userID : userList) {
            // Users with no record or no last location get no marker.
            ExpandedUser user = consumerClient.getUser(userID);
            // The device's own fix is never older than what the server last heard from it.
            if (currentUserLatLng != null && userID.equals(DraneTec.getUserId())) {
                updateUserMarker(userID, currentUserLatLng);
            } else if (user != null && user.getLastLocation() != null && user.getLastLocation().getLatLng() != null) {
                updateUserMarker(userID, user.getLastLocation().getLatLng());
            }
        }
    }

    /**
     * Puts a new user's marker at the location, or moves and turns the existing one towards it.
     */
    private void updateUserMarker(String userID, LatLng latLng) {
        Marker marker = userMarkers.get(userID);
        // A first sighting sets up the marker, a one-point trail, the pulse and a camera fit in
        // one go.
        if (marker == null) {
            userMarkers.put(userID, map.addMarker(new MarkerOptions().position(latLng)));
            userPolylines.put(userID, map.addPolyline(new PolylineOptions().add(latLng)));
            List<LatLng> path = new ArrayList<>();
            path.add(latLng);
            userPaths.put(userID, path);
            // Only a marker's first position is added here; later points come through
            // updateCurrentLatLngList.
            currentLatLngList.add(latLng);
            addMarkerPulse(latLng, userID);
            startPulse(false, userID);
            updateMapPadding();
        } else if (!Utils.isLatLngEqual(marker.getPosition(), latLng)) {
            // The marker turns to the bearing from its old position to the new one before it is
            // moved.
            MarkerAnimation.rotateMarker(marker, bearing(marker.getPosition(), latLng), mapAdapter.enableLiveLocationSharingView());
            MarkerAnimation.animateMarker(this, handler, userID, marker, userPolylines.get(userID), userPaths.get(userID),
                    latLng, MARKER_ANIMATION_DURATION_MS);
        }
    }

    /**
     * Degrees east of true north, between -180 and 180: from (0, 0) to (0, 1) gives about 90, and
     * to (0, -1) about -90.
     */
    private static float bearing(LatLng from, LatLng to) {
        Location start = new Location("");
        start.setLatitude(from.latitude);
        start.setLongitude(from.longitude);
        Location end = new Location("");
        end.setLatitude(to.latitude);
        end.setLongitude(to.longitude);
        return start.bearingTo(end);
    }

    /**
     * Adds a point drawn by a marker animation to the points updateMapPadding fits the camera to.
     */
    public void updateCurrentLatLngList(LatLng latLng) {
        currentLatLngList.add(latLng);
    }

    /**
     * Puts the user's pulse circle at the point, making it the first time.
     */
    public void addMarkerPulse(LatLng latLng, String userID) {
        // Without a map no circle can be made; startPulse then finds none and does nothing.
        if (map == null) {
            return;
        }
        Circle circle = pulseCircles.get(userID);
        if (circle == null) {
            // A new circle starts at radius 0, so it stays invisible until startPulse animates it.
            pulseCircles.put(userID, map.addCircle(new CircleOptions().center(latLng).radius(0)));
        } else {
            circle.setCenter(latLng);
        }
    }

    /**
     * Starts the user's pulse growing again and again from the marker; a pulse already running is
     * restarted only when the marker moved.
     */
    public void startPulse(boolean markerMoved, String userID) {
        final Circle circle = pulseCircles.get(userID);
        ValueAnimator running = pulseAnimators.get(userID);
        // There is nothing to animate without a circle, and a running pulse is left alone unless
        // the marker moved.
        if (circle == null || (running != null && running.isRunning() && !markerMoved)) {
            return;
        }
        if (running != null) {
            // The old animator is stopped so that two animators do not set the same circle's
            // radius at once.
            running.cancel();
        }
        // One cycle grows the radius from 0 to 50 metres in 1500 ms, with ValueAnimator's default
        // ease in and out, and repeats until it is cancelled in onPause or by a restart.
        ValueAnimator animator = ValueAnimator.ofFloat(0, PULSE_RADIUS_METRES);
        animator.setDuration(PULSE_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circle.setRadius((float) animation.getAnimatedValue());
            }
        });
        pulseAnimators.put(userID, animator);
        animator.start();
    }

    /**
     * Keeps the map clear of the cards (and of the place picker) and fits the camera to every
     * point drawn: the markers' first positions and the trails they were moved along.
     */
    public void updateMapPadding() {
        // Both heights come from views, so without a view there is nothing to measure; before
        // layout they read 0.
        if (map == null || getView() == null) {
            return;
        }
        // The top padding is the picker's height only while the picker is visible, which happens
        // only in live location sharing.
        int top = selectExpectedPlaceView.getVisibility() == View.VISIBLE ? selectExpectedPlaceView.getHeight() : 0;
        map.setPadding(0, top, 0, viewPager.getHeight());
        // Before any marker there are no bounds to fit, though the padding is still set.
        if (currentLatLngList.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng latLng : currentLatLngList) {
            builder.include(latLng);
        }
        // The fit leaves four times margin_base, in pixels, between the outermost points and the
        // padded edges.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                getResources().getDimensionPixelSize(R.dimen.margin_base) * 4));
    }

    private void initPlacePicker() {
        // Both submitting and each change of text start a search; searchPlaces ignores blank text.
        selectExpectedPlaceView.setOnQueryTextListener(new SelectExpectedPlaceView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchPlaces(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchPlaces(newText);
                return true;
            }
        });
        selectExpectedPlaceView.setSearchViewListener(new SelectExpectedPlaceView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
            }

            // Of the search view's events only the edit click does anything: it opens the place
            // selector.
            @Override
            public void onEditSearchViewClicked() {
                selectExpectedPlaceView.openPlaceSelectorView();
            }
        });
        selectExpectedPlaceView.setButtonListener(new SelectExpectedPlaceView.ButtonListener() {
            @Override
            public void OnEmptyButtonClicked() {
            }

            @Override
            public void OnBackButtonClicked() {
            }

            @Override
            public void onItemClicked(Place place) {
                changeExpectedPlace(place);
            }

            @Override
            public void onMyLocationClicked(boolean myLocation) {
                // Ignored until the device has reported a fix.
                if (currentUserLatLng != null) {
                    selectExpectedPlaceView.closeSearch();
                    changeExpectedPlace(placeAt(currentUserLatLng, getString(R.string.your_location)));
                }
            }

            @Override
            public void onChooseOnMapClicked() {
                if (map != null) {
                    selectExpectedPlaceView.closeSearch();
                    // The camera target is the centre of the shown map; the place gets no name.
                    changeExpectedPlace(placeAt(map.getCameraPosition().target, null));
                }
            }
        });
    }

    /**
     * Only location and name are set, so the address stays unset.
     */
    private static Place placeAt(LatLng latLng, String name) {
        Place place = new Place();
        place.setLocation(new GeoJSONLocation(latLng));
        place.setName(name);
        return place;
    }

    private void searchPlaces(String query) {
        // Empty and whitespace-only queries start no search, so no progress is shown for them.
        if (HTTextUtils.isEmpty(query) || query.trim().isEmpty()) {
            return;
        }
        selectExpectedPlaceView.showProgress();
        // The last device fix, possibly null, is passed along with the query.
        PlaceResultHelper.find(getContext(), query, new DraneTecCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(@NonNull SuccessResponse successResponse) {
                // The answer can come after the view is gone, so it is applied only while a view
                // exists.
                if (getView() != null) {
                    selectExpectedPlaceView.hideProgress();
                    selectExpectedPlaceView.setSuggestions((List<PlaceResult>) successResponse.getResponseObject());
                }
            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {
                // A failed search is only logged; the progress is hidden and the old suggestions
                // stay.
                HyperLog.e(TAG, "Place search failed: " + errorResponse.getErrorMessage());
                if (getView() != null) {
                    selectExpectedPlaceView.hideProgress();
                }
            }
        }, currentUserLatLng);
    }

    /**
     * Makes the place the expected place of every action in the tracked collection, remembers it
     * among the recent places and fetches the actions again.
     */
    private void changeExpectedPlace(final Place place) {
        // The change targets the whole collection the client tracks, not a single action.
        DraneTec.updateActionPlaceByCollectionId(consumerClient.getCollectionId(), place, new DraneTecCallback() {
            @Override
            public void onSuccess(@NonNull SuccessResponse successResponse) {
                // The place is remembered only after the server has accepted it, and the actions
                // are then fetched again so the change can show.
                consumerClient.getUserPreferences().setRecentPlace(place);
                consumerClient.refreshActions(null);
            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {
                HyperLog.e(TAG, "Changing the expected place failed: " + errorResponse.getErrorMessage());
            }
        });
    }

    /**
     * Shows the expected place of the first tracked action that has one.
     */
    private void showExpectedPlace() {
        List<String> actionIDs = consumerClient.getActionIDs();
        if (actionIDs == null) {
            return;
        }
        // Actions without a place are skipped; if none has one, the header keeps its previous
        // text.
        for (String actionID : actionIDs) {
            Action action = consumerClient.getAction(actionID);
            if (action != null && action.getExpectedPlace() != null) {
                selectExpectedPlaceView.expectedPlaceName.setText(action.getExpectedPlace().getName());
                selectExpectedPlaceView.expectedPlaceAddress.setText(action.getExpectedPlace().getAddress());
                return;
            }
        }
    }

    private void showSummary() {
        // Set first, so a refresh that arrives while the dialog is open does not show a second
        // one.
        summaryShown = true;
        LiveLocationSharingSummaryView summaryView = new LiveLocationSharingSummaryView();
        Bundle arguments = new Bundle();
        // The ids are copied into an ArrayList, the type that Bundle.putStringArrayList takes.
        arguments.putStringArrayList("user_id", new ArrayList<>(consumerClient.getUserIDs()));
        summaryView.setArguments(arguments);
        summaryView.show(getChildFragmentManager(), SUMMARY_TAG);
    }
}
