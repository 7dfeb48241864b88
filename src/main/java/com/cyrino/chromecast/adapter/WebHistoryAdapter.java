/*
 * An adapter fills a drag-and-drop list with web history rows and lets them be narrowed by a text
 * search. Binding reads the row text from visibleEntries at the same index as the id/string pair
 * the drag list holds, and the filter replaces both lists together so those indexes stay aligned.
 * A tap or long press maps the row's filtered index back to its index in the full entry list and
 * broadcasts it, with an "onItem" extra telling the two apart. Searches filter the current visible
 * set, not the full one, so restoreAllItems must be called to search from the full set again.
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
 * Shows web history rows in a drag list. It keeps two parallel lists: id/string pairs that back
 * the drag list, and WebHistoryItem objects that supply the displayed text. Index i of one must
 * match index i of the other.
 */
public class WebHistoryAdapter extends DragItemAdapter<Pair<Long, String>, DragItemAdapter.ViewHolder>
{
	private Context context;
	private boolean useAltIcons;
	private int itemLayoutId;
	private int dragHandleId;
	private boolean dragOnLongPress;
	/**
	 * Read at bind time for every row; setActionsVisible does not notify, so the caller must
	 * refresh the list for a change to show.
	 */
	private boolean actionsVisible = false;
	/**
	 * The constructor points this and allItemsBackup at the same list; filtering assigns a new
	 * list instead of changing it, so the backup keeps the unfiltered rows.
	 */
	private ArrayList<Pair<Long, String>> items;
	private ArrayList<Pair<Long, String>> allItemsBackup;
	/**
	 * Filtered in step with items; visibleEntries.get(i) describes the row backed by items.get(i).
	 */
	private List<WebHistoryItem> visibleEntries;
	private List<WebHistoryItem> allEntries;
	private Filter filter;

