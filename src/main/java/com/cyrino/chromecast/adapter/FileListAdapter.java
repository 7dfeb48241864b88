/*
 * Binds FileEntry rows for a file-browser list and picks each row's icon from the entry's type:
 * File, Directory or Up. A file whose name ends in .gif, .jpg, .jpeg or .png is shown directly
 * through Universal Image Loader. Any other file gets a JPEG thumbnail, which ImageLoadTask makes
 * off the UI thread in a Cache subdirectory of the app's storage directory and then displays from
 * there. Each icon is tagged with its entry, and a task shows its result only if the icon still
 * carries that entry.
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
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.StorageUtils;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List<FileEntry> items;
    /**
     * One options object is shared by all rows: decoded images are cached in memory and on disk,
     * and EXIF orientation is applied.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();
    private String cacheDir;

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    public FileListAdapter(Context context, List<FileEntry> items)
    {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // StorageUtils signals failure with the string "error"; in that case cacheDir stays null
        // and no thumbnail tasks are started.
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

    public FileEntry getEntry(int position)
    {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(2131427408, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(2131230743);
            holder.nameView = convertView.findViewById(2131230745);
            holder.fileNameView = convertView.findViewById(2131230744);
            holder.sizeView = convertView.findViewById(2131230737);
            holder.pathView = convertView.findViewById(2131230747);
            holder.typeView = convertView.findViewById(2131230746);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileEntry entry = items.get(position);
        if (entry != null) {
            // The icon remembers its entry, so a thumbnail task for an earlier entry of a
            // recycled row leaves it alone.
            holder.icon.setTag(entry);
            // A type other than these three sets no icon, so a recycled row keeps its previous
            // image.
            switch (entry.getType()) {
                case "File":
                    holder.icon.setImageResource(R.id.ifRoom);
                    // The suffix checks are case-sensitive, so a name like PHOTO.JPG goes to the
                    // thumbnail task instead of being loaded directly.
                    if (entry.getFileName().endsWith(".gif") || entry.getFileName().endsWith(".jpg") ||
                            entry.getFileName().endsWith(".jpeg") || entry.getFileName().endsWith(".png")) {
                        ImageLoader.getInstance().displayImage("file://" + entry.getPath(), holder.icon, displayOptions);
                    } else if (cacheDir != null && !cacheDir.equals("error")) {
                        // Other files get a cached thumbnail built in the background
                        new ImageLoadTask(cacheDir, displayOptions, entry, holder).execute();
                    }
                    break;
                case "Directory":
                    holder.icon.setImageResource(R.id.image);
                    break;
                case "Up":
                    holder.icon.setImageResource(R.id.icon_group);
                    break;
            }

            holder.nameView.setText(entry.getName());
            holder.fileNameView.setText(entry.getFileName());
            holder.sizeView.setText(entry.getSize());
            holder.pathView.setText(entry.getPath());
            holder.typeView.setText(entry.getType());
        }
        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private static class ViewHolder
    {
        ImageView icon;
        TextView nameView;
        TextView fileNameView;
        TextView sizeView;
        TextView pathView;
        TextView typeView;
    }

    private static class ImageLoadTask extends AsyncTask<Void, Void, String>
    {
        /**
         * The fields are captured when the task is created; the holder belongs to a row that may
         * be rebound to another entry before the task finishes.
         */
        FileEntry item;
        ViewHolder holder;
        DisplayImageOptions displayOptions;
        String cacheDir;

        ImageLoadTask(String cacheDir, DisplayImageOptions displayOptions, FileEntry item,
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
            // Runs on a worker thread, so the file checks and thumbnail creation stay off the UI
            // thread.
            return loadImage(arg0);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread after doInBackground, which is where the ImageView may be
            // touched.
            showImage(result);
        }

        // Creates the thumbnail in the cache directory on first use
        protected String loadImage(Void... arg0)
        {
            // The cache file name is AppUtils.toKey of the source path plus .jpg, placed in
            // cacheDir; if that file already exists, it is returned as is.
            File cacheFile = new File(cacheDir + "/" + AppUtils.toKey(item.getPath()) + ".jpg");
            if (!cacheFile.exists()) {
                AppUtils.createThumbnail(item.getPath(), cacheFile.getAbsolutePath());
            }
            // The absolute path is returned whether or not createThumbnail left a file there.
            return cacheFile.getAbsolutePath();
        }

        protected void showImage(String result)
        {
            super.onPostExecute(result);
            // This is an identity comparison with the tag set in getView. If the row has since
            // been bound to another entry, the result is dropped.
            if (!result.equals("") && holder.icon.getTag() == item) {
                ImageLoader.getInstance().displayImage("file://" + result, holder.icon, displayOptions);
            }
        }
    }
}
