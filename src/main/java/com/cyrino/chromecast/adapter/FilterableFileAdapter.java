/*
 * Lists RecordItem rows and narrows them with a text filter on the subtitle. Two lists are kept:
 * allItems, the full list given at construction, and items, the one that getCount and getView
 * read. ItemFilter builds a new list from allItems on a worker thread, and publishResults swaps it
 * into items on the UI thread before notifying the list. reset restores the full list and drops
 * the cached filter. Each row starts with an icon picked by darkTheme, and if the entry's path
 * names an existing file, that file's image is loaded over it.
 */
package com.cyrino.chromecast.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilterableFileAdapter extends BaseAdapter
{
    private Filter filter;
    private LayoutInflater inflater;
    /**
     * Both lists start as the same reference; filtering replaces items with new lists and never
     * changes allItems.
     */
    private List<RecordItem> allItems;
    private List<RecordItem> items;
    private boolean darkTheme;

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    public FilterableFileAdapter(Activity activity, List<RecordItem> items,
                          boolean darkTheme)
    {
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.allItems = items;
        this.darkTheme = darkTheme;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public RecordItem getEntry(int position)
    {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(2131427438, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(2131230772);
            holder.subtitleView = convertView.findViewById(2131230771);
            holder.dateView = convertView.findViewById(2131230737);
            holder.checkIcon = convertView.findViewById(2131230770);
            holder.sizeView = convertView.findViewById(2131230769);
            holder.pathView = convertView.findViewById(2131230776);
            holder.typeView = convertView.findViewById(2131230765);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is reset on every bind, so a recycled row doesn't keep the previous entry's
        // image while this one loads.
        if (darkTheme) {
            holder.checkIcon.setImageResource(2131165407);
        } else {
            holder.checkIcon.setImageResource(2131165406);
        }

        RecordItem entry = items.get(position);
        if (entry != null) {
            holder.nameView.setText(entry.getName());
            holder.subtitleView.setText(entry.getSubtitle());
            holder.dateView.setText(entry.getDate());
            // The entry's path is treated as an image file; only a file that exists is loaded,
            // otherwise the theme icon set above stays.
            File iconFile = new File(entry.getPath());
            if (iconFile.exists()) {
                String imageUrl = "file://" + iconFile.getAbsolutePath();
                ImageLoader.getInstance().displayImage(imageUrl,
                        holder.checkIcon, displayOptions);
            }
            holder.sizeView.setText(entry.getSize());
            holder.pathView.setText(entry.getPath());
            holder.typeView.setText(entry.getType());
        }
        return convertView;
    }

    public Filter getFilter()
    {
        // The filter is created lazily and kept, so repeated calls return the same filter until
        // reset clears it.
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    public void reset()
    {
        // No notifyDataSetChanged is called here, so the list shows the full set only on its next
        // refresh.
        this.filter = null;
        this.items = allItems;
    }

    private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence pattern)
        {
            FilterResults results = new FilterResults();
            // A null or empty pattern returns allItems itself, which publishResults then copies
            // into a new list.
            if (pattern != null && pattern.length() != 0)
            {
                ArrayList<RecordItem> filteredItemsList = new ArrayList<>();
                String filterKey = pattern.toString().toLowerCase();
                // Searches the whole list, so a shorter key widens the result again. Only the
                // subtitle is searched, case-insensitively.
                for (RecordItem item : allItems) {
                    if (item.getSubtitle().toLowerCase().contains(filterKey)) {
                        filteredItemsList.add(item);
                    }
                }
                results.values = filteredItemsList;
                results.count = filteredItemsList.size();
            }
            else
            {
                results.values = allItems;
                results.count = allItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults fResult)
        {
            // FilterResults.values is an Object, so the list is rebuilt with type checks. Elements
            // that aren't RecordItem are skipped, and a value that isn't a List gives an empty
            // list.
            List<RecordItem> filteredItemsList = new ArrayList<>();
            if (fResult.values instanceof List<?>) {
                List<?> result = (List<?>) fResult.values;
                for (Object object : result) {
                    if (object instanceof RecordItem) {
                        filteredItemsList.add((RecordItem) object);
                    }
                }
            }
            items = filteredItemsList;
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so after filtering the same id can refer to a different item.
        return position;
    }

    private static class ViewHolder
    {
        TextView nameView;
        TextView subtitleView;
        TextView dateView;
        ImageView checkIcon;
        TextView sizeView;
        TextView pathView;
        TextView typeView;
    }

    /**
     * Though declared after getView, this is an instance field initializer and runs during
     * construction, before any row is bound.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();
}
