/*
 * Binds each Route in the given list to a row of three text views. Rows are recycled by
 * RecyclerView, so every bind resets the texts and the click handler. Taps are passed to the
 * ClickListener supplied by the owner.
 */
package com.sl.driver.android.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sl.driver.android.R;
import com.sl.driver.android.model.Route;
import com.sl.driver.android.model.SlStop;

import java.util.List;

/**
 * Today's routes, one row each: the route, its bus, and its first and last stop. A tap hands the
 * route to the listener.
 */
public class AdapterRoutes extends RecyclerView.Adapter<AdapterRoutes.RouteViewHolder> {

    public interface ClickListener {
        void onClick(Route route);
    }

    /**
     * The caller's list is held by reference, not copied. Changes to it need the adapter's notify
     * calls to show.
     */
    private final List<Route> routes;
    private final ClickListener listener;

    public AdapterRoutes(List<Route> routes, ClickListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RouteViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_route, parent, false));
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        final Route route = routes.get(position);
        // For example, a route id of 7 shows as "Route 7".
        holder.name.setText("Route " + route.getSlRouteId());
        holder.bus.setText(route.getBusRegNo() + " (" + route.getBusModelNo() + ")");
        List<SlStop> stops = route.getSlStops();
        // A null or empty stop list leaves the text blank. A single stop shows as "A - A", because
        // the first and last stop are the same.
        holder.stops.setText(stops == null || stops.isEmpty() ? ""
                : stops.get(0).getStopName() + " - " + stops.get(stops.size() - 1).getStopName());
        // The listener is set on every bind because a recycled holder may still carry the click
        // handler of a route shown earlier.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(route);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the same list that onBindViewHolder reads, so both always agree.
        return routes.size();
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView bus;
        final TextView stops;

        RouteViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_route_name);
            bus = itemView.findViewById(R.id.tv_route_bus);
            stops = itemView.findViewById(R.id.tv_route_stops);
        }
    }
}
