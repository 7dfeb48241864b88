/*
 * Lists the recordings kept under the "Records" folder of the app's storage and lets the user
 * play, cast, rename or delete them. onCreate reads each record folder's info.txt JSON into a
 * list, newest first, and shows it through a filterable adapter that the search box narrows. A tap
 * closes a finished HLS playlist and opens an action dialog, and a long press asks before deleting
 * the folder. The listeners share the records list with the adapter and read the "DB" preferences,
 * where the RecordMediaNo and RecordMediaPath keys mark the recording that is still being written.
 */
package com.cyrino.chromecast.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.FilterableFileAdapter;
import com.cyrino.chromecast.adapter.RecordItem;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.CastLauncher;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.cyrino.chromecast.functions.StorageUtils;
import com.cyrino.chromecast.functions.SubtitleScanner;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;
import com.cyrino.chromecast.service.CastCommunicationService;
import com.cyrino.chromecast.service.FileDownloadService;
import com.cyrino.chromecast.service.HLSRecordService;
import com.cyrino.chromecast.service.LocalMediaService;
import com.cyrino.chromecast.service.ProxyService;
import com.cyrino.chromecast.service.TranscodeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloads extends AppCompatActivity {
    /**
     * Kept so the search view's focus listener can collapse the action view once the search box
     * loses focus.
     */
    private MenuItem searchMenuItem;
    /**
     * The "DB" store holds the theme flag, the keys of the recording in progress and the
     * SubtitleList value written before casting.
     */
    private SharedPreferences preferences;
    private boolean useDarkTheme;
    /**
     * Only created when both storage paths resolve; otherwise the activity finishes without it,
     * and onQueryTextChange uses it on every keystroke.
     */
    private FilterableFileAdapter adapter;
    /**
     * Filled only after the rename dialog is shown, because the dialog's views exist only from
     * then, and read by that dialog's OK button.
     */
    private EditText renameInput=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before setContentView so that the inflated layout picks up the dark
        // style.
        super.onCreate(savedInstanceState);
        preferences=getSharedPreferences("DB", MODE_PRIVATE);
        useDarkTheme=preferences.getBoolean("UseDarkTheme",false);
        if(useDarkTheme){ setTheme(R.style.AppThemeDark);}
        setContentView(R.layout.layout_downloads);
        AppUtils.applyWindowStyle(true,getWindow());
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // StorageUtils reports failure with the text "error" rather than null, so both paths are
        // checked against that value before use.
        final String basePath=StorageUtils.getStorageDirectory(this);
        if(!basePath.equals("error")) {
            final String storagePath = StorageUtils.getSubDirectory(basePath, "Records");
            if (!storagePath.equals("error")) {
                // The click and long-click listeners find the shown row's record in this list.
                final List<RecordItem> records = new ArrayList<>();
                final File parent = new File(storagePath);
                // listFiles gives null when the folder cannot be listed, and then the list stays
                // empty and the empty view is shown.
                File[] list = parent.listFiles();
                if (list != null) {
                    // Newest recordings first
                    Arrays.sort(list, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareByModified((File) o1, (File) o2);
                        }
                        public int compareByModified(File file1, File file2) {
                            // The difference is taken as file2 minus file1 so later files sort
                            // first. For example, file1 modified at 100 and file2 at 200 give 100,
                            // so 1 is returned and file1 goes after file2. Reducing the long
                            // difference to -1, 0 or 1 avoids the overflow of casting it to int.
                            long diff = file2.lastModified() - file1.lastModified();
                            return diff == 0 ? 0 : diff > 0 ? 1 : -1;
                        }
                    });
                    for (final File record : list) {
                        // Plain files in the Records folder are skipped, so only subfolders can
                        // become records.
                        if (record.isDirectory()) {
                            // Every record folder is expected to hold info.txt, with thumb.jpg
                            // beside it used as the thumbnail path without checking that it
                            // exists.
                            File infoFile = new File(record.getAbsolutePath() + "/info.txt");
                            if (infoFile.exists()) {
                                String contents = StorageUtils.readFile(infoFile.getAbsolutePath());
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(contents);
                                    // Each of the five keys is required, so a missing one throws,
                                    // and that folder is left out of the list.
                                    records.add(new RecordItem(jsonObject.getString("RecordNo"), jsonObject.getString("RecordName"), jsonObject.getString("Description"), jsonObject.getString("RecordDate"), record.getAbsolutePath() + "/thumb.jpg", jsonObject.getString("PlaylistFile")));
                                } catch (JSONException e) {
                                    // A malformed info.txt only drops the record from the list;
                                    // unlike the missing-file case, its folder stays on disk.
                                    e.printStackTrace();
                                }
                            }else{
                                // A record folder without info file is removed
                                StorageUtils.deleteDirectory(infoFile.getParent());
                            }
                        }
                    }
                }
                // The adapter and the listeners share the same records list, so the rename dialog
                // can edit an item in place and refresh the adapter.
                adapter = new FilterableFileAdapter(Downloads.this, records, useDarkTheme);
                ListView recordsListView = findViewById(R.id.recordsListView);
                recordsListView.setAdapter(adapter);
                recordsListView.setEmptyView(findViewById(R.id.recordsEmptyElement));
                recordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int row, long id) {
                        // The row is a position in the possibly filtered view, so the shown entry
                        // is looked up in the full list to get the index that every nested
                        // listener uses.
                        final int position = records.indexOf(adapter.getEntry(row));
                        // Both the background and popup players are stopped first, so a new
                        // playback from any option does not overlap them.
                        stopService(new Intent(Downloads.this, BackgroundPlayer.class));
                        stopService(new Intent(Downloads.this, PopupPlayer.class));
                        // The stored path is made relative by removing basePath and then rejoined
                        // to the current basePath. With basePath "/sdcard/App", both
                        // "/sdcard/App/Records/5/playlist.m3u8" and "/Records/5/playlist.m3u8"
                        // become "/sdcard/App/Records/5/playlist.m3u8".
                        final File playlistFile = new File(basePath + records.get(position).getPlaylistFile().replace(basePath, ""));
                        // If the playlist file is missing, the tap does nothing.
                        if (playlistFile.exists()) {
                            final String absolutePath = playlistFile.getAbsolutePath();
                            // Close the HLS playlist unless this record is still being written
                            if (absolutePath.contains("playlist.m3u8")) {
                                // The ENDLIST tag is added when neither recording service runs, or
                                // when this record is not the one in RecordMediaNo. A playlist
                                // still being recorded stays open, so players keep treating it as
                                // live.
                                if ((!AppUtils.isServiceRunning(Downloads.this, FileDownloadService.class) && !AppUtils.isServiceRunning(Downloads.this, HLSRecordService.class)) || !records.get(position).getRecordNo().equals(preferences.getString("RecordMediaNo", ""))) {
                                    // The contents are checked first so that repeated taps do not
                                    // add the tag twice.
                                    if (!StorageUtils.readFile(absolutePath).contains("#EXT-X-ENDLIST")) {
                                        StorageUtils.appendText(absolutePath, "#EXT-X-ENDLIST");
                                    }
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(Downloads.this);
                            builder.setTitle(records.get(position).getRecordName());
                            // The seven labels are added in a fixed order, and their indexes 0 to
                            // 6 are the cases of the switch below.
                            List<String> options = new ArrayList<>();
                            options.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabText_Inverse));
                            options.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabView));
                            options.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabView_Inverse));
                            options.add(getString(R.style.Widget_AppCompat_Light_ActionButton));
                            options.add(getString(R.style.Widget_AppCompat_Light_ActionBar_Solid_Inverse));
                            options.add(getString(R.style.Widget_AppCompat_Light_ActionButton_Overflow));
                            options.add(getString(R.style.Widget_AppCompat_Light_ActionButton_CloseMode));
                            builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int pos) {
                                    switch (pos) {
                                        case 0:
                                            // Index 0 plays the record in the app's main player.
                                            PlaybackActions.dispatchAction(Downloads.this, "mainplayer", "true", records.get(position).getRecordNo(), records.get(position).getRecordName(), absolutePath, null, null, null);
                                            break;
                                        case 1:
                                            // Index 1 hands the file path to another app as video.
                                            // If starting that activity throws, for example when
                                            // no app handles it, playback falls back to the main
                                            // player.
                                            try {
                                                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                                                videoIntent.setDataAndType(Uri.parse(absolutePath), "video/*");
                                                startActivity(videoIntent);
                                            } catch (Exception exception) {
                                                PlaybackActions.dispatchAction(Downloads.this, "mainplayer", "true", records.get(position).getRecordNo(), records.get(position).getRecordName(), absolutePath, null, null, null);
                                            }
                                            break;
                                        case 2:
                                            // Index 2 casts only while a receiver is connected;
                                            // otherwise it shows a toast and does nothing.
                                            if(isCastConnected()) {
                                                // The local media service is started only when it is
                                                // not already running, and the proxy and transcode
                                                // services are stopped before the local file is
                                                // cast.
                                                if (!AppUtils.isServiceRunning(Downloads.this, LocalMediaService.class)) {
                                                    NetworkUtils.startServiceCompat(Downloads.this, new Intent(Downloads.this, LocalMediaService.class));
                                                }
                                                stopService(new Intent(Downloads.this, ProxyService.class));
                                                stopService(new Intent(Downloads.this, TranscodeService.class));
                                                // The non-cancelable progress dialog blocks the list
                                                // while subtitles are scanned on a worker thread,
                                                // and it is dismissed on the UI thread after
                                                // castMedia is called.
                                                final ProgressDialog dialog = new ProgressDialog(Downloads.this);
                                                dialog.setTitle(records.get(position).getRecordName());
                                                dialog.setMessage(getString(R.style.TextAppearance_AppCompat_Tooltip));
                                                dialog.setCancelable(false);
                                                dialog.show();
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The subtitle scan covers the record's folder, and
                                                        // its result is saved under SubtitleList before
                                                        // castMedia runs on the UI thread.
                                                        String subtitleList = SubtitleScanner.scanSubtitles(playlistFile.getParent());
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        editor.putString("SubtitleList", subtitleList);
                                                        editor.apply();
                                                        Downloads.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                String thumbnailUrl = "http://" + NetworkUtils.getLocalIpAddress() + ":3489" + absolutePath.substring(0, absolutePath.lastIndexOf("/") + 1) + "thumb.jpg";
                                                                CastLauncher.castMedia(Downloads.this, records.get(position).getRecordName(), records.get(position).getDescription(), thumbnailUrl, absolutePath, null, null, null, null, false, false, 1);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                }).start();
                                            }else{
                                                Toast.makeText(Downloads.this,getString(R.style.ThemeOverlay_AppCompat_Dialog_Alert),Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                        case 3:
                                            // Indexes 3 and 4 send the same record details to the
                                            // popup and background players instead of the main
                                            // player.
                                            PlaybackActions.dispatchAction(Downloads.this, "popupplayer", "true", records.get(position).getRecordNo(), records.get(position).getRecordName(), absolutePath, null, null, null);
                                            break;
                                        case 4:
                                            PlaybackActions.dispatchAction(Downloads.this, "backgroundplayer", "true", records.get(position).getRecordNo(), records.get(position).getRecordName(), absolutePath, null, null, null);
                                            break;
                                        case 6:
                                            // Index 6 long-clicks the tapped row, which runs the
                                            // list's long-click listener and so reuses its delete
                                            // confirmation.
                                            view.performLongClick();
                                            break;
                                        case 5:
                                            // Index 5 renames the record through a dialog with a
                                            // text field.
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Downloads.this);
                                            builder.setView(R.layout.layout_edittext_dialog);
                                            builder.setCancelable(true);
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The new name is only trimmed, so an empty name is
                                                    // accepted as it is.
                                                    String newName = renameInput.getText().toString().trim();
                                                    // The in-memory item changes first. The file is
                                                    // rewritten only when the old info.txt exists and
                                                    // can be deleted; otherwise the new name lasts only
                                                    // until the list is rebuilt.
                                                    records.get(position).setRecordName(newName);
                                                    adapter.notifyDataSetChanged();
                                                    String infoPath = new File(absolutePath).getParent() + "/info.txt";
                                                    File infoFile = new File(infoPath);
                                                    if (infoFile.exists() && infoFile.delete()) {
                                                        // The same five keys that onCreate parses are
                                                        // written back, so the renamed record loads again on
                                                        // the next start.
                                                        JSONObject recordInfoObject = new JSONObject();
                                                        try {
                                                            recordInfoObject.put("RecordNo", records.get(position).getRecordNo());
                                                            recordInfoObject.put("RecordName", newName);
                                                            recordInfoObject.put("Description", records.get(position).getDescription());
                                                            recordInfoObject.put("RecordDate", records.get(position).getRecordDate());
                                                            recordInfoObject.put("PlaylistFile", records.get(position).getPlaylistFile());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        StorageUtils.writeToFile(infoPath, recordInfoObject.toString());
                                                    }
                                                }
                                            });
                                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) { }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            // The edit field is found only after show(), because
                                            // the dialog's views are created at that point. It is
                                            // then filled with the current name.
                                            renameInput=alert.findViewById(R.id.message);
                                            if(useDarkTheme){renameInput.setBackground(ContextCompat.getDrawable(Downloads.this, R.id.message));}
                                            renameInput.setText(records.get(position).getRecordName());
                                           break;
                                    }
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                });
                recordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int row, long id) {
                        // The filtered row is mapped to the full list in the same way as for a
                        // tap.
                        final int position = records.indexOf(adapter.getEntry(row));
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        final ProgressDialog progressDialog = new ProgressDialog(Downloads.this);
                                        progressDialog.setTitle(records.get(position).getRecordName());
                                        progressDialog.setMessage(getString(R.style.TextAppearance_AppCompat_Title_Inverse));
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        // The record folder is found from the playlist path,
                                        // rebuilt the same way as for a tap.
                                        final File playlistFile = new File(basePath + records.get(position).getPlaylistFile().replace(basePath, ""));
                                        // Deleting the record in progress stops the recording services
                                        if (records.get(position).getPlaylistFile().contains(preferences.getString("RecordMediaPath", ""))) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("RecordMediaPath", "");
                                            editor.putString("RecordMediaNo", "");
                                            editor.putString("RecordMediaUrl", "");
                                            // commit writes synchronously, and the recording
                                            // services are stopped only once the cleared keys have
                                            // been saved.
                                            if (editor.commit()) {
                                                stopService(new Intent(Downloads.this, FileDownloadService.class));
                                                stopService(new Intent(Downloads.this, HLSRecordService.class));
                                            }
                                        }
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The recursive delete runs on a worker thread. The
                                                // activity then restarts itself and finishes, so the
                                                // list is rebuilt from disk rather than edited.
                                                StorageUtils.deleteDirectory(playlistFile.getParent());
                                                Downloads.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Downloads.this.startActivity(new Intent(Downloads.this, Downloads.class));
                                                        finish();
                                                    }
                                                });
                                            }
                                        }).start();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Downloads.this);
                        builder.setTitle(getString(R.string.lbl_delete));
                        builder.setMessage(getString(R.string.lbl_confirmdeletefile));
                        builder.setPositiveButton(getString(R.string.lbl_yes), dialogClickListener);
                        builder.setNegativeButton(getString(R.string.lbl_no), dialogClickListener);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        // Returning true consumes the long press, so no tap follows it.
                        return true;
                    }
                });
            } else {
                finish();
            }
        }else{
            Toast.makeText(this,getString(R.string.msg_nomedia),Toast.LENGTH_LONG).show();
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Wires the search action view so that typing filters the records list and losing focus
        // collapses it.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.string.abc_action_bar_up_description, menu);
        searchMenuItem=menu.findItem(R.id.action_search);
        SearchView searchView=(SearchView)searchMenuItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    searchMenuItem.collapseActionView();
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // On each change the adapter is reset and then filtered with the full current
                // text.
                adapter.reset();
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // The action bar's up button behaves like back, which finishes this activity.
        if(id==android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        this.finish();
    }
    private boolean isCastConnected(){
        // The connected device is read from a static field of the cast service, and it must be
        // both present and report itself connected.
        return CastCommunicationService.connectedDevice!=null && CastCommunicationService.connectedDevice.isConnected();
    }
}
