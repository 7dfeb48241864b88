/*
 * Backs a drag-sortable RecyclerView built on DragItemAdapter for HistoryEntry rows. Two parallel
 * lists are kept: ids as Pair<Long, String> handed to DragItemAdapter through setItemList, and
 * HistoryEntry items read when binding. Each has a full and a visible version, and the two must
 * stay index-aligned. Clicks are not handled here: the holder maps its visible position to an
 * index in allItems and broadcasts it under an action built from the package name. ItemFilter
 * narrows both visible lists together, publishResults passes the visible ids to setItemList, and
 * reset restores the full lists.
 */
package com.cyrino.chromecast.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class MediaHistoryAdapter extends DragItemAdapter
{
    private Context context;
    private boolean darkTheme;
    private int layoutId;
    private int dragHandleId;
    private boolean dragEnabled;
    /**
     * Starts false; setCheckable shows the drag icon on rows bound after the change, since
     * visibility is only set in bindHolder.
     */
    private boolean checkable = false;
    private List<HistoryEntry> allItems;
    private List<HistoryEntry> visibleItems;
    private ArrayList<Pair<Long, String>> allIds;
    private ArrayList<Pair<Long, String>> visibleIds;
    private Filter filter;

    public MediaHistoryAdapter(Context context, ArrayList<Pair<Long, String>> list,
                       List<HistoryEntry> items, int resLayoutId,
                       int resDragHandleId, boolean dragEnabled,
                       boolean darkTheme)
    {
        this.context = context;
        this.allIds = list;
        this.visibleIds = list;
        this.allItems = items;
        this.visibleItems = items;
        this.layoutId = resLayoutId;
        this.dragHandleId = resDragHandleId;
        this.dragEnabled = dragEnabled;
        this.darkTheme = darkTheme;
        // DragItemAdapter gets the visible ids, which at this point are the same list object as
        // allIds.
        setItemList(visibleIds);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Both bind overloads route to bindHolder; the cast holds because createHolder only makes
        // ItemViewHolder.
        bindHolder(((ItemViewHolder)holder), position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        bindHolder(((ItemViewHolder)holder), position);
    }

    class ItemViewHolder extends DragItemAdapter.ViewHolder
    {
        /**
         * Set in bindHolder and read by the click handlers as an index into visibleItems.
         */
        int position = 0;
        Context context;
        ImageView checkIcon;
        ImageView dragIcon;
        TextView titleView;
        TextView subtitleView;
        TextView dateView;
        TextView sizeView;
        TextView typeView;

        ItemViewHolder(View itemView)
        {
            // dragHandleId and dragEnabled are read from the enclosing adapter, which this inner
            // class needs.
            super(itemView, dragHandleId, dragEnabled);
            this.checkIcon = itemView.findViewById(2131230753);
            this.dragIcon = itemView.findViewById(2131230741);
            this.titleView = itemView.findViewById(2131230755);
            this.subtitleView = itemView.findViewById(2131230754);
            this.dateView = itemView.findViewById(2131230737);
            this.sizeView = itemView.findViewById(2131230752);
            this.typeView = itemView.findViewById(2131230790);
        }

        @Override
        public void onItemClicked(View view)
        {
            // The stored position can be out of range after filtering shrinks the visible list;
            // this check prevents an out-of-range get.
            if (position < visibleItems.size()) {
                // indexOf matches with equals and returns the first match, for example visible [C]
                // in full [A, B, C] gives 2; -1 means the entry is not in the full list and
                // nothing is sent.
                int itemPosition = allItems.indexOf(visibleItems.get(position));
                if (itemPosition > -1) {
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".receiver.MediaHistory");
                    intent.putExtra("onItem", "Clicked");
                    intent.putExtra("position", itemPosition);
                    // The broadcast carries onItem set to Clicked and the full-list index, for
                    // whatever listens on this action.
                    context.sendBroadcast(intent);
                }
            }
        }

        @Override
        public boolean onItemLongClicked(View view)
        {
            if (position < visibleItems.size()) {
                int itemPosition = allItems.indexOf(visibleItems.get(position));
                if (itemPosition > -1) {
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".receiver.MediaHistory");
                    intent.putExtra("onItem", "LongClicked");
                    intent.putExtra("position", itemPosition);
                    context.sendBroadcast(intent);
                }
            }
            // Returns true even when nothing was broadcast, so the long click is always consumed.
            return true;
        }
    }

    @NonNull
    public ItemViewHolder createHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    public void bindHolder(@NonNull ItemViewHolder holder, int position)
    {
        // DragItemAdapter's own binding runs first, before the row's fields are filled in.
        super.onBindViewHolder(holder, position);
        // Any exception, such as a position outside visibleItems, is printed, and the row keeps
        // whatever it showed before.
        try {
            HistoryEntry item = visibleItems.get(position);
            holder.context = context;
            holder.position = holder.getAdapterPosition();
            if (checkable) {
                holder.dragIcon.setVisibility(View.VISIBLE);
            } else {
                holder.dragIcon.setVisibility(View.GONE);
            }
            if (darkTheme) {
                holder.checkIcon.setImageResource(2131165407);
                // Each icon's tag records the same value that was set as its image.
                holder.checkIcon.setTag(2131165407);
                holder.dragIcon.setImageResource(2131165573);
                holder.dragIcon.setTag(2131165573);
            } else {
                holder.checkIcon.setImageResource(2131165406);
                holder.checkIcon.setTag(2131165406);
                holder.dragIcon.setImageResource(2131165572);
                holder.dragIcon.setTag(2131165572);
            }
            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getSubtitle());
            holder.dateView.setText(item.getDate());
            holder.sizeView.setText(item.getSize());
            holder.typeView.setText(item.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getUniqueItemId(int position)
    {
        // The id is read from DragItemAdapter's mItemList, the list last passed to setItemList; a
        // null id gives 0.
        Long itemId = ((Pair<Long, String>) mItemList.get(position)).first;
        return itemId == null ? 0 : itemId;
    }

    public void setCheckable(boolean value)
    {
        this.checkable = value;
    }

    public Filter getFilter()
    {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    public void reset()
    {
        this.filter = null;
        this.visibleIds = allIds;
        this.visibleItems = allItems;
    }

    private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0)
            {
                // Ids and items are narrowed together so their indexes stay aligned
                int i = -1;
                ArrayList<Pair<Long, String>> ids = new ArrayList<>();
                List<HistoryEntry> entries = new ArrayList<>();
                String filterKey = constraint.toString().toLowerCase();
                // Searches visibleItems, not allItems, so each non-empty key narrows what the
                // previous one left and only reset brings the rest back. An item matches when the
                // key appears in its subtitle, date or type, ignoring case.
                for (HistoryEntry item : visibleItems) {
                    i++;
                    if (item.getSubtitle().toLowerCase().contains(filterKey) ||
                            item.getDate().toLowerCase().contains(filterKey) ||
                            item.getType().toLowerCase().contains(filterKey)) {
                        ids.add(visibleIds.get(i));
                        entries.add(item);
                    }
                }
                visibleIds = ids;
                visibleItems = entries;
                filterResults.values = entries;
                filterResults.count = entries.size();
            }
            else
            {
                // An empty key leaves visibleIds and visibleItems as they are.
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults fResult)
        {
            // Uses the visibleIds set during filtering; fResult itself is not read.
            setItemList(visibleIds);
            notifyDataSetChanged();
        }
    }
}
