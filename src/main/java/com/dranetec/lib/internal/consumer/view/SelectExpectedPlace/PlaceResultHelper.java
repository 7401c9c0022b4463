/*
 * Supplies lists of PlaceResult from two sources: recent places stored in user preferences, marked
 * as history, and a network place search. find works out a search location first when none is
 * given, then calls getPlaces. getPlaces builds a GET request, cancels any earlier request under
 * the same tag and runs the new one. The outcome reaches the caller's DraneTecCallback as a
 * SuccessResponse holding a list of PlaceResult, or as an ErrorResponse.
 */
package com.dranetec.lib.internal.consumer.view.SelectExpectedPlace;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.internal.common.HTConstants;
import com.dranetec.lib.internal.common.network.HTNetworkResponse;
import com.dranetec.lib.internal.common.network.DraneTecGetRequest;
import com.dranetec.lib.internal.common.network.DraneTecNetworkRequest;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.consumer.models.PlaceListResponse;
import com.dranetec.lib.internal.consumer.models.RecentPlaceWithExpiryTime;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.DraneTecLocation;
import com.dranetec.lib.models.Place;
import com.dranetec.lib.models.SuccessResponse;

import java.util.ArrayList;
import java.util.List;

public class PlaceResultHelper {

    private static final String TAG = "DATAHELPER";

    /**
     * Wraps each stored recent place in a PlaceResult flagged as history, in stored order, and
     * returns an empty list when nothing is stored.
     */
    public static ArrayList<PlaceResult> getHistory(int count) {
        ArrayList<PlaceResult> placeResultList = new ArrayList<>();
        UserPreferences userPreferences = DraneTec.getConsumerClient().getUserPreferences();
        List<RecentPlaceWithExpiryTime> recentPlaces = userPreferences.getRecentPlaces();

        if (recentPlaces != null && recentPlaces.size() > 0) {
            for (RecentPlaceWithExpiryTime recentPlaceWithExpiryTime : recentPlaces) {
                PlaceResult placeResult = new PlaceResult(recentPlaceWithExpiryTime.getPlace());
                placeResult.setHistory(true);
                placeResultList.add(placeResult);
            }
        }

        return placeResultList;
    }

    /**
     * Without coordinates, asks for the current location before searching. If that lookup fails,
     * it logs the error and searches without coordinates, so the caller still gets a search result
     * either way.
     */
    public static void find(final Context mContext, final String query, final DraneTecCallback listener, final LatLng latLng) {
        if (latLng == null) {
            DraneTec.getCurrentLocation(new DraneTecCallback() {
                @Override
                public void onSuccess(@NonNull SuccessResponse successResponse) {

                    Location location = (Location) successResponse.getResponseObject();
                    DraneTecLocation draneTecLocation = new DraneTecLocation(location);
                    // The search starts before the location is saved to preferences. Both use the
                    // same coordinates.
                    getPlaces(mContext, query, listener, draneTecLocation.getLatLng());
                    UserPreferences userPreferences = DraneTec.getConsumerClient().getUserPreferences();
                    userPreferences.setCurrentLocation(draneTecLocation);
                }

                @Override
                public void onError(@NonNull ErrorResponse errorResponse) {

                    HyperLog.e(TAG, errorResponse.getErrorMessage());

                    getPlaces(mContext, query, listener, null);
                }
            });
        } else {
            getPlaces(mContext, query, listener, latLng);
        }
    }

    /**
     * A null or blank query returns without a network call and without calling the listener.
     */
    private static void getPlaces(final Context mContext,
                                  final String query,
                                  final DraneTecCallback listener,
                                  final LatLng latLng) {
        if (query != null && !query.trim().isEmpty()) {


            // Trims the query and URI-encodes it. Latitude and longitude are added only when
            // known, so a query of " cafe " with no location sends just the encoded "cafe".
            String url = "https://api.dranetec.com/api/v1/" + HTConstants.GET_PLACES +
                    Uri.encode(query.trim()) +
                    (latLng != null ? "&lat=" + latLng.latitude + "&lon=" + latLng.longitude : "");

            // Cancels any earlier search still running under this tag, so only the newest query
            // can reply to its listener.
            DraneTec.getConsumerClient().getNetworkManager().cancel(
                    HTConstants.GET_PLACES_TAG);

            DraneTecGetRequest<PlaceListResponse> getNetworkRequest =
                    new DraneTecGetRequest<>(
                            HTConstants.GET_PLACES_TAG,
                            mContext,
                            url,
                            DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP,
                            PlaceListResponse.class,
                            new HTNetworkResponse.Listener<PlaceListResponse>() {
                                @Override
                                public void onResponse(PlaceListResponse response) {
                                    // A null response reaches neither callback of the listener.
                                    if (response != null) {
                                        HyperLog.i(TAG, "onResponse: " + response.getResults());
                                        // Any exception while turning the results into PlaceResult
                                        // objects, such as from a null result list, is sent to the
                                        // listener as a bare ErrorResponse and not thrown to the
                                        // network layer.
                                        try {

                                            List<PlaceResult> placeResultList = new ArrayList<PlaceResult>();

                                            for (Place place : response.getResults()) {
                                                placeResultList.add(new PlaceResult(place));
                                            }

                                            if (listener != null) {
                                                listener.onSuccess(new SuccessResponse(placeResultList));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (listener != null) {
                                                listener.onError(new ErrorResponse());
                                            }
                                        }
                                    }
                                }
                            },
                            new HTNetworkResponse.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Wraps the Volley error for the log message. The listener
                                    // gets its own ErrorResponse built from the same error.
                                    ErrorResponse errorResponse = new ErrorResponse(error);
                                    HyperLog.e(TAG,
                                            "onPlaceResult Search : " + (errorResponse != null ? errorResponse.getErrorMessage() : "null"));
                                    error.printStackTrace();
                                    if (listener != null)
                                        listener.onError(new ErrorResponse(error));
                                }
                            });

            DraneTec.getConsumerClient().getNetworkManager().execute(mContext, getNetworkRequest);
        }
    }

}
