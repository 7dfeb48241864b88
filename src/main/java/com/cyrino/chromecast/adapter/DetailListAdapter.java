/*
 * Supplies a ListView with rows built from a list of DetailEntry objects, each showing name,
 * subtitle, description, extra, status, date, size and path. getView inflates a row only when no
 * recycled view is given, caches its text views in a ViewHolder stored as the view's tag, and
 * refills them on every bind. Optional fields are cleared or hidden, so a recycled row never shows
 * the previous entry's values. The list passed in is kept by reference, so changes to it appear
 * after the adapter is notified.
 */
package com.cyrino.chromecast.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrino.chromecast.functions.StorageUtils;

import java.util.List;

public class DetailListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List<DetailEntry> items;

    @Override
    public Object getItem(int position)
    {
        // Delegates to getEntry, so an out-of-range position throws just as List.get does.
        return getEntry(position);
    }

    public DetailListAdapter(Activity activity, List<DetailEntry> items)
    {
        // The inflater is taken from the activity once and reused for every new row.
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public DetailEntry getEntry(int position)
    {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // are looked up once; later binds read the holder back from the tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(2131427413, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(2131230736);
            holder.subtitleView = convertView.findViewById(2131230756);
            holder.descriptionView = convertView.findViewById(2131230760);
            holder.extraView = convertView.findViewById(2131230748);
            holder.statusView = convertView.findViewById(2131230781);
            holder.dateView = convertView.findViewById(2131230757);
            holder.sizeView = convertView.findViewById(2131230758);
            holder.pathView = convertView.findViewById(2131230759);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DetailEntry entry = items.get(position);
        if (entry != null) {
            holder.nameView.setText(entry.getName());
            holder.subtitleView.setText(entry.getSubtitle());
            holder.descriptionView.setText(entry.getDescription());
            // A null extra clears the text a recycled view may still hold.
            if (entry.getExtra() != null) {
                holder.extraView.setText(entry.getExtra());
            } else {
                holder.extraView.setText("");
            }
            holder.statusView.setText(entry.getStatus());
            // An empty date uses GONE rather than an empty text, so the view takes no space in the
            // row.
            if (!entry.getDate().equals("")) {
                holder.dateView.setText(entry.getDate());
                holder.dateView.setVisibility(View.VISIBLE);
            } else {
                holder.dateView.setText("");
                holder.dateView.setVisibility(View.GONE);
            }
            // Zero counts as a real size and is shown, formatted by StorageUtils; only a negative
            // size, for example -1, hides the view.
            if (entry.getSize() >= 0) {
                holder.sizeView.setText(StorageUtils.formatSize(entry.getSize()));
                holder.sizeView.setVisibility(View.VISIBLE);
            } else {
                holder.sizeView.setText("");
                holder.sizeView.setVisibility(View.GONE);
            }
            // The path is hidden both when it is null and when it is empty.
            if (entry.getPath() != null && !entry.getPath().equals("")) {
                holder.pathView.setText(entry.getPath());
                holder.pathView.setVisibility(View.VISIBLE);
            } else {
                holder.pathView.setText("");
                holder.pathView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are the positions themselves, so they change whenever the list order changes.
        return position;
    }

    private static class ViewHolder
    {
        TextView nameView;
        TextView subtitleView;
        TextView descriptionView;
        TextView extraView;
        TextView statusView;
        TextView dateView;
        TextView sizeView;
        TextView pathView;
    }
}
