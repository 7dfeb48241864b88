/*
 * Binds bookmarks into a drag-and-drop list and filters them by text. It keeps two pairs of
 * parallel lists: the full allIds/allItems from the caller, and the visibleIds/visibleItems that
 * are shown. The visible pair is either the full pair itself or new lists built by SearchFilter,
 * and setItemList hands the visible ids to the drag list. Rows take their text from visibleItems
 * by position, while clicks are mapped back to an index in allItems before they are broadcast. As
 * a result the receiver always gets full-list positions, whatever filter is active.
 */
package com.cyrino.chromecast.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.cyrino.chromecast.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmark rows in a drag list. The id pairs back the drag list and the BookmarkItems supply the
 * row text; index i of one belongs to index i of the other. The full lists are the caller's own,
 * so its additions and removals show after refreshItems.
 */
public class BookmarkAdapter extends DragItemAdapter<Pair<Long, String>, DragItemAdapter.ViewHolder>
{
    private Context context;
    private int itemLayoutId;
    private int dragHandleId;
    private boolean dragOnLongPress;
    private boolean darkTheme;
    private boolean editMode = false;
    /**
     * SearchFilter reads these by the same index, so allIds.get(i) must stay paired with
     * allItems.get(i).
     */
    private ArrayList<Pair<Long, String>> allIds;
    private List<BookmarkItem> allItems;
    /**
     * The very same lists as allIds/allItems until a filter publishes; after that, new lists
     * holding only the matches.
     */
    private List<Pair<Long, String>> visibleIds;
    private List<BookmarkItem> visibleItems;
    /**
     * Created on first request and then reused.
     */
    private Filter searchFilter;

    public BookmarkAdapter(Context context, ArrayList<Pair<Long, String>> ids, List<BookmarkItem> items, int itemLayoutId, int dragHandleId, boolean dragOnLongPress, boolean darkTheme)
    {
        this.context = context;
        this.allIds = ids;
        this.allItems = items;
        this.visibleIds = ids;
        this.visibleItems = items;
        this.itemLayoutId = itemLayoutId;
        this.dragHandleId = dragHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.darkTheme = darkTheme;
        // Everything is shown at first; the drag list keeps visibleIds as its item list.
        setItemList(visibleIds);
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DragItemAdapter.ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Position indexes visibleItems, the partner of the ids last given to setItemList, so the
        // text matches the row's id.
        BookmarkItem item = visibleItems.get(position);

        // The drag handle shows only in edit mode. Both images carry their drawable id as tag,
        // which the drag view reads back.
        int starId = darkTheme ? 2131165407 : 2131165406;
        int handleId = darkTheme ? 2131165573 : 2131165572;
        itemHolder.itemStar.setImageResource(starId);
        itemHolder.itemStar.setTag(starId);
        itemHolder.itemImage.setImageResource(handleId);
        itemHolder.itemImage.setTag(handleId);
        itemHolder.itemImage.setVisibility(editMode ? View.VISIBLE : View.GONE);

        itemHolder.noText.setText(item.getBookmarkNo());
        itemHolder.nameText.setText(item.getName());
        itemHolder.descriptionText.setText(item.getDescription());
        itemHolder.dateText.setText(item.getDate());
        itemHolder.urlText.setText(item.getUrl());
    }

    @Override
    public long getUniqueItemId(int position)
    {
        // Reads the drag list's own item list, the one last passed to setItemList; a null id
        // becomes 0.
        Long id = mItemList.get(position).first;
        return id != null ? id : 0;
    }

    class ItemViewHolder extends DragItemAdapter.ViewHolder
    {
        ImageView itemImage;
        ImageView itemStar;
        TextView noText;
        TextView nameText;
        TextView descriptionText;
        TextView dateText;
        TextView urlText;

