/*
 * Browses device storage folder by folder, starting at the external storage root, and offers five
 * ways to play a tapped file: the built-in main player, an external app, casting, the popup player
 * or the background player. onCreateView builds the adapter over items, derives cachePath, wires
 * the click handler and shows the first folder through browseDirectory, which refills items and
 * notifies the adapter on each call. Tapping an Up or Directory entry calls browseDirectory with
 * that entry's path, so the current folder is known only through what items holds. Casting starts
 * LocalMediaService if needed, stops ProxyService and TranscodeService, scans for subtitles on a
 * worker thread and casts from the UI thread with a thumbnail URL built from cachePath.
 */
package com.cyrino.chromecast.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.FileEntry;
import com.cyrino.chromecast.adapter.FileListAdapter;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.CastLauncher;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.cyrino.chromecast.functions.StorageUtils;
import com.cyrino.chromecast.functions.SubtitleScanner;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;
import com.cyrino.chromecast.service.CastCommunicationService;
import com.cyrino.chromecast.service.LocalMediaService;
import com.cyrino.chromecast.service.ProxyService;
import com.cyrino.chromecast.service.TranscodeService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowserFragment extends Fragment{
    /**
     * Backing list shared with FileListAdapter. browseDirectory clears and refills it in place, so
     * the adapter always sees the current listing.
     */
    private List<FileEntry> items = new ArrayList<>();
    private FileListAdapter adapter;
    /**
     * Cache subfolder path, empty when storage is unavailable. It becomes part of the cover URL
     * sent when casting.
     */
    private String cachePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no activity attached, the inflated view is returned without an adapter, listener or
        // listing.
        final Activity activity = getActivity();
        View rootView = inflater.inflate(2131427444, container, false);

        if (activity != null) {
            // The preferences are captured here so the worker thread can store the subtitle scan
            // result.
            final SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            adapter = new FileListAdapter(activity, items);

            String cache = StorageUtils.getStorageDirectory(activity);

            // StorageUtils returns the literal "error" on failure; in that case cachePath stays
            // empty.
            if (!cache.equals("error")) {
                cachePath = StorageUtils.getSubDirectory(cache, "Cache");
            } else {
                cachePath = "";
            }

            ListView listView = rootView.findViewById(2131230933);
            listView.setAdapter(adapter);
            listView.setEmptyView(rootView.findViewById(2131230934));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // Only entries tagged File open the menu. Up and Directory entries fall
                    // through to navigation below.
                    if (items.get(i).getType().equals("File")) {
                        // Background and popup players are stopped on every file tap, before an
                        // action is chosen.
                        activity.stopService(new Intent(activity, BackgroundPlayer.class));
                        activity.stopService(new Intent(activity, PopupPlayer.class));
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(items.get(i).getName());
                        final List<CharSequence> list = new ArrayList<>();
                        list.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabText_Inverse));
                        list.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabView));
                        list.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabView_Inverse));
                        list.add(getString(R.style.Widget_AppCompat_Light_ActionButton));
                        list.add(getString(R.style.Widget_AppCompat_Light_ActionBar_Solid_Inverse));
                        // Labels are added in index order 0 to 4, and the switch maps them: 0 main
                        // player, 1 external app, 2 cast, 3 popup player, 4 background player.
                        dialog.setItems(list.toArray(new CharSequence[list.size()]),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 4:
                                        // Passes the toKey key of the path, the name and the path
                                        // to PlaybackActions under the backgroundplayer action.
                                        // The popupplayer and mainplayer cases use the same
                                        // arguments.
                                        PlaybackActions.dispatchAction(activity, "backgroundplayer", "true",
                                                AppUtils.toKey(items.get(i).getPath()), items.get(i).getName(), items.get(i).getPath(),
                                                null, null, null);
                                        break;
                                    case 3:
                                        PlaybackActions.dispatchAction(activity, "popupplayer", "true",
                                                AppUtils.toKey(items.get(i).getPath()), items.get(i).getName(), items.get(i).getPath(),
                                                null, null, null);
                                        break;
                                    case 1:
                                        // Open in an external app, falling back to the built-in player
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.parse(items.get(i).getPath()), "video/*");
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            PlaybackActions.dispatchAction(activity, "mainplayer", "true",
                                                    AppUtils.toKey(items.get(i).getPath()), items.get(i).getName(), items.get(i).getPath(),
                                                    null, null, null);
                                        }
                                        break;
                                    case 0:
                                        PlaybackActions.dispatchAction(activity, "mainplayer", "true",
                                                AppUtils.toKey(items.get(i).getPath()), items.get(i).getName(), items.get(i).getPath(),
                                                null, null, null);
                                        break;
                                    case 2:
                                        // Casting needs a connected device. Without one, a toast
                                        // is shown and nothing else happens.
                                        if (isCastConnected()) {
                                            // LocalMediaService is started only when it is not
                                            // already running.
                                            if (!AppUtils.isServiceRunning(activity, LocalMediaService.class)) {
                                                NetworkUtils.startServiceCompat(activity, new Intent(activity, LocalMediaService.class));
                                            }
                                            // Proxy and transcode services are stopped before this
                                            // direct file cast begins.
                                            activity.stopService(new Intent(activity, ProxyService.class));
                                            activity.stopService(new Intent(activity, TranscodeService.class));
                                            final File file = new File(items.get(i).getPath());
                                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                                            progressDialog.setTitle(items.get(i).getName());
                                            progressDialog.setMessage(getString(R.style.TextAppearance_AppCompat_Tooltip));
                                            // The progress dialog cannot be dismissed by the user;
                                            // only the UI-thread callback closes it.
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                            // Scan the file's folder for subtitles off the UI thread, then start casting
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The subtitle scan of the file's folder runs on
                                                    // this worker thread to keep file-system work off
                                                    // the UI thread.
                                                    String subtitles = SubtitleScanner.scanSubtitles(file.getParent());
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putString("SubtitleList", subtitles);
                                                    // apply makes SubtitleList visible in memory at
                                                    // once, before castMedia is called below.
                                                    editor.apply();
                                                    // Casting and dismissing the dialog must happen on
                                                    // the main thread, so they are posted there.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String cover = "http://"
                                                                    + NetworkUtils.getLocalIpAddress()
                                                                    + ":3489"
                                                                    + cachePath
                                                                    + "/"
                                                                    + AppUtils.toKey(items.get(i).getPath())
                                                                    + ".jpg";
                                                            CastLauncher.castMedia(activity, items.get(i).getName(),
                                                                    activity.getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge), cover,
                                                                    items.get(i).getPath(), null, null, null, null, false,
                                                                    false, 1);
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }).start();
                                            // Logs cachePath under the tag export, right after the
                                            // worker thread starts.
                                            Log.i("export", cachePath);
                                        } else {
                                            Toast.makeText(activity, getString(R.style.ThemeOverlay_AppCompat_Dialog_Alert), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        // Up and Directory entries hold a path ending in '/', which new File in
                        // browseDirectory treats the same as the bare folder path.
                        browseDirectory(activity, items.get(i).getPath());
                    }
                }
            });

            // The first listing shown is the root of external storage.
            browseDirectory(activity, Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        return rootView;
    }

    private void browseDirectory(final Activity context, String src) {
        // Each call replaces the whole listing. Afterwards the order is the Up entry, then
        // folders, then files.
        items.clear();

        File file = new File(src);
        // getParent returns null only for a root such as "/", so no Up entry is added there.
        String parent = file.getParent();

        if (parent != null) {
            // A trailing '/' is added to match directory entries, except when the parent is the
            // root: "/storage/emulated/0" gives "/storage/emulated/", while "/storage" gives "/".
            if (!parent.equals("/")) {
                parent = parent + "/";
            }
            items.add(new FileEntry("", context.getString(R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu), parent, parent, "Up"));
        }

        // listFiles returns null when src is not a readable directory, which leaves only the Up
        // entry in the list.
        File[] directories = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        if (directories != null) {
            // Arrays.sort on File compares pathnames, which on Android is case-sensitive, so "B"
            // sorts before "a".
            Arrays.sort(directories);
            for (File directory : directories) {
                // Folder paths get a trailing '/' so they take the same form as the Up entry's
                // path.
                items.add(new FileEntry("", directory.getName(), directory.getAbsolutePath() + "/",
                        directory.getAbsolutePath() + "/", "Directory"));
            }
        }

        // Files are listed separately from folders, so every folder comes before any file.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });

        if (files != null) {
            // Files are sorted by pathname the same way as folders.
            Arrays.sort(files);
            for (File currentFile : files) {
                items.add(new FileEntry("", currentFile.getName(), currentFile.getAbsolutePath(), currentFile.getAbsolutePath(), "File"));
            }
        }

        // A single notify after both groups are added redraws the whole listing.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the static connectedDevice shared through CastCommunicationService; it counts only
     * when it is non-null and reports itself connected.
     */
    private boolean isCastConnected() {
        return CastCommunicationService.connectedDevice != null
                && CastCommunicationService.connectedDevice.isConnected();
    }
}
