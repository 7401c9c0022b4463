/*
 * Runs the SDK's example activity under Robolectric against a local HTTP API and checks what the
 * consumer cards, sharing summary, placeline, place picker and map markers show, then calls
 * ConsumerClient directly. Each test first posts its fixtures (users, actions, location and
 * activity events, completions) over HttpURLConnection with the consumer key. It then launches the
 * activity with action ids in the intent and polls with runUntil, which advances the main looper
 * so the SDK's replies are applied. setUp initializes the SDK and makes a new user current;
 * tearDown takes any launched activity through pause, stop and destroy.
 */
package com.dranetec.lib.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetec.lib.DraneTec;
import com.dranetec.lib.DraneTecMapAdapter;
import com.dranetec.lib.DraneTecMapFragment;
import com.dranetec.lib.R;
import com.dranetec.lib.SdkTestBase;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.internal.common.util.DateTimeUtility;
import com.dranetec.lib.internal.consumer.ConsumerClient;
import com.dranetec.lib.internal.consumer.ViewPagerAdapter;
import com.dranetec.lib.internal.consumer.ViewPagerLLSAdapter;
import com.dranetec.lib.internal.consumer.utils.HTDownloadImageTask;
import com.dranetec.lib.internal.consumer.view.MarkerAnimation;
import com.dranetec.lib.internal.consumer.view.SelectExpectedPlace.PlaceResultHelper;
import com.dranetec.lib.internal.consumer.view.SelectExpectedPlace.SelectExpectedPlaceView;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.SuccessResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consumer views run from the SDK's example against the DraneTec API stand-in, then the
 * ConsumerClient rules they rest on.
 */
public class ExampleActivityTest extends SdkTestBase {
    /**
     * The three points lie on almost the same latitude, each east of the last. From MAJESTIC to
     * CUBBON_PARK the longitude gap of 0.0216° at about 108.5 km per degree near 13° N is roughly
     * 2.3 km.
     */
    private static final double[] MAJESTIC = {12.9767, 77.5713};
    private static final double[] MIDWAY = {12.9765, 77.5821};
    private static final double[] CUBBON_PARK = {12.9763, 77.5929};
    /**
     * One minute in milliseconds, used to space fixture timestamps from now.
     */
    private static final long MINUTE = 60000;
    /**
     * Static so it keeps rising across every test in the run, which keeps lookup and collection
     * ids from repeating.
     */
    private static int count;

    /**
     * JUnit builds a new instance for each test, so every timestamp in one test is measured from
     * the same base.
     */
    private final long now = System.currentTimeMillis();
    private String userId;
    /**
     * Kept only so tearDown can take down whatever launch started.
     */
    private ActivityController<ExampleActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The key matches the token post sends, so the SDK and the fixture requests work with the
        // same data on the server.
        DraneTec.initialize(app, "pk_test_consumer");
        userId = createUser("Asha Rao");
        DraneTec.setUserId(userId);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cardShowsNameStatusAndEtaThenTimeTakenAndDistanceTravelled() throws Exception {
        String actionId = createAction(userId, "card-" + count);
        sendLocation(userId, MAJESTIC, now + 1000);
        final ExampleActivity activity = launch(false, actionId);
        // The card is filled in asynchronously, so it is polled until the ETA text appears before
        // the other fields are read.
        runUntil(() -> "ETA 4 min".equals(text(page(activity, 0), R.id.time)));
        assertEquals("Asha Rao", text(page(activity, 0), R.id.user_name));
        assertEquals("On the way", text(page(activity, 0), R.id.action_status));
        // 2.3 km is the straight gap from MAJESTIC to the expected place worked out at the
        // constants above.
        assertEquals("( 2.3 km away )", text(page(activity, 0), R.id.distance));

        sendLocation(userId, MIDWAY, now + 6 * MINUTE);
        sendLocation(userId, CUBBON_PARK, now + 11 * MINUTE);
        complete(actionId, now + 12 * MINUTE, CUBBON_PARK);
        // The card changes to time taken; 12 min matches the completion time set 12 × MINUTE after
        // now.
        runUntil(() -> "12 min".equals(text(page(activity, 0), R.id.time)));
        assertEquals("Completed", text(page(activity, 0), R.id.action_status));
        double metres = api.action(actionId).get("distance").getAsDouble();
        assertTrue(metres > 2000);
        // The expected text comes from the server's own distance, formatted to one decimal: for
        // example, 2345 m becomes "( 2.3 km )".
        assertEquals("( " + new DecimalFormat("#.#").format(metres / 1000) + " km )", text(page(activity, 0), R.id.distance));
    }

