/*
 * Shows a placeline list and a map on one screen. onCreate sets up the RecyclerView over the
 * segments list and adds the map fragment only on a first start. It then asks the consumer client
 * to track the given actions and requests the placeline, whose answer refills the list. Both calls
 * report errors as long toasts, and a tracking success does nothing.
 */
package com.dranetec.lib.example;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.dranetec.lib.DraneTec;
import com.dranetec.lib.DraneTecMapAdapter;
import com.dranetec.lib.DraneTecMapFragment;
import com.dranetec.lib.R;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.internal.consumer.view.Placeline.PlacelineAdapter;
import com.dranetec.lib.internal.consumer.view.Placeline.PlacelineData;
import com.dranetec.lib.internal.consumer.view.Placeline.Segment;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.SuccessResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's example: DraneTecMapFragment tracking the actions whose ids come in
 * EXTRA_ACTION_IDS (live location sharing when EXTRA_LIVE_LOCATION_SHARING is set), over today's
 * placeline of the SDK's current user. The SDK must be initialized and its user set.
 */
public class ExampleActivity extends AppCompatActivity {
    public static final String EXTRA_ACTION_IDS = "action_ids";
    public static final String EXTRA_LIVE_LOCATION_SHARING = "live_location_sharing";

    /**
     * The same instance is given to PlacelineAdapter, and the placeline callback later clears and
     * refills it in place rather than replacing it.
     */
    private final List<Segment> segments = new ArrayList<>();
    private PlacelineAdapter placelineAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dranetec_example);
        setTitle(R.string.consumer_example_title);

        RecyclerView placeline = (RecyclerView) findViewById(R.id.placeline_recycler_view);
        placeline.setLayoutManager(new LinearLayoutManager(this));
        placelineAdapter = new PlacelineAdapter(segments, this, null);
        placeline.setAdapter(placelineAdapter);

        // On recreation the fragment manager restores the earlier map fragment, so adding one here
        // again would stack a second map in map_container.
        if (savedInstanceState == null) {
            // Held in a final local so the anonymous adapter below can capture it; a missing extra
            // gives false, which the adapter then returns.
            final boolean liveLocationSharing = getIntent().getBooleanExtra(EXTRA_LIVE_LOCATION_SHARING, false);
            DraneTecMapFragment mapFragment = new DraneTecMapFragment();
            mapFragment.setMapAdapter(new DraneTecMapAdapter() {
                @Override
                public boolean enableLiveLocationSharingView() {
                    return liveLocationSharing;
                }
            });
            getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        }

        // Runs on every onCreate, recreation included, with the ids taken from the intent as they
        // are.
        DraneTec.getConsumerClient().trackActionsForActionIDs(getIntent().getStringArrayListExtra(EXTRA_ACTION_IDS), new DraneTecCallback() {
            @Override
            public void onSuccess(@NonNull SuccessResponse successResponse) {
            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {
                Toast.makeText(ExampleActivity.this, errorResponse.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        });

        DraneTec.getUserPlaceline(null, new DraneTecCallback() {
            @Override
            public void onSuccess(@NonNull SuccessResponse successResponse) {
                PlacelineData placelineData = (PlacelineData) successResponse.getResponseObject();
                // Cleared before the null check, so a null placeline or segment list leaves the
                // list empty instead of showing old segments.
                segments.clear();
                if (placelineData != null && placelineData.getSegments() != null) {
                    segments.addAll(placelineData.getSegments());
                }
                // Called even when nothing was added, so an emptied list is redrawn too.
                placelineAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(@NonNull ErrorResponse errorResponse) {
                Toast.makeText(ExampleActivity.this, errorResponse.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
