/*
 * Binds MediaEntry rows showing name, date, size and path, with a thumbnail for each entry. A
 * placeholder chosen by darkTheme goes into the icon first. When a cache directory is available,
 * an ImageLoadTask writes a JPEG thumbnail of the entry's path into it off the UI thread, or
 * reuses the file already there, and hands it to Universal Image Loader. The icon is tagged with
 * its entry before the task starts, and the task displays its result only if the tag still holds
 * that same entry.
 */
package com.cyrino.chromecast.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.StorageUtils;

import java.io.File;
import java.util.List;

public class ImageListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private boolean darkTheme;
    private List<MediaEntry> items;
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();
    /**
     * Stays null when the storage lookup returned "error"; then no tasks run and every row keeps
     * its placeholder.
     */
    private String cacheDir;

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    public ImageListAdapter(Context context, List<MediaEntry> items,
                              boolean darkTheme)
    {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.darkTheme = darkTheme;
        String storageDir = StorageUtils.getStorageDirectory(context);
        if (!storageDir.equals("error")) {
            this.cacheDir = StorageUtils.getSubDirectory(storageDir, "Cache");
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public MediaEntry getEntry(int position)
    {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A row is inflated and its views looked up only when there is no recycled view; otherwise
        // the holder comes back from the tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(2131427409, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(2131230782);
            holder.nameView = convertView.findViewById(2131230784);
            holder.dateView = convertView.findViewById(2131230783);
            holder.sizeView = convertView.findViewById(2131230737);
            holder.pathView = convertView.findViewById(2131230785);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The placeholder is set on every bind, so a recycled row shows it until the new thumbnail
        // arrives. darkTheme chooses which placeholder is used.
        if (darkTheme) {
            holder.icon.setImageResource(2131165407);
        } else {
            holder.icon.setImageResource(2131165406);
        }

        MediaEntry entry = items.get(position);
        if (entry != null) {
            // Every bind with a cache directory starts a new task, even when the thumbnail already
            // exists; in that case the task only checks the file and displays it.
            if (cacheDir != null && !cacheDir.equals("error")) {
                // The icon remembers its entry, so a task for an earlier entry of a recycled row
                // leaves it alone.
                holder.icon.setTag(entry);
                new ImageLoadTask(cacheDir, displayOptions, entry, holder).execute();
            }
            holder.nameView.setText(entry.getName());
            holder.dateView.setText(entry.getDate());
            holder.sizeView.setText(entry.getSize());
            holder.pathView.setText(entry.getPath());
        }

        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, not stable identifiers of entries.
        return position;
    }

    private static class ViewHolder
    {
        ImageView icon;
        TextView nameView;
        TextView dateView;
        TextView sizeView;
        TextView pathView;
    }

    private static class ImageLoadTask extends AsyncTask<Void, Void, String>
    {
        /**
         * The holder is shared with the row, so by the time the task finishes the row may be
         * showing another entry.
         */
        MediaEntry item;
        ViewHolder holder;
        DisplayImageOptions displayOptions;
        String cacheDir;

        ImageLoadTask(String cacheDir, DisplayImageOptions displayOptions, MediaEntry item,
                      ViewHolder holder)
        {
            this.cacheDir = cacheDir;
            this.displayOptions = displayOptions;
            this.item = item;
            this.holder = holder;
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            // Runs on a worker thread, keeping thumbnail creation off the UI thread.
            return loadImage(arg0);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread, where the result can be put into the ImageView.
            showImage(result);
        }

        // Creates the thumbnail in the cache directory on first use
        protected String loadImage(Void... arg0)
        {
            // The cache file is AppUtils.toKey of the source path plus .jpg inside cacheDir; an
            // existing file is reused without being rebuilt.
            File cacheFile = new File(cacheDir + "/" + AppUtils.toKey(item.getPath()) + ".jpg");
            if (!cacheFile.exists()) {
                AppUtils.createThumbnail(item.getPath(), cacheFile.getAbsolutePath());
            }
            return cacheFile.getAbsolutePath();
        }

        protected void showImage(String result)
        {
            super.onPostExecute(result);
            // An identity check against the icon's tag drops results meant for an entry the row no
            // longer shows.
            if (!result.equals("") && holder.icon.getTag() == item) {
                ImageLoader.getInstance().displayImage("file://" + result, holder.icon, displayOptions);
            }
        }
    }
}