    @Test
    public void liveLocationSharingShowsCardsThenTheSummaryWhoseDoneButtonClosesIt() throws Exception {
        String friendId = createUser("Ravi Kumar");
        String mine = createAction(userId, "sharing-" + count);
        String theirs = createAction(friendId, "sharing-" + count);
        sendLocation(friendId, MAJESTIC, now + 1000);
        final ExampleActivity activity = launch(true, mine, theirs);
        // In sharing mode the other user's card name must read exactly the given first name,
        // because pageOf compares for equality; the summary below shows the full name.
        runUntil(() -> "4 min away".equals(text(pageOf(activity, "Ravi"), R.id.time)));
        assertTrue(pageOf(activity, "You") != null);

        complete(mine, now + MINUTE, CUBBON_PARK);
        complete(theirs, now + MINUTE, CUBBON_PARK);
        final DraneTecMapFragment fragment = mapFragment(activity);
        // The summary fragment is added only after both actions are complete, so the test polls
        // for its tag.
        runUntil(() -> fragment.getChildFragmentManager().findFragmentByTag("live_location_sharing_summary") != null);
        View summary = fragment.getChildFragmentManager().findFragmentByTag("live_location_sharing_summary").getView();
        assertEquals("You", text(summary.findViewById(R.id.you_card), R.id.user_name));
        assertEquals("Ravi Kumar", text(summary.findViewById(R.id.another_card), R.id.user_name));
        assertEquals("Completed", text(summary.findViewById(R.id.another_card), R.id.action_status));

        summary.findViewById(R.id.done_button).performClick();
        // Idling lets the fragment removal that the button starts be committed before the tag is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("live_location_sharing_summary"));
    }

