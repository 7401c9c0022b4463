package com.dranetec.lib.internal.consumer.view.SelectExpectedPlace;

import com.dranetec.lib.models.Place;

/**
 * A row of the place picker: a place, either found by a search or taken from the recent places.
 */
public class PlaceResult {
    private Place place;
    private boolean history;

    public PlaceResult(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }
}
