/*
 * Lists every video the media store reports and, on a tap, offers five ways to play it: the
 * built-in main player, an external app, casting, the popup player or the background player.
 * onCreateView builds the adapter over items, derives cachePath, wires the click handler and fills
 * items through loadVideos. Casting makes sure LocalMediaService runs and ProxyService and
 * TranscodeService are stopped, scans the file's folder for subtitles on a worker thread, and then
 * casts from the UI thread with a thumbnail URL built from cachePath and the file's key.
 */
package com.cyrino.chromecast.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.cyrino.chromecast.adapter.ImageListAdapter;
import com.cyrino.chromecast.adapter.MediaEntry;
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
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends Fragment {
    /**
     * Backing list shared with ImageListAdapter; loadVideos clears and refills it in place.
     */
    private List<MediaEntry> items = new ArrayList<>();
    private ImageListAdapter adapter;
    /**
     * Cache subfolder path, empty when storage is unavailable. It forms part of the cover URL sent
     * when casting.
     */
    private String cachePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A detached fragment has no activity, and the view is then returned without an adapter or
        // listener.
        final Activity activity = getActivity();
        View rootView = inflater.inflate(2131427445, container, false);

        if (activity != null) {
            // UseDarkTheme picks the adapter's theme. The same preferences later receive
            // SubtitleList.
            final SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            adapter = new ImageListAdapter(activity, items,
                    prefs.getBoolean("UseDarkTheme", false));
            String cache = StorageUtils.getStorageDirectory(activity);

            // StorageUtils returns "error" on failure; cachePath then stays empty.
            if (!cache.equals("error")) {
                cachePath = StorageUtils.getSubDirectory(cache, "Cache");
            } else {
                cachePath = "";
            }

            ListView listView = rootView.findViewById(2131231133);
            listView.setAdapter(adapter);
            // The empty view shows while the query has found no videos.
            listView.setEmptyView(rootView.findViewById(2131231134));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // Background and popup players are stopped on every tap, before the user picks
                    // an action.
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
                    // Labels are added in index order, and the switch maps them: 0 main player, 1
                    // external app, 2 cast, 3 popup player, 4 background player.
                    dialog.setItems(list.toArray(new CharSequence[list.size()]),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 4:
                                            // The key from AppUtils.toKey on the path, the name
                                            // and the path identify the file to PlaybackActions.
                                            // The popupplayer and mainplayer cases pass the same
                                            // values.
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
                                            // Without a connected device, only a toast is shown.
                                            if (isCastConnected()) {
                                                // LocalMediaService is started only if it is not
                                                // already running.
                                                if (!AppUtils.isServiceRunning(activity, LocalMediaService.class)) {
                                                    NetworkUtils.startServiceCompat(activity, new Intent(activity, LocalMediaService.class));
                                                }
                                                // Proxy and transcode services are stopped before
                                                // this direct cast begins.
                                                activity.stopService(new Intent(activity, ProxyService.class));
                                                activity.stopService(new Intent(activity, TranscodeService.class));
                                                final File file = new File(items.get(i).getPath());
                                                final ProgressDialog progressDialog = new ProgressDialog(activity);
                                                progressDialog.setTitle(items.get(i).getName());
                                                progressDialog.setMessage(getString(R.style.TextAppearance_AppCompat_Tooltip));
                                                // The progress dialog stays up until the UI-thread
                                                // callback dismisses it after castMedia.
                                                progressDialog.setCancelable(false);
                                                progressDialog.show();
                                                // Scan the file's folder for subtitles off the UI thread, then start casting
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The scan reads the file's parent folder on the
                                                        // worker thread, keeping file-system work off the UI
                                                        // thread.
                                                        String subtitles = SubtitleScanner.scanSubtitles(file.getParent());
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("SubtitleList", subtitles);
                                                        // apply updates the in-memory value at once, so
                                                        // SubtitleList is already set when castMedia runs.
                                                        editor.apply();
                                                        // UI work, casting and closing the dialog, is posted
                                                        // back to the main thread.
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
                                                // Logs cachePath under the tag export as soon as the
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
                }
            });

            loadVideos(activity);
        }

        return rootView;
    }

    /**
     * Rebuilds items with one entry per video row in query order, as the view can be created again.
     */
    private void loadVideos(final Activity activity) {
        try {
            items.clear();
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Only the DATA column, the file path, is requested, so column 0 below is that path.
            String[] projection = new String[]{MediaStore.Video.Media.DATA};
            // No selection or sort order is given; a null cursor skips the loop.
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    // Rows without a path are skipped.
                    if (data != null) {
                        String namehash = AppUtils.toKey(data);
                        // The name is the text after the last '/': "/sdcard/Movies/b.mp4" gives
                        // "b.mp4". A path without '/' keeps the whole string, since -1 + 1 = 0.
                        items.add(new MediaEntry(namehash, data.substring(data.lastIndexOf('/') + 1), "", data));
                    }
                }
                cursor.close();
                // The adapter is notified once, after every row has been added.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isCastConnected() {
        // connectedDevice is static state in CastCommunicationService. It counts only when it is
        // non-null and its isConnected returns true.
        return CastCommunicationService.connectedDevice != null
                && CastCommunicationService.connectedDevice.isConnected();
    }
}
