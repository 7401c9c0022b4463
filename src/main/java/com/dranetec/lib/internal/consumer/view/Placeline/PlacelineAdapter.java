/*
 * Renders a list of Segment objects as a timeline in a RecyclerView, framing them with a header
 * row at adapter position 0 and a footer row after the last segment whenever the list is
 * non-empty. Adapter positions are shifted by one, so position p shows segmentList.get(p - 1). A
 * list holding exactly one error, loading or no-activity segment is drawn in the header/footer
 * layout as a status message instead of a segment row. selectedPosition is shared state: a tap or
 * setSelectedPosition sets it, and every bind compares against it to choose highlighted or default
 * colours.
 */
package com.dranetec.lib.internal.consumer.view.Placeline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranetec.lib.R;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.Utils;

import java.util.List;

public class PlacelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @SuppressWarnings("FieldCanBeLocal")
    private static final int TYPE_ITEM = 1;
    /**
     * Header, footer and custom rows share one layout and holder type; only TYPE_ITEM uses the
     * segment layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_CUSTOM = 3;

    /**
     * Holds a segment index, not an adapter position; -1 never equals position - 1 for a segment
     * row, so it means nothing is selected.
     */
    private int selectedPosition = -1;

    /**
     * Kept by reference, so getItemCount and every bind read the caller's current list contents.
     */
    private List<Segment> segmentList;
    private Context mContext;
    private PlacelineAdapter.ItemClickListener itemClickListener;

    public PlacelineAdapter(List<Segment> segmentList, Context context, PlacelineAdapter.ItemClickListener itemClickListener) {
        mContext = context;
        this.segmentList = segmentList;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The holder class created here decides which branch of onBindViewHolder runs, since
        // binding tests the holder with instanceof rather than the view type.
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER || viewType == TYPE_CUSTOM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_footer, parent, false);
            holder = new PlacelineAdapter.HeaderFooterViewHolder(v);

        } else {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.placeline_segment, parent, false);
            holder = new PlacelineAdapter.PlacelineView(v);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // Example: 3 segments give 5 rows (header 0, segments 1 to 3, footer 4); an empty list
        // gives 0 rows, with no header or footer.
        int itemCount = segmentList.size();
        if (segmentList.size() > 0) {
            itemCount += 2;
        }
        return itemCount;

    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position))
            return TYPE_FOOTER;
        if (isPositionHeader(position))
            return TYPE_HEADER;
        //If user wants to show Loader or Error or No Activity Message
        if (segmentList.size() == 1 && isPositionCustom(position))
            return TYPE_CUSTOM;

        return TYPE_ITEM;
    }

    /**
     * Ignores its argument and always inspects the first segment, so callers must first ensure the
     * list has exactly one element.
     */
    private boolean isPositionCustom(int position) {
        Segment segment = segmentList.get(0);
        return (segment.isErrorType() || segment.isLoadingType() || segment.isNoActivityType());
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionFooter(int position) {
        // Example: with 3 segments the footer sits at 3 + 1 = 4, one past the last segment row.
        return position == segmentList.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof PlacelineAdapter.PlacelineView) {
            final PlacelineAdapter.PlacelineView holder = (PlacelineAdapter.PlacelineView) viewHolder;
            // Subtracting one skips the header row at position 0.
            final Segment segment = segmentList.get(position - 1);
            int icon;

            String bottomText = segment.formatTime(segment.getStartedAt());
            holder.segmentTime.setText(bottomText);
            holder.segmentTime.setVisibility(View.VISIBLE);
            if (segment.isStop()) {
                holder.detail.setVisibility(View.VISIBLE);
                holder.segmentIcon.setImageResource(R.drawable.ic_stop);
                holder.segmentName.setText(R.string.placeline_stop);
                // Stays empty when there is no place or location, so the detail line then shows
                // only the duration.
                String place = "";
                if (segment.getPlace() != null
                        && segment.getPlace().getLocation() != null) {
                    // Prefers the locality and falls back to the display string, giving for
                    // example " | " plus the locality.
                    place = String.format(" | %s", HTTextUtils.isEmpty(segment.getPlace().getLocality()) ?
                            segment.getPlace().getDisplayString() :
                            segment.getPlace().getLocality());
                    // Only the selected stop gets the arrow and the tap-to-expand listener; other
                    // stops are made non-clickable.
                    if (selectedPosition == position - 1) {
                        holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_18dp, 0);
                        holder.segmentRelativeLayout.setClickable(true);
                        holder.segmentRelativeLayout.setFocusable(true);
                        holder.segmentRelativeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.detail.setText(HTTextUtils.isEmpty(segment.getPlace().getLocality()) ?
                                        segment.getPlace().getDisplayString() :
                                        segment.getPlace().getLocality());
                                // The tag toggles the expanded state: a null tag takes the else
                                // branch and becomes "close" (one line, right arrow), the next tap
                                // sees "close" and expands to the full display string over up to
                                // five lines with a down arrow, and "open" collapses again.
                                if (holder.detail.getTag() != null && holder.detail.getTag().toString().equalsIgnoreCase("close")) {
                                    holder.detail.setText(segment.getPlace().getDisplayString());
                                    holder.detail.setMaxLines(5);
                                    holder.detail.setTag("open");
                                    holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_18dp, 0);
                                } else {
                                    holder.detail.setText(String.format("%s | %s", segment.getFormatedDuration(), HTTextUtils.isEmpty(segment.getPlace().getLocality()) ? segment.getPlace().getDisplayString() : segment.getPlace().getLocality()));
                                    holder.detail.setTag("close");
                                    holder.detail.setMaxLines(1);
                                    holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_18dp, 0);
                                }
                            }
                        });
                    } else {
                        // Resets are needed because holders are recycled and may still carry the
                        // arrow and clickability of a previously selected stop.
                        holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.segmentRelativeLayout.setClickable(false);
                        holder.segmentRelativeLayout.setFocusable(false);
                    }
                } else {
                    holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.segmentRelativeLayout.setClickable(false);
                    holder.segmentRelativeLayout.setFocusable(false);
                }
                // Written after the branches, so every bind shows duration plus place, e.g.
                // "duration | locality", regardless of any earlier expanded state.
                holder.detail.setText(String.format("%s%s", segment.getFormatedDuration(), place));

            } else if (segment.isTrip()) {
                // Each non-stop branch clears clickability and the arrow drawable, because the
                // recycled holder may have shown a selected stop.
                holder.segmentRelativeLayout.setClickable(false);
                holder.segmentRelativeLayout.setFocusable(false);
                holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                String type = segment.getActivityType();
                if (!HTTextUtils.isEmpty(type)) {
                    holder.segmentName.setText(Utils.toCamelCase(segment.getActivityType()));
                } else {
                    holder.segmentName.setText(R.string.placeline_trip);
                }
                holder.detail.setText(segment.getDistanceAndDuration());
                holder.detail.setVisibility(View.VISIBLE);
                // A null type is mapped to "" because switching on a null String throws
                // NullPointerException; anything other than "drive" or "walk" gets the generic
                // trip icon.
                switch (type == null ? "" : type) {
                    case "drive":
                        icon = R.drawable.ic_driving;
                        break;
                    case "walk":
                        icon = R.drawable.ic_walk;
                        break;
                    default :
                        icon = R.drawable.ic_trip;
                }
                holder.segmentIcon.setImageResource(icon);


            } else if (segment.isLocationVoid()) {
                holder.segmentRelativeLayout.setClickable(false);
                holder.segmentRelativeLayout.setFocusable(false);
                holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Used when none of the four flags below is set; the checks run in order and the
                // first match sets the label.
                String name = "Unknown Activity";
                if (segment.isLocationDisabled()) {
                    name = mContext.getString(R.string.placeline_location_disabled);
                } else if (segment.isLocationPermissionDisabled()) {
                    name = mContext.getString(R.string.placeline_location_permission_disabled);
                } else if (segment.isDeviceOff()) {
                    name = mContext.getString(R.string.placeline_device_off);
                } else if (segment.isSDKInActive()) {
                    name = mContext.getString(R.string.placeline_sdk_inactive);
                }
                holder.segmentName.setText(name);
                holder.detail.setText(segment.getFormatedDuration());
                holder.segmentIcon.setImageResource(R.drawable.ic_no_location);
                holder.detail.setVisibility(View.VISIBLE);
            } else if (segment.isNoInformation()) {
                holder.segmentRelativeLayout.setClickable(false);
                holder.segmentRelativeLayout.setFocusable(false);
                holder.detail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.segmentName.setText(R.string.placeline_no_information);
                holder.detail.setText(segment.getFormatedDuration());
                holder.segmentIcon.setImageResource(R.drawable.ic_no_information);
                holder.detail.setVisibility(View.VISIBLE);
            }
            // Captured as a final local so the anonymous listener can read it.
            final int segmentIndex = position - 1;
            holder.segmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyDataSetChanged rebinds every row so the old selection reverts and the
                    // new one is highlighted; the listener then receives the segment index, not
                    // the adapter position.
                    selectedPosition = segmentIndex;
                    notifyDataSetChanged();
                    if (itemClickListener != null)
                        itemClickListener.onItemClickListener(segmentIndex);
                }
            });
            // Runs on every bind, so recycled holders always receive either the selected or the
            // default style.
            if ((position - 1) == selectedPosition) {
                selectItem(holder);
            } else {
                unSelectItem(holder);
            }
        } else if (getItemCount() == 3 && position == getItemCount() - 2) {
            //This is to show any one of the loader or error or No Activity message

            PlacelineAdapter.HeaderFooterViewHolder headerFooterViewHolder = (PlacelineAdapter.HeaderFooterViewHolder) viewHolder;
            // Made visible first because a reused holder may have been hidden by the error branch
            // or a header/footer bind.
            headerFooterViewHolder.segmentLayout.setVisibility(View.VISIBLE);
            Segment segment = segmentList.get(0);
            if (segment.isNoActivityType()) {
                headerFooterViewHolder.segmentName.setText(segment.getType());
                // Stops any rotation left over from a previous loading bind on this reused holder.
                headerFooterViewHolder.loaderImage.clearAnimation();
                headerFooterViewHolder.loaderImage.setVisibility(View.VISIBLE);
                headerFooterViewHolder.loaderImage.setImageResource(R.drawable.ic_no_information);
            } else if (segment.isLoadingType()) {
                headerFooterViewHolder.segmentName.setText(segment.getType());
                headerFooterViewHolder.loaderImage.setVisibility(View.VISIBLE);
                headerFooterViewHolder.loaderImage.setImageResource(R.drawable.ic_loading_icon);
                // setFillAfter keeps the transformation applied once the animation ends.
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
                animation.setFillAfter(true);
                headerFooterViewHolder.loaderImage.startAnimation(animation);
            } else {
                //Error Type: the message is hidden from the user
                headerFooterViewHolder.segmentLayout.setVisibility(View.INVISIBLE);
                // The spinner is stopped as well, so a hidden error row does not keep rotating.
                headerFooterViewHolder.loaderImage.clearAnimation();
                headerFooterViewHolder.loaderImage.setVisibility(View.INVISIBLE);
                headerFooterViewHolder.loaderImage.setImageResource(R.drawable.ic_no_information);
            }
        } else {
            // Header and footer cards are INVISIBLE rather than GONE, so they still take up layout
            // space at both ends of the list.
            PlacelineAdapter.HeaderFooterViewHolder headerFooterViewHolder = (PlacelineAdapter.HeaderFooterViewHolder) viewHolder;
            headerFooterViewHolder.segmentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Change background and text color of selected item in Placeline
     *
     * @param holder
     */
    private void selectItem(PlacelineAdapter.PlacelineView holder) {
        // Must change the same three properties as unSelectItem so a recycled holder is fully
        // reverted.
        holder.segmentRelativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.placeline_item_background_color));
        holder.segmentDividerIcon.setImageResource(R.drawable.ic_circle_white);
        int color = ContextCompat.getColor(mContext, R.color.white);
        holder.segmentName.setTextColor(color);

    }

    /**
     * Revert back Selected item to default values
     *
     * @param holder
     */
    private void unSelectItem(PlacelineAdapter.PlacelineView holder) {
        // Mirrors selectItem property for property, restoring the default background, divider icon
        // and text colour.
        holder.segmentRelativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        holder.segmentDividerIcon.setImageResource(R.drawable.ic_circle_pink);
        int color = ContextCompat.getColor(mContext, R.color.placeline_item_text_color);
        holder.segmentName.setTextColor(color);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the adapter position, so the header has id 0 and the footer id
        // segmentList.size() + 1.
        return position;
    }

    /**
     * Receives the tapped segment's index in segmentList.
     */
    public interface ItemClickListener {
        void onItemClickListener(int position);
    }

    /**
     * Looks up its child views once, when the holder is created, so binding reuses these
     * references.
     */
    public class PlacelineView extends RecyclerView.ViewHolder {
        CardView segmentLayout;
        RelativeLayout segmentRelativeLayout;
        ImageView segmentIcon;
        ImageView segmentDividerIcon;
        TextView segmentTime;
        TextView segmentName;
        TextView detail;

        PlacelineView(View itemView) {
            super(itemView);
            segmentLayout = (CardView) itemView.findViewById(R.id.segment_layout);
            segmentRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.segment_relative_layout);
            segmentIcon = (ImageView) itemView.findViewById(R.id.segment_icon);
            segmentDividerIcon = (ImageView) itemView.findViewById(R.id.segment_divider_icon);
            segmentTime = (TextView) itemView.findViewById(R.id.segment_time);
            segmentName = (TextView) itemView.findViewById(R.id.segment_name);
            detail = (TextView) itemView.findViewById(R.id.detail);
        }
    }

    public class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        CardView segmentLayout;
        ImageView segmentIcon;
        TextView segmentName;
        ImageView loaderImage;

        /**
         * Resolves the header/footer layout's views; the custom status row uses segmentLayout,
         * segmentName and loaderImage.
         */
        HeaderFooterViewHolder(View itemView) {
            super(itemView);
            loaderImage = (ImageView) itemView.findViewById(R.id.loading_image);
            segmentIcon = (ImageView) itemView.findViewById(R.id.segment_icon);
            segmentLayout = (CardView) itemView.findViewById(R.id.segment_layout);
            segmentName = (TextView) itemView.findViewById(R.id.segment_name);
        }
    }

    /**
     * Sets selected position of Placeline
     *
     * @param position
     */
    void setSelectedPosition(int position) {
        // Does not notify the adapter, so the highlight changes only when rows are next bound.
        selectedPosition = position;
    }

}