    @Test
    public void aTappedCardExpandsItselfAndACompletedCardShowsItsRecordedDuration() throws Exception {
        String ravis = createAction(createUser("Ravi Kumar"), "tap-" + count);
        String meeras = createAction(createUser("Meera Iyer"), "tap-" + count);
        // The current user has no action here, so no card of their own.
        final ExampleActivity activity = launch(true, ravis, meeras);
        // Page 1 exists once its time text is bound, so both cards are clickable after this wait.
        runUntil(() -> page(activity, 1) != null && text(page(activity, 1), R.id.time) != null);
        page(activity, 0).findViewById(R.id.detail_view).performClick();
        page(activity, 1).findViewById(R.id.detail_view).performClick();
        assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.expanded_layout).getVisibility());

        complete(ravis, now + MINUTE, CUBBON_PARK);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Duration is in seconds, so ×1000 gives milliseconds, and UTC formatting shows it as a
        // clock: for example, 60 s becomes "00:01:00".
        final String recorded = clock.format(new Date(api.action(ravis).get("duration").getAsLong() * 1000));
        runUntil(() -> DraneTec.getConsumerClient().isActionCompleted(ravis));
        // After the client knows of the completion, one more idled second passes before the
        // elapsed-time text is compared.
        idleFor(Duration.ofSeconds(1));
        assertEquals(recorded, text(pageOf(activity, "Ravi"), R.id.elapsed_time));
    }

    /**
     * The pager adapters as a pager drives them: a page built before the ones left of it, built
     * again after it was destroyed, rebound to another user, and a host that lets a card expand
     * only once its action is completed.
     */
    @Test
    public void pagerAdaptersBuildPagesInAnyOrderWithTheirUsersPhotoAndLetACardExpandOnceAllowed() throws Exception {
        // A file URI to a drawable in the source tree lets the photo load from disk; the relative
        // path needs the module directory as working directory.
        final String photo = new File("src/main/res/drawable-xxhdpi/ic_trip.png").toURI().toString();
        String friendId = post("users/", "{\"name\":\"Ravi Kumar\",\"lookup_id\":\"photo-" + (++count) + "\",\"photo\":\"" + photo + "\"}")
                .get("id").getAsString();
        final String mine = createAction(userId, "p-" + count);
        final ExampleActivity activity = launch(false, mine, createAction(friendId, "p-" + count));
        runUntil(() -> page(activity, 1) != null);
        DraneTecMapFragment fragment = mapFragment(activity);
        final ConsumerClient client = DraneTec.getConsumerClient();
        List<String> users = new ArrayList<>(Arrays.asList(userId, friendId));
        ViewGroup container = new FrameLayout(activity);

        // A fresh adapter builds position 1 before position 0, the order a pager may use, and must
        // not fail.
        new ViewPagerAdapter(fragment, client, new DraneTecMapAdapter(), null, users).instantiateItem(container, 1);
        ViewPagerLLSAdapter lls = new ViewPagerLLSAdapter(fragment, client, new DraneTecMapAdapter(), null, users);
        final View first = (View) lls.instantiateItem(container, 1);
        lls.instantiateItem(container, 0);
        // showsPhoto counts only the very bitmap that the download task cached for this URL, so
        // this waits for the download to finish and be bound.
        runUntil(() -> showsPhoto(first, photo));
        lls.destroyItem(container, 1, first);
        // A page rebuilt after destroyItem must load the photo again.
        final View again = (View) lls.instantiateItem(container, 1);
        runUntil(() -> showsPhoto(again, photo));
        Collections.reverse(users);
        lls.getItemPosition(again);
        // After the list passed to the adapter is reversed, getItemPosition rebinds the page to
        // the user now at index 1, the current user with no photo, so the cached bitmap is no
        // longer shown.
        assertFalse(showsPhoto(again, photo));
        // Even with no map adapter, a page takes the full pager width.
        assertEquals(1f, new ViewPagerLLSAdapter(fragment, client, null, null, users).getPageWidth(0), 0f);

        // This host allows the summary, and so the expanding card, only once the action is
        // complete, and never shows user info.
        ViewPagerAdapter cards = new ViewPagerAdapter(fragment, client, new DraneTecMapAdapter() {
            @Override
            public boolean showActionSummaryForActionID(DraneTecMapFragment draneTecMapFragment, String actionID) {
                return client.isActionCompleted(actionID);
            }

            @Override
            public boolean showUserInfoForActionID(DraneTecMapFragment draneTecMapFragment, String actionID) {
                return false;
            }
        }, null, users);
        View card = (View) cards.instantiateItem(container, users.indexOf(userId));
        // While the action is still open the card gets no click listener, so tapping could not
        // expand it.
        assertFalse(card.findViewById(R.id.detail_view).hasOnClickListeners());
        complete(mine, now + MINUTE, CUBBON_PARK);
        runUntil(() -> client.isActionCompleted(mine));
        // getItemPosition rebinds the card, and now that the action is complete the listener is
        // attached.
        cards.getItemPosition(card);
        card.findViewById(R.id.detail_view).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.expanded_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void placelineListsTheSegmentsOfTheEventsTheUserSent() throws Exception {
        String stop = "stop-" + count, drive = "drive-" + count;
        // The stop runs from now−3 min to now−2 min, which gives the "1 min" below; the drive runs
        // from now−2 min to now−1 min, with a location fix at MIDWAY 90 s before now.
        post("sdk_data/bulk/", "[" + activityEvent("activity.started", stop, "stop", now - 3 * MINUTE, MAJESTIC)
                + "," + activityEvent("activity.ended", stop, "stop", now - 2 * MINUTE, null)
                + "," + activityEvent("activity.started", drive, "drive", now - 2 * MINUTE, MAJESTIC)
                + "," + locationEvent(userId, MIDWAY, now - 90000)
                + "," + activityEvent("activity.ended", drive, "drive", now - MINUTE, null) + "]");
        final ExampleActivity activity = launch(false, createAction(userId, "placeline-" + count));
        final RecyclerView placeline = (RecyclerView) activity.findViewById(R.id.placeline_recycler_view);
        // Polls both for four placeline items and for position 2 to be laid out, since either can
        // arrive later than the other.
        runUntil(() -> placeline.getAdapter().getItemCount() == 4 && placeline.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Stop", text(placeline.findViewHolderForAdapterPosition(1).itemView, R.id.segment_name));
        assertEquals("1 min | Bengaluru", text(placeline.findViewHolderForAdapterPosition(1).itemView, R.id.detail));
        assertEquals("Drive", text(placeline.findViewHolderForAdapterPosition(2).itemView, R.id.segment_name));
    }

    @Test
    public void placeSearchedAndChosenInThePickerBecomesTheCollectionsExpectedPlace() throws Exception {
        final String actionId = createAction(userId, "picker-" + count);
        final ExampleActivity activity = launch(true, actionId);
        final SelectExpectedPlaceView picker = (SelectExpectedPlaceView) activity.findViewById(R.id.select_expected_place_view);
        // The picker first shows the name of the place the action was created with.
        runUntil(() -> "Cubbon Park".equals(picker.expectedPlaceName.getText().toString()));

        // A device fix gives the picker a "Your location" row, which the results list then shows
        // at position 0.
        feedLocation(MAJESTIC[0], MAJESTIC[1]);
        picker.mSearchTopBar.performClick();
        picker.mSearchSrcEditTextView.setText("lalbagh");
        // The search answers asynchronously; three rows with the third laid out means the result
        // row can be read.
        runUntil(() -> picker.mRecyclerView.getAdapter().getItemCount() == 3
                && picker.mRecyclerView.findViewHolderForAdapterPosition(2) != null);
        View row = picker.mRecyclerView.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Lalbagh Botanical Garden", text(row, R.id.item_place_title));
        assertEquals("Mavalli", text(row, R.id.item_place_desc));
        assertEquals("Your location", text(picker.mRecyclerView.findViewHolderForAdapterPosition(0).itemView, R.id.item_place_title));
        row.performClick();

        runUntil(() -> "Lalbagh Botanical Garden".equals(picker.expectedPlaceName.getText().toString()));
        assertEquals("Lalbagh Botanical Garden", api.action(actionId).getAsJsonObject("expected_place").get("name").getAsString());
        // Choosing the place also records it first in the picker's history.
        assertEquals("Lalbagh Botanical Garden", PlaceResultHelper.getHistory(5).get(0).getPlace().getName());
    }

    @Test
    public void refreshWithANewLocationMovesAndTurnsTheUsersMarkerAndSoDoesTheDevicesNextFix() throws Exception {
        String actionId = createAction(userId, "marker-" + count);
        sendLocation(userId, MAJESTIC, now + 1000);
        final ExampleActivity activity = launch(false, actionId);
        // The marker map is read by reflection, so this waits until the user's marker has been
        // added.
        runUntil(() -> markers(mapFragment(activity)).containsKey(userId));
        final Marker marker = markers(mapFragment(activity)).get(userId);
        assertEquals(new LatLng(MAJESTIC[0], MAJESTIC[1]), marker.getPosition());

        sendLocation(userId, MIDWAY, now + MINUTE);
        // The move from MAJESTIC to MIDWAY changes longitude by 0.0108° and latitude by only
        // −0.0002°, so the bearing is close to 90° east and the rotation must pass 80.
        runUntil(() -> new LatLng(MIDWAY[0], MIDWAY[1]).equals(marker.getPosition()) && marker.getRotation() > 80);

        // The first fix answers the fragment's one-shot request; the next reaches it as an event.
        startTrackingWithService();
        feedLocation(MIDWAY[0], MIDWAY[1]);
        // Six idled seconds separate the two device fixes.
        idleFor(Duration.ofSeconds(6));
        feedLocation(CUBBON_PARK[0], CUBBON_PARK[1]);
        runUntil(() -> new LatLng(CUBBON_PARK[0], CUBBON_PARK[1]).equals(marker.getPosition()));
        // The server still holds MIDWAY's longitude, so the marker's move to CUBBON_PARK came from
        // the device fix and not from the server.
        assertEquals(MIDWAY[1], api.user(userId).getAsJsonObject("last_location").getAsJsonObject("geojson")
                .getAsJsonArray("coordinates").get(0).getAsDouble(), 1e-6);

        // The plain move, with no user: it ends on the point however late its last frame runs.
        Marker plain = new Marker(new LatLng(MAJESTIC[0], MAJESTIC[1]));
        // A marker that belongs to no user must also land exactly on the target point after 100 ms
        // of idling.
        MarkerAnimation.animateMarker(plain, new LatLng(MIDWAY[0], MIDWAY[1]));
        idleFor(Duration.ofMillis(100));
        assertEquals(new LatLng(MIDWAY[0], MIDWAY[1]), plain.getPosition());
    }

    @Test
    public void clientTellsEtaInHoursAndWhetherAnActionEndedAwayFromItsPlace() throws Exception {
        // Mysuru is given as GeoJSON, longitude first. A straight line from MAJESTIC is about 126
        // km, so the ETA runs into hours and the distance has three digits starting with 1.
        String far = createAction(userId, "r1-" + count, "{\"name\":\"Mysuru\",\"location\":{\"type\":\"Point\",\"coordinates\":[76.6394,12.2958]}}");
        String near = createAction(userId, "r1-" + count);
        sendLocation(userId, MAJESTIC, now + 1000);
        // The near action is completed before tracking starts, so the client sees it completed
        // from its first fetch.
        complete(near, now + 5 * MINUTE, CUBBON_PARK);
        ConsumerClient client = track(far, near);

        assertTrue(client.getFormattedETA(app, far).matches("[1-9]\\d* hr \\d+ min"));
        assertTrue(client.getActionRemainingDistance(app, far).matches("1\\d\\d(\\.\\d)? km"));
        // The open far action reports 0 progress and the completed near one reports 100.
        assertEquals(0, client.getActionProgress(far));
        assertTrue(client.isExpectedPlaceAndCompletedPlaceAway(far));
        assertFalse(client.isActionCompleted(far));

        assertTrue(client.isActionCompleted(near));
        assertEquals(100, client.getActionProgress(near));
        assertFalse(client.isExpectedPlaceAndCompletedPlaceAway(near));
        // A completed action has no ETA, so the formatted ETA is an empty string.
        assertEquals("", client.getFormattedETA(app, near));
    }

    @Test
    public void trackingSkipsUnknownActionsAndFailsWhenNoneIsFound() throws Exception {
        String actionId = createAction(userId, "r2-" + count);
        ConsumerClient client = track("no-such-action", actionId);
        // The unknown id is dropped and the known one is kept, so the client holds exactly one
        // action and its user.
        assertEquals(Arrays.asList(actionId), client.getActionIDs());
        assertEquals(Arrays.asList(userId), client.getUserIDs());
        assertEquals(actionId, client.getLastActionID(userId));

        final Object[] result = new Object[1];
        // Tracking only unknown ids fails with ErrorResponse and leaves the earlier tracked action
        // list as it was.
        client.trackActionsForActionIDs(Arrays.asList("no-such-action"), callback(result));
        runUntil(() -> result[0] != null);
        assertTrue(result[0] instanceof ErrorResponse);
        assertEquals(Arrays.asList(actionId), client.getActionIDs());
    }

    // ---- helpers

    private ExampleActivity launch(boolean liveLocationSharing, String... actionIds) {
        // The activity reads the action ids and the sharing flag from these extras.
        Intent intent = new Intent(app, ExampleActivity.class)
                .putStringArrayListExtra(ExampleActivity.EXTRA_ACTION_IDS, new ArrayList<>(Arrays.asList(actionIds)))
                .putExtra(ExampleActivity.EXTRA_LIVE_LOCATION_SHARING, liveLocationSharing);
        // setup takes the activity through create, start and resume, so views and fragments exist
        // when this returns.
        controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        return controller.get();
    }

    private ConsumerClient track(String... actionIds) throws Exception {
        // The single-element array carries the callback's result out to the polling lambda, which
        // may only capture effectively final locals.
        final Object[] result = new Object[1];
        DraneTec.getConsumerClient().trackActionsForActionIDs(Arrays.asList(actionIds), callback(result));
        runUntil(() -> result[0] != null);
        // The message prints the response, so a failure shows the error that came back.
        assertTrue(String.valueOf(result[0]), result[0] instanceof SuccessResponse);
        return DraneTec.getConsumerClient();
    }

    private static DraneTecCallback callback(final Object[] result) {
        return new DraneTecCallback() {
            @Override
            public void onSuccess(@NonNull SuccessResponse successResponse) {
                result[0] = successResponse;
            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {
                result[0] = errorResponse;
            }
        };
    }

    /**
     * Runs the main looper (where Volley answers) in 50 ms steps of its clock until the condition
     * holds.
     */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. The 10 ms sleep lets background threads such as network
        // calls make progress, while idleFor advances the emulated looper clock.
        long deadline = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static DraneTecMapFragment mapFragment(ExampleActivity activity) {
        return (DraneTecMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Marker> markers(DraneTecMapFragment fragment) throws Exception {
        // userMarkers is private, so reflection reads it; renaming the field makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = DraneTecMapFragment.class.getDeclaredField("userMarkers");
        field.setAccessible(true);
        return (Map<String, Marker>) field.get(fragment);
    }

    private static View page(ExampleActivity activity, int position) {
        // Pager pages are tagged "myview" plus their position, so a missing position gives null.
        return activity.findViewById(R.id.view_pager).findViewWithTag("myview" + position);
    }

    private static View pageOf(ExampleActivity activity, String userName) {
        // The scan stops at the first missing position and returns null if no card's name equals
        // userName.
        for (int i = 0; page(activity, i) != null; i++) {
            if (userName.equals(text(page(activity, i), R.id.user_name))) {
                return page(activity, i);
            }
        }
        return null;
    }

    private static boolean showsPhoto(View page, String url) {
        Drawable image = ((ImageView) page.findViewById(R.id.user_profile_image)).getDrawable();
        Bitmap photo = HTDownloadImageTask.getImage(url);
        // The comparison is by identity with the cached bitmap, so an equal-looking but different
        // bitmap does not count.
        return photo != null && image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() == photo;
    }

    private static String text(View root, int id) {
        TextView textView = root == null ? null : (TextView) root.findViewById(id);
        return textView == null ? null : textView.getText().toString();
    }

    private String createUser(String name) throws Exception {
        // Pre-increments the shared counter so every created user gets a new lookup id.
        return post("users/", "{\"name\":\"" + name + "\",\"lookup_id\":\"" + name + "-" + (++count) + "\"}").get("id").getAsString();
    }

    /**
     * Assigned to the user at once, expected at Cubbon Park unless a place is given.
     */
    private String createAction(String userId, String collectionId, String... expectedPlace) throws Exception {
        // Without an explicit place, the action refers to a fixed expected place id on the server.
        String place = expectedPlace.length > 0 ? "\"expected_place\":" + expectedPlace[0] : "\"expected_place_id\":\"pl_03\"";
        return post("actions/", "{\"user_id\":\"" + userId + "\",\"collection_id\":\"" + collectionId + "\"," + place + "}")
                .get("id").getAsString();
    }

    private void complete(String actionId, long at, double[] where) throws Exception {
        // The completion location is stamped with the same time as the completion.
        post("actions/" + actionId + "/complete/", "{\"completion_time\":\"" + time(at) + "\",\"completion_location\":"
                + location(where, at) + "}");
    }

    private void sendLocation(String userId, double[] where, long at) throws Exception {
        post("sdk_data/bulk/", "[" + locationEvent(userId, where, at) + "]");
    }

    private static String locationEvent(String userId, double[] where, long at) {
        return "{\"user_id\":\"" + userId + "\",\"type\":\"location.changed\",\"recorded_at\":\"" + time(at)
                + "\",\"location\":" + location(where, at) + "}";
    }

    private String activityEvent(String type, String lookupId, String activity, long at, double[] where) {
        // A started event carries started_at in its data and an ended event carries ended_at.
        String when = type.endsWith("started") ? "started_at" : "ended_at";
        return "{\"user_id\":\"" + userId + "\",\"type\":\"" + type + "\",\"recorded_at\":\"" + time(at) + "\",\"data\":{\"lookup_id\":\""
                + lookupId + "\",\"type\":\"" + activity + "\",\"" + when + "\":\"" + time(at) + "\"}"
                + (where != null ? ",\"location\":" + location(where, at) : "") + "}";
    }

    private static String location(double[] where, long at) {
        // GeoJSON order is longitude then latitude, hence where[1] before where[0].
        return "{\"geojson\":{\"type\":\"Point\",\"coordinates\":[" + where[1] + "," + where[0] + "]},\"speed\":5,\"recorded_at\":\""
                + time(at) + "\"}";
    }

    private static String time(long at) {
        return DateTimeUtility.getFormattedTime(at);
    }

    private JsonObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + api.port() + "/api/v1/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "token pk_test_consumer");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // The status is checked before getInputStream, which throws for error codes; this way a
        // failed fixture names its path and status.
        assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() < 300);
        try (InputStream in = connection.getInputStream()) {
            JsonElement answer = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Bulk posts may answer with a non-object, for which null is returned; callers chain
            // .get only after object-returning paths.
            return answer.isJsonObject() ? answer.getAsJsonObject() : null;
        }
    }
}
