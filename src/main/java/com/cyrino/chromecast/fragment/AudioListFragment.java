/*
 * Lists every audio file the media store reports and, on a tap, offers a two-entry menu: one entry
 * sends the file to the background player through PlaybackActions, and the other casts it to the
 * connected cast device. onCreateView builds the adapter, works out cachePath, wires the click
 * handler and then fills items through loadAudio. The adapter and the items list are the same
 * object, so any change to items must be followed by notifyDataSetChanged. Casting makes sure
 * LocalMediaService is running and ProxyService and TranscodeService are stopped, scans the file's
 * folder for subtitles on a worker thread, and then calls CastLauncher back on the UI thread.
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
import com.cyrino.chromecast.adapter.AudioAdapter;
import com.cyrino.chromecast.adapter.AudioItem;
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

public class AudioListFragment extends Fragment {
    /**
     * Backing list for the adapter. It is the same object handed to AudioAdapter, so it is cleared
     * and refilled in place, never replaced.
     */
    private List<AudioItem> items = new ArrayList<>();
    private AudioAdapter adapter;
    /**
     * Cache subfolder under app storage, or empty when StorageUtils reports "error". In this class
     * it is only logged.
     */
    private String cachePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity can be null when the fragment is detached; then the inflated view is
        // returned with no adapter, listener or rows.
        final Activity activity = getActivity();
        View rootView = inflater.inflate(2131427443, container, false);

        if (activity != null) {
            // UseDarkTheme selects the adapter's theme. The same preferences object later stores
            // the subtitle scan result.
            final SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            adapter = new AudioAdapter(activity, items,
                    prefs.getBoolean("UseDarkTheme", false));
            String cache = StorageUtils.getStorageDirectory(activity);

            // StorageUtils signals failure with the literal "error", so the sub-directory is
            // derived only for a real path.
            if (!cache.equals("error")) {
                cachePath = StorageUtils.getSubDirectory(cache, "Cache");
            } else {
                cachePath = "";
            }

            ListView listView = rootView.findViewById(2131230846);
            listView.setAdapter(adapter);
            // The empty view shows while items has no rows, for example when the query finds no
            // audio.
            listView.setEmptyView(rootView.findViewById(2131230847));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // Any running background or popup player is stopped on every tap, before the
                    // user picks an action, so an earlier playback does not keep running alongside
                    // the new one.
                    activity.stopService(new Intent(activity, BackgroundPlayer.class));
                    activity.stopService(new Intent(activity, PopupPlayer.class));
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    // Position i indexes items directly, which holds because the adapter is built
                    // over this same list.
                    dialog.setTitle(items.get(i).getName());
                    final List<CharSequence> list = new ArrayList<>();
                    list.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabView_Inverse));
                    list.add(getString(R.style.Widget_AppCompat_Light_ActionBar_Solid_Inverse));
                    // The order of labels fixes the meaning of which: index 0 is the cast entry
                    // and index 1 the background-player entry, as the switch below handles.
                    dialog.setItems(list.toArray(new CharSequence[list.size()]),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 1:
                                            // The file is identified by the key AppUtils.toKey
                                            // derives from its path, together with its name and
                                            // path; the three trailing nulls leave the optional
                                            // arguments unset.
                                            PlaybackActions.dispatchAction(activity, "backgroundplayer", "true",
                                                    AppUtils.toKey(items.get(i).getPath()), items.get(i).getName(), items.get(i).getPath(),
                                                    null, null, null);
                                            break;
                                        case 0:
                                            // Casting needs a live device. Without one, only a
                                            // toast is shown and no service is started or stopped.
                                            if (isCastConnected()) {
                                                // The start call is skipped when LocalMediaService
                                                // is already running.
                                                if (!AppUtils.isServiceRunning(activity, LocalMediaService.class)) {
                                                    NetworkUtils.startServiceCompat(activity, new Intent(activity, LocalMediaService.class));
                                                }
                                                // ProxyService and TranscodeService are stopped, so
                                                // of these three services only LocalMediaService is
                                                // left running for this cast.
                                                activity.stopService(new Intent(activity, ProxyService.class));
                                                activity.stopService(new Intent(activity, TranscodeService.class));
                                                final File file = new File(items.get(i).getPath());
                                                final ProgressDialog progressDialog = new ProgressDialog(activity);
                                                progressDialog.setTitle(items.get(i).getName());
                                                progressDialog.setMessage(getString(R.style.TextAppearance_AppCompat_Tooltip));
                                                // The dialog cannot be cancelled; it stays up until
                                                // the UI-thread callback dismisses it after
                                                // castMedia returns.
                                                progressDialog.setCancelable(false);
                                                progressDialog.show();
                                                // Scan the file's folder for subtitles off the UI thread, then start casting
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Subtitle scanning reads the file system, so it
                                                        // runs on this worker thread rather than the UI
                                                        // thread. The folder scanned is the file's parent
                                                        // directory.
                                                        String subtitles = SubtitleScanner.scanSubtitles(file.getParent());
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("SubtitleList", subtitles);
                                                        // apply updates the in-memory preferences at once
                                                        // and writes to disk later, so SubtitleList already
                                                        // holds the new value when the cast call below runs.
                                                        editor.apply();
                                                        // castMedia and the dialog dismissal touch UI
                                                        // objects, so they are posted back to the main
                                                        // thread.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // For audio the cover argument is a fixed string
                                                                // resource, not a per-file thumbnail URL as in the
                                                                // file browser and video list.
                                                                String cover = activity.getString(R.style.Base_Theme_AppCompat_Light);
                                                                CastLauncher.castMedia(activity, items.get(i).getName(),
                                                                        activity.getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge), cover,
                                                                        items.get(i).getPath(), null, null, null, null, false,
                                                                        false, 1);
                                                                progressDialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                }).start();
                                                // Logs cachePath under the tag export. It runs right
                                                // after the worker thread starts, before casting has
                                                // finished.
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

            loadAudio(activity);
        }

        return rootView;
    }

    /**
     * Rebuilds items with one entry per audio row in query order, as the view can be created again.
     */
    private void loadAudio(final Activity activity) {
        try {
            items.clear();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Only the DATA column, the file path, is requested, so column index 0 below is that
            // path.
            String[] projection = new String[]{MediaStore.Audio.Media.DATA};
            // No selection or sort order is given, so every row comes back in the order the
            // provider chooses. A null cursor skips the loop entirely.
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    // Rows without a path are skipped.
                    if (data != null) {
                        String namehash = AppUtils.toKey(data);
                        // The display name is the text after the last '/': "/sdcard/Music/a.mp3"
                        // gives "a.mp3". A path with no '/' gives lastIndexOf -1 + 1 = 0, which
                        // keeps the whole string.
                        items.add(new AudioItem(namehash, data.substring(data.lastIndexOf('/') + 1), "", data));
                    }
                }
                cursor.close();
                // The adapter is notified once, after all rows are added, so the list redraws a
                // single time.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * connectedDevice is static state shared through CastCommunicationService. It counts only when
     * it is non-null and its own isConnected returns true.
     */
    private boolean isCastConnected() {
        return CastCommunicationService.connectedDevice != null
                && CastCommunicationService.connectedDevice.isConnected();
    }
}
