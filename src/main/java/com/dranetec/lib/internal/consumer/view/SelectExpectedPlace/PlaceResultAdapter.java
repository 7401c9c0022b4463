/*
 * Backs a RecyclerView list in which two fixed action rows, "your location" and "choose on map",
 * come before a list of place results. swapData replaces the results and redraws the list.
 * getItemCount adds the two fixed rows to the result count. onBindViewHolder turns each list
 * position into either a fixed row or a result index and fills the recycled SearchViewHolder to
 * match. Clicks on any row go to the ItemClickListener set through setItemClickListener.
 */
package com.dranetec.lib.internal.consumer.view.SelectExpectedPlace;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetec.lib.R;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.models.Place;

import java.util.ArrayList;
import java.util.List;

class PlaceResultAdapter extends RecyclerView.Adapter<PlaceResultAdapter.SearchViewHolder> {

    /**
     * Clears the list before copying in the new results, so a null argument leaves an empty result
     * section while the two fixed rows stay.
     */
    void swapData(List<PlaceResult> placeResults) {
        mPlaceResults.clear();
        if (placeResults != null) {
            mPlaceResults.addAll(placeResults);
        }
        notifyDataSetChanged();
    }

    /**
     * Set once when declared and never reassigned, so swapData fills this same list in place.
     */
    private List<PlaceResult> mPlaceResults = new ArrayList<>();
    /**
     * May be null, in which case clicks on rows do nothing.
     */
    private ItemClickListener itemClickListener;

    @Override
    public PlaceResultAdapter.SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_place, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Two rows always come before the results, so three results give a count of five.
        if (mPlaceResults != null) {
            return mPlaceResults.size() + 2;
        } else {
            return 2;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(PlaceResultAdapter.SearchViewHolder holder, final int position) {
        // Views are recycled, so each branch sets the visibility of header and description itself;
        // otherwise a row could keep a view hidden by a result bound to it earlier.
        if (position == 0) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(R.string.your_location);
            holder.description.setVisibility(View.GONE);
            holder.icon.setImageResource(R.drawable.ic_my_location);
        } else if (position == 1) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(R.string.choose_on_map);
            holder.description.setVisibility(View.GONE);
            holder.icon.setImageResource(R.drawable.ic_choose_on_map);
        } else {
            // Subtracts the two fixed rows to get the result index, so position 4 reads result 2.
            Place place = mPlaceResults.get(position - 2).getPlace();

            if (HTTextUtils.isEmpty(place.getName())) {
                holder.header.setVisibility(View.GONE);
            } else {
                holder.header.setText(place.getName());
                holder.header.setVisibility(View.VISIBLE);
            }

            if (HTTextUtils.isEmpty(place.getDisplayString())) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setText(place.getDisplayString());
                holder.description.setVisibility(View.VISIBLE);
            }

            if (mPlaceResults.get(position - 2).isHistory()) {
                holder.icon.setImageResource(R.drawable.ic_access_time);
            } else {
                holder.icon.setImageResource(R.drawable.ic_marker_gray);
            }
        }

        // The listener is replaced on every bind and keeps the position from this bind, which maps
        // back to the same kind of row as above.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    if (position == 0) {
                        itemClickListener.onMyLocationClicked();
                    } else if (position == 1) {
                        itemClickListener.onChooseOnMapClicked();
                    } else {
                        itemClickListener.onItemClicked(mPlaceResults.get(position - 2).getPlace());
                    }
                }
            }
        });
    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Looks up its three views once, so binding does no view lookups.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder {

        TextView header;
        TextView description;
        public ImageView icon;

        SearchViewHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.item_place_title);
            description = (TextView) view.findViewById(R.id.item_place_desc);
            icon = (ImageView) view.findViewById(R.id.item_place_icon);
        }
    }

    /**
     * Has one callback for each kind of row: a result, the map row and the location row.
     */
    interface ItemClickListener {
        void onItemClicked(Place place);

        void onChooseOnMapClicked();

        void onMyLocationClicked();
    }
}
