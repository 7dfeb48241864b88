/*
 * Adapts a list of AudioItem to list rows and recycles row views through a ViewHolder stored in
 * each view's tag. The list is kept by reference, so the caller changes it and then notifies the
 * adapter. Each row shows the entry's name, date, size and path. The size is read from the file on
 * disk at every bind, through MediaEntry.getSize, and is empty when the path is not a file.
 */
package com.cyrino.chromecast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the audio tab. It uses the media row of ImageListAdapter; audio files have no frame to
 * take a thumbnail from, so the icon is the theme's placeholder.
 */
public class AudioAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private boolean useCheckedIcon;
    private List<AudioItem> items;

    public AudioAdapter(Context context, List<AudioItem> items, boolean useCheckedIcon)
    {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.useCheckedIcon = useCheckedIcon;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are list positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Only a new row is inflated and searched with findViewById; a recycled row brings its
        // holder back from the tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(2131427409, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(2131230782);
            holder.nameView = (TextView) convertView.findViewById(2131230784);
            holder.dateView = (TextView) convertView.findViewById(2131230783);
            holder.sizeView = (TextView) convertView.findViewById(2131230737);
            holder.pathView = (TextView) convertView.findViewById(2131230785);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind so a recycled row never keeps an old icon; the constructor flag picks
        // one of two drawables for the whole list.
        holder.icon.setImageResource(useCheckedIcon ? 2131165407 : 2131165406);
        AudioItem entry = items.get(position);
        if (entry != null) {
            holder.nameView.setText(entry.getName());
            holder.dateView.setText(entry.getDate());
            holder.sizeView.setText(entry.getSize());
            holder.pathView.setText(entry.getPath());
        }
        return convertView;
    }

    /**
     * Caches a row's child views so they are looked up once per inflated row.
     */
    private static class ViewHolder
    {
        ImageView icon;
        TextView nameView;
        TextView dateView;
        TextView sizeView;
        TextView pathView;
    }
}