        ItemViewHolder(View itemView)
        {
            // Hands the adapter's handle view id and long-press choice to the drag list's holder.
            super(itemView, dragHandleId, dragOnLongPress);
            itemImage = itemView.findViewById(R.id.itemImage);
            itemStar = itemView.findViewById(R.id.itemStar);
            noText = itemView.findViewById(R.id.bookmarks_no);
            nameText = itemView.findViewById(R.id.bookmarks_name);
            descriptionText = itemView.findViewById(R.id.bookmarks_description);
            dateText = itemView.findViewById(R.id.bookmarks_date);
            urlText = itemView.findViewById(R.id.bookmarks_url);
        }

        @Override
        public void onItemClicked(View view)
        {
            sendItemBroadcast("Clicked");
        }

        @Override
        public boolean onItemLongClicked(View view)
        {
            sendItemBroadcast("LongClicked");
            // Returning true marks the long press as handled.
            return true;
        }

        // Tells Bookmark which entry of its full list was pressed.
        private void sendItemBroadcast(String onItem)
        {
            // getAdapterPosition is -1 for a holder that is not bound, and the visible list may
            // have shrunk since, so the position is checked first.
            int position = getAdapterPosition();
            if (position < 0 || position >= visibleItems.size()) return;
            // indexOf compares by identity, since BookmarkItem does not override equals. Example:
            // if a filter shows only full entries 2 and 5, a click on visible row 1 sends position
            // 5.
            int fullPosition = allItems.indexOf(visibleItems.get(position));
            if (fullPosition < 0) return;
            Intent intent = new Intent();
            intent.setAction(context.getPackageName() + ".receiver.Bookmark");
            // onItem is "Clicked" or "LongClicked"; position is the full-list index.
            intent.putExtra("onItem", onItem);
            intent.putExtra("position", fullPosition);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Only rows bound from now on use the new value; this method does not redraw.
     */
    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    /**
     * Shows the full lists again, with whatever the caller has added, removed or moved.
     */
    public void refreshItems()
    {
        visibleIds = allIds;
        visibleItems = allItems;
        // Drops any active filter by handing the full ids back to the drag list.
        setItemList(visibleIds);
    }

    /**
     * Narrows the rows to bookmarks whose name, description or address holds the search text
     * (case-insensitive); an empty text shows them all.
     */
    public Filter getSearchFilter()
    {
        if (searchFilter == null) {
            searchFilter = new SearchFilter();
        }
        return searchFilter;
    }

    private class SearchFilter extends Filter
    {
        /**
         * Runs on the Filter's worker thread and builds new lists, so the shown lists stay
         * untouched until publishResults.
         */
        @Override
        protected FilterResults performFiltering(CharSequence search)
        {
            List<Pair<Long, String>> ids = new ArrayList<>();
            List<BookmarkItem> items = new ArrayList<>();
            // A null search counts as empty and so matches every bookmark.
            String key = search == null ? "" : search.toString().toLowerCase();
            // Walks the full lists by index so each kept id stays paired with its item, and a
            // match in any of the three fields keeps the entry. Example: key "news" keeps an item
            // named "Daily News" after both are lowercased.
            for (int i = 0; i < allItems.size(); i++) {
                BookmarkItem item = allItems.get(i);
                if (key.isEmpty() || contains(item.getName(), key) || contains(item.getDescription(), key)
                        || contains(item.getUrl(), key)) {
                    ids.add(allIds.get(i));
                    items.add(item);
                }
            }
            FilterResults results = new FilterResults();
            // Both lists travel in one array so publishResults can unpack them together.
            results.values = new Object[] {ids, items};
            results.count = items.size();
            return results;
        }

        private boolean contains(String text, String key)
        {
            // A null field never matches.
            return text != null && text.toLowerCase().contains(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence search, FilterResults results)
        {
            // The lists are swapped here, on the UI thread, so a bind never sees them half-way.
            Object[] lists = (Object[]) results.values;
            visibleIds = (List<Pair<Long, String>>) lists[0];
            visibleItems = (List<BookmarkItem>) lists[1];
            setItemList(visibleIds);
        }
    }
}