	public WebHistoryAdapter(Context context, ArrayList<Pair<Long, String>> list, List<WebHistoryItem> entryList, int itemLayoutId, int dragHandleId, boolean dragOnLongPress, boolean useAltIcons)
	{
		this.context = context;
		items = list;
		allItemsBackup = list;

		visibleEntries = entryList;
		allEntries = entryList;

		this.itemLayoutId = itemLayoutId;
		this.dragHandleId = dragHandleId;
		this.dragOnLongPress = dragOnLongPress;
		this.useAltIcons = useAltIcons;
		// Hands the pairs to DragItemAdapter, which stores them as mItemList; getUniqueItemId
		// reads ids from there.
		setItemList(items);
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
		try
		{
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			WebHistoryItem entry = visibleEntries.get(position);

			itemHolder.context = context;
			// Kept so the click handlers know which filtered row was tapped.
			itemHolder.position = itemHolder.getAdapterPosition();

			// Visible/Hide Action View
			if(actionsVisible)
			{
				itemHolder.actionView.setVisibility(View.VISIBLE);
			}

			else
			{
				itemHolder.actionView.setVisibility(View.GONE);
			}

			// setTag records which drawable id each view currently shows alongside the image
			// itself.
			if(useAltIcons)
			{
				itemHolder.iconView.setImageResource(R.drawable.ic_web_white_24dp);
				itemHolder.iconView.setTag(R.drawable.ic_web_white_24dp);

				itemHolder.actionView.setImageResource(R.drawable.ic_clear_white_24dp);
				itemHolder.actionView.setTag(R.drawable.ic_clear_white_24dp);
			}

			else
			{
				itemHolder.iconView.setImageResource(R.drawable.ic_web_grey600_24dp);
				itemHolder.iconView.setTag(R.drawable.ic_web_grey600_24dp);

				itemHolder.actionView.setImageResource(R.drawable.ic_clear_grey600_24dp);
				itemHolder.actionView.setTag(R.drawable.ic_clear_grey600_24dp);
			}

			itemHolder.titleText.setText(entry.getTitle());
			itemHolder.hostText.setText(entry.getHost());
			itemHolder.pathText.setText(entry.getPath());
			itemHolder.dateText.setText(entry.getDate());
			// getCount is a String (the filter lowercases it), so setText shows it as text rather
			// than looking up a resource.
			itemHolder.countText.setText(entry.getCount());
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public long getUniqueItemId(int position)
	{
		// A pair with a null id yields 0.
		Long id = mItemList.get(position).first;
		if(id != null) return id;
		else return 0;
	}

	class ItemViewHolder extends DragItemAdapter.ViewHolder
	{
		int position = 0;
		Context context;

		ImageView iconView;
		ImageView actionView;
		TextView titleText;
		TextView hostText;
		TextView pathText;
		TextView dateText;
		TextView countText;

		ItemViewHolder(View itemView)
		{
			super(itemView, dragHandleId, dragOnLongPress);
			iconView = itemView.findViewById(R.id.iconView);
			actionView = itemView.findViewById(R.id.actionView);
			titleText = itemView.findViewById(R.id.titleText);
			hostText = itemView.findViewById(R.id.hostText);
			pathText = itemView.findViewById(R.id.pathText);
			dateText = itemView.findViewById(R.id.dateText);
			countText = itemView.findViewById(R.id.countText);
		}

		@Override
		public void onItemClicked(View view)
		{
			if(position < visibleEntries.size())
			{
				// indexOf maps a filtered row back to the full list using the entry's equals; with
				// filtered rows drawn from full entries 3 and 7, tapping the second row broadcasts
				// position 7, and duplicates resolve to the first match.
				int itemPosition = allEntries.indexOf(visibleEntries.get(position));
				if(itemPosition > -1)
				{
					Intent intent = new Intent();
					// The receiver action is built from the package name, so the broadcast is
					// addressed to this app's own action string.
					intent.setAction(context.getPackageName() + ".receiver.WebHistory");
					intent.putExtra("onItem", "Clicked");
					intent.putExtra("position", itemPosition);
					context.sendBroadcast(intent);
				}
			}
		}

		@Override
		public boolean onItemLongClicked(View view)
		{
			if(position < visibleEntries.size())
			{
				int itemPosition = allEntries.indexOf(visibleEntries.get(position));
				if(itemPosition > -1)
				{
					Intent intent = new Intent();
					intent.setAction(context.getPackageName() + ".receiver.WebHistory");
					intent.putExtra("onItem", "LongClicked");
					intent.putExtra("position", itemPosition);
					context.sendBroadcast(intent);
				}
			}
			// Returns true so the long press is consumed even when no broadcast was sent.
			return true;
		}
	}

	public void restoreAllItems()
	{
		filter = null;
		items = allItemsBackup;
		visibleEntries = allEntries;
	}

	public void setActionsVisible(boolean actionsVisible)
	{
		this.actionsVisible = actionsVisible;
	}

	public Filter getFilter()
	{
		// Created on first use and reused until restoreAllItems clears it.
		if(filter == null)
		{
			filter = new HistoryFilter();
		}
		return filter;
	}

	private class HistoryFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence search)
		{
			FilterResults filterResults = new FilterResults();
			// A null or empty query reports allEntries but leaves items and visibleEntries
			// unchanged, so rows already filtered stay filtered.
			if(search != null && search.length() != 0)
			{
				ArrayList<Pair<Long, String>> filteredItemArray = new ArrayList<>();

				List<WebHistoryItem> filteredHistoryEntries = new ArrayList<>();

				String searchString = search.toString().toLowerCase();
				// Starts at -1 and is incremented first, so it equals historyEntry's index in
				// visibleEntries and selects the matching pair from items.
				int position = -1;
				for(WebHistoryItem historyEntry : visibleEntries)
				{
					position++;
					// Host, path and count are matched case-insensitively in an else-if chain, so
					// an entry matching several fields is added once; the title is not searched.
					if(historyEntry.getHost().toLowerCase().contains(searchString))
					{
						filteredItemArray.add(items.get(position));
						filteredHistoryEntries.add(historyEntry);
					}

					else if(historyEntry.getPath().toLowerCase().contains(searchString))
					{
						filteredItemArray.add(items.get(position));
						filteredHistoryEntries.add(historyEntry);
					}

					else if(historyEntry.getCount().toLowerCase().contains(searchString))
					{
						filteredItemArray.add(items.get(position));
						filteredHistoryEntries.add(historyEntry);
					}
				}

				// publishResults reads these fields, not filterResults.values, so they must be
				// assigned here before it runs.
				items = filteredItemArray;
				visibleEntries = filteredHistoryEntries;
				filterResults.values = filteredHistoryEntries;
				filterResults.count = filteredHistoryEntries.size();
			}

			else
			{
				filterResults.values = allEntries;
				filterResults.count = allEntries.size();
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence search, FilterResults filterResults)
		{
			setItemList(items);
			notifyDataSetChanged();
		}
	}
}
