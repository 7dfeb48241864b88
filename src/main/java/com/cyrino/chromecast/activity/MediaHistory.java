/*
 * Shows a searchable, reorderable list of history entries that are stored as one JSON array string
 * in private shared preferences. onCreate reads that string into historyJson, and loadHistory
 * parses it into two parallel lists, items (the entries) and itemIds (one Pair per entry), which
 * the adapter shares. Taps and long presses arrive as broadcasts carrying a position; they either
 * open the entry's URL through another broadcast or show a menu for copying, sharing, reordering
 * and deleting. Leaving reorder mode, deleting one entry or clearing all of them writes items back
 * to preferences on a background thread through saveHistory.
 */
package com.cyrino.chromecast.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.HistoryEntry;
import com.cyrino.chromecast.adapter.MediaHistoryAdapter;
import com.cyrino.chromecast.functions.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaHistory extends AppCompatActivity {

    private MediaHistoryAdapter adapter;
    private DragListView historyList;
    private SharedPreferences preferences;
    /**
     * Current filter text. It is reset to empty whenever the search view loses focus or the
     * reorder mode changes, and it is applied again after each delete so the visible list stays
     * filtered.
     */
    private String searchQuery = "";
    /**
     * The last JSON array string read from or written to preferences. loadHistory parses this
     * field rather than preferences, which is why saveHistory also updates it.
     */
    private String historyJson;

    private MenuItem searchMenuItem;
    private MenuItem reorderMenuItem;
    private Button doneButton;
    private TextView emptyView;

    /**
     * Kept parallel to items, so entry i here belongs to items.get(i), and every add or remove
     * must touch both lists at the same index. The Long is the entry's index at load time, and the
     * String is always empty.
     */
    private ArrayList<Pair<Long, String>> itemIds = new ArrayList<>();
    /**
     * Copy-on-write, so saveHistory's background thread can iterate a snapshot while the UI thread
     * changes the list, without a ConcurrentModificationException.
     */
    private List<HistoryEntry> items = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the theme flag and the history JSON come from this private preferences file.
        preferences = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = preferences.getBoolean("UseDarkTheme", false);
        // The theme must be set before setContentView to take effect; the same flag is also passed
        // to the adapter and to the drag item.
        if (useDarkTheme) { setTheme(R.style.DarkAppTheme); }

        // Set view
        setContentView(R.layout.activity_media_history);

        AppUtils.applyWindowStyle(true, getWindow());

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set done button event
        doneButton = findViewById(R.id.doDoneReorder);
        // Done leaves reorder mode, and leaving reorder mode is what saves the new order.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });

        // Prepare for reorder
        adapter = new MediaHistoryAdapter(this, itemIds, items, R.layout.list_media_history_item, R.id.ivHistoryHandle, false, useDarkTheme);
        historyList = findViewById(R.id.dragHistoryList);
        historyList.getRecyclerView().setVerticalScrollBarEnabled(true);
        historyList.setAdapter(adapter, true);
        historyList.setCanDragHorizontally(false);
        historyList.setCustomDragItem(new HighlightDragItem(MediaHistory.this, R.layout.list_media_history_item, useDarkTheme));
        // Dragging starts off. Whether dragging is enabled also serves as the reorder-mode flag,
        // which the back key, the menu, openItem and showItemMenu all check.
        historyList.setDragEnabled(false);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Moves the dragged entry by shifting the entries between the two positions. For
                // example, with from=1 and to=3 on [A,B,C,D], tmp becomes B, slots 1 and 2 take C
                // and D to give [A,C,D,D], and then slot 3 gets B, giving [A,C,D,B].
                if (fromPosition != toPosition) {
                    HistoryEntry tmpItem = items.get(fromPosition);
                    // Moving up the list: each slot from fromPosition down to toPosition+1 copies
                    // its left neighbour, and fromPosition is decremented until it equals
                    // toPosition.
                    if (fromPosition > toPosition) {
                        while (toPosition < fromPosition) {
                            items.set(fromPosition, items.get(--fromPosition)); // decrease current
                        }
                    } else {
                        while (fromPosition < toPosition) {
                            items.set(fromPosition, items.get(++fromPosition)); // increase current
                        }
                    }
                    // Both loops end with fromPosition equal to toPosition, so the saved entry
                    // fills the one slot that was left duplicated.
                    items.set(toPosition, tmpItem);
                }
            }
        });

        // Load media history items data
        emptyView = findViewById(R.id.MediaHistoryListEmptyView);
        // Defaults to an empty JSON array, so a first run loads no entries and shows the empty
        // view.
        historyJson = preferences.getString("MediaHistoryListJsonData", "[]");

        // Listen for received data from activity
        IntentFilter filter = new IntentFilter();
        // The action name is built from the package name, so senders must use the same
        // "<package>.receiver.MediaHistory" string.
        filter.addAction(getPackageName() + ".receiver.MediaHistory");
        // The third argument names a permission a sender must hold for its broadcast to be
        // delivered here. The null handler means onReceive runs on the main thread.
        registerReceiver(itemReceiver, filter, AppUtils.broadcastPermission(this), null);

        // Load / refresh history
        loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wrapped in a try because unregisterReceiver throws IllegalArgumentException when the
        // receiver is not registered.
        try { unregisterReceiver(itemReceiver); } catch (Exception e) { e.printStackTrace(); }
    }


    // Save history to local database
    private void saveHistory() {
        // Serializes items off the UI thread and stores the result with apply. It mirrors the same
        // string into historyJson so a later loadHistory sees the saved order, then toggles the
        // empty view on the UI thread, since views may only be touched there.
        Thread saveTask;
        saveTask = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray historyListArray = new JSONArray();
                for (HistoryEntry item : items) {
                    // The try covers a single entry, so a failing put drops only that entry and
                    // the rest are still saved.
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("MediaHistoryNo", item.getNo());
                        jsonObj.put("MediaHistoryName", item.getName());
                        jsonObj.put("Description", item.getDescription());
                        jsonObj.put("MediaHistoryDate", item.getDate());
                        jsonObj.put("WebUrl", item.getWebUrl());
                        historyListArray.put(jsonObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("MediaHistoryListJsonData", historyListArray.toString());
                // apply writes to disk asynchronously; the in-memory preference value is updated
                // at once.
                editor.apply();
                historyJson = historyListArray.toString();

                // UI changes should run in UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Show (or hide) empty view
                        if (itemIds.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        saveTask.start();
    }


    // Load history from local database
    private void loadHistory() {
        try {
            // Both lists are cleared first, so a reload replaces the entries instead of appending
            // to them.
            itemIds.clear();
            items.clear();
            // getString throws when a key is missing, which ends the loop at that entry; entries
            // added before it stay, and both lists stay the same length.
            JSONArray historyListArray = new JSONArray(historyJson);
            for (int i = 0; i < historyListArray.length(); i++) {
                JSONObject jsonObj = historyListArray.getJSONObject(i);
                items.add(new HistoryEntry(jsonObj.getString("MediaHistoryNo"), jsonObj.getString("MediaHistoryName"), jsonObj.getString("Description"), jsonObj.getString("MediaHistoryDate"), jsonObj.getString("WebUrl")));
                // The id is the index at load time, so ids are unique within one load.
                itemIds.add(new Pair<>((long) i, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show (or hide) empty view
        if (itemIds.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu containing items
        getMenuInflater().inflate(R.menu.menu_media_history, menu);
        // setEditMode and the focus listener use these two fields, which stay null until the
        // options menu has been created.
        searchMenuItem = menu.findItem(R.id.doHistorySearch);
        reorderMenuItem = menu.findItem(R.id.doHistoryReorder);

        // Prepare for focus changes on search
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clears the query and collapses the search bar. The reorder item is
                // hidden while search has focus and shown again once search loses it.
                if (!hasFocus) {
                    searchQuery = "";
                    searchMenuItem.collapseActionView();
                }
                reorderMenuItem.setVisible(!hasFocus);
            }
        });

        // Prepare for changes on search
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            // Returning false leaves the default SearchView handling in place.
            @Override
            public boolean onQueryTextChange(String newText) {
                // Set current query
                searchQuery = newText;

                // Filter list items
                adapter.reset();
                // Each keystroke resets the adapter and then filters it with the full current
                // text.
                adapter.getFilter().filter(searchQuery);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // The same menu item toggles reorder mode, deciding by whether dragging is currently
            // enabled.
            case R.id.doHistoryReorder:
                if (historyList.isDragEnabled()) {
                    setEditMode(false);
                } else {
                    setEditMode(true);
                }
                break;
        }

        // Always defers to the superclass, so the returned value comes from it even for items
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In reorder mode the first back press only leaves the mode, which also saves; the next
        // press finishes the screen.
        if (historyList.isDragEnabled()) {
            setEditMode(false);
        } else {
            finish();
        }
    }

    // Set in reorder mode
    private void setEditMode(boolean isEditMode) {
        // Clear search query and collapse search bar
        searchQuery = "";
        // Search is cleared and collapsed on every mode change, so reorder mode always works on
        // the unfiltered list.
        searchMenuItem.collapseActionView();

        // Entering the mode enables dragging, hides search and shows the done button. Leaving it
        // disables dragging, shows search, hides the button and saves, so a dragged order only
        // persists once reorder mode is left through done, the menu item or back.
        if (isEditMode) {
            // Set edit mode
            historyList.setDragEnabled(true);

            // Show / hide items
            searchMenuItem.setVisible(false);
            reorderMenuItem.setVisible(true);

            adapter.setCheckable(true);

            // Show done button
            doneButton.setVisibility(View.VISIBLE);

        } else {
            // Set edit mode
            historyList.setDragEnabled(false);

            // Show / hide items
            searchMenuItem.setVisible(true);

            adapter.setCheckable(false);

            // Hide done button
            doneButton.setVisibility(View.GONE);

            // Save items list to local database
            saveHistory();
        }

        // Refresh list items
        adapter.notifyDataSetChanged();
        adapter.reset();
    }

    /**
     * Does nothing in reorder mode. Otherwise it sends the entry's URL in a broadcast with action
     * "<package>.receiver.WebBrowserGo" and closes this screen.
     */
    public void openItem(final HistoryEntry entry) {
        if (!historyList.isDragEnabled()) {
            Intent intent = new Intent();
            intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("WebUrl", entry.getWebUrl());
            sendBroadcast(intent);
            finish();
        }
    }

    public void showItemMenu(final HistoryEntry entry) {
        // The menu is shown only outside reorder mode, so none of its actions run while a drag
        // order is still unsaved.
        if (!historyList.isDragEnabled()) {
            // Create an alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(entry.getName());

            // Add a list of optional actions
            final List<String> optionalActions = new ArrayList<>();
            // The order of these six labels must match the case numbers below: 0 open, 1 copy, 2
            // share, 3 reorder, 4 delete, 5 delete all.
            optionalActions.add(getString(R.style.Base_Widget_AppCompat_ActivityChooserView));
            optionalActions.add(getString(R.style.Base_Widget_AppCompat_ActionBar_TabText));
            optionalActions.add(getString(R.style.Base_Widget_AppCompat_AutoCompleteTextView));
            optionalActions.add(getString(R.style.Base_Widget_AppCompat_Button));
            optionalActions.add(getString(R.style.Base_Widget_AppCompat_ActionButton));
            optionalActions.add(getString(R.style.Base_Widget_AppCompat_ActionButton_CloseMode));
            builder.setItems(optionalActions.toArray(new CharSequence[optionalActions.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Switch action caller
                    switch(which) {
                        // Open
                        case 0:
                            // Sends the same broadcast as openItem; no drag check is needed
                            // because this dialog only opens outside reorder mode.
                            Intent intent = new Intent();
                            intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
                            intent.setPackage(getPackageName());
                            intent.putExtra("WebUrl", entry.getWebUrl());
                            sendBroadcast(intent);
                            finish();
                            break;

                        // Copy URL
                        case 1:
                            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                            // getSystemService can return null, in which case nothing is copied
                            // and no toast is shown.
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText("WebUrl", entry.getWebUrl());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(MediaHistory.this, getString(R.style.Base_Widget_AppCompat_ActionBar_TabView), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        // Share
                        case 2:
                            // The shared text is the entry name, a newline, and then the URL.
                            String info = entry.getName() + "\n" + entry.getWebUrl();
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, "WebUrl");
                            share.putExtra(Intent.EXTRA_TEXT, info);
                            startActivity(Intent.createChooser(share, getResources().getString(R.style.Base_Widget_AppCompat_AutoCompleteTextView)));
                            break;

                        // Reorder
                        case 3:
                            setEditMode(true);
                            break;

                        // Delete
                        case 4:
                            // Looks the entry up in the full list, which may differ from the
                            // filtered position. The same index is then removed from itemIds so
                            // the lists stay aligned, the current filter is reapplied and the
                            // result is saved.
                            int position = items.indexOf(entry);
                            // indexOf returns -1 when the entry is no longer in the list, and then
                            // nothing is removed.
                            if (position > -1) {
                                itemIds.remove(position);
                                items.remove(position);
                                adapter.reset();
                                adapter.getFilter().filter(searchQuery);
                                saveHistory();
                            }
                            break;

                        // Delete all
                        case 5:
                            // Runs only when the user confirms with OK; cancel passes a null
                            // listener, so it just closes the dialog.
                            DialogInterface.OnClickListener deleteAll = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    itemIds.clear();
                                    items.clear();
                                    adapter.reset();
                                    adapter.getFilter().filter(searchQuery);
                                    saveHistory();
                                }
                            };
                            AppUtils.showAlertDialog(MediaHistory.this, getString(R.style.Base_Widget_AppCompat_ActionButton_CloseMode), getString(R.style.Base_Widget_AppCompat_ActionButton_Overflow), getString(android.R.string.ok), deleteAll , getString(android.R.string.cancel), null);
                            break;
                    }
                }
            });

            // Finally show dialog
            builder.create().show();
        }
    }

    /**
     * Position indexes the full items list. A missing onItem, an out-of-range position or an
     * unknown onItem value is ignored. getIntExtra defaults to 0, so a broadcast without a
     * position targets the first entry whenever the list is not empty.
     */
    BroadcastReceiver itemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String onItem = intent.getStringExtra("onItem");
            int position = intent.getIntExtra("position", 0);
            if (onItem != null && position >= 0 && position < items.size()) {
                switch (onItem) {
                    // Do item click
                    case "Clicked":
                        openItem(items.get(position));
                        break;

                    // Show item menu
                    case "LongClicked":
                        showItemMenu(items.get(position));
                        break;
                }
            }
        }
    };

    /**
     * Builds the floating view shown while dragging by copying the pressed row's images and texts
     * into it, so the dragged copy looks like the row.
     */
    private static class HighlightDragItem extends DragItem {

        private boolean darkTheme;

        HighlightDragItem(Context context, int layoutId, boolean darkTheme) {
            super(context, layoutId);
            this.darkTheme = darkTheme;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The two image resources are read from each ImageView's tag, which must hold an
            // Integer; any other tag makes the cast fail.
            int handleImage = (int) clickedView.findViewById(R.id.ivHistoryHandle).getTag();
            int favOn = (int) clickedView.findViewById(R.id.ivHistoryFavOn).getTag();
            String mediaHistoryName = ((TextView) clickedView.findViewById(R.id.tvHistoryTitle)).getText().toString();
            String mediaHistoryDate = ((TextView) clickedView.findViewById(R.id.tvHistoryDate)).getText().toString();
            String webUrl = ((TextView) clickedView.findViewById(R.id.tvHistoryMediaPath)).getText().toString();
            String time = ((TextView) clickedView.findViewById(R.id.tvHistoryVideoTime)).getText().toString();
            String desc = ((TextView) clickedView.findViewById(R.id.tvHistoryDesc)).getText().toString();

            ((ImageView) dragView.findViewById(R.id.ivHistoryHandle)).setImageResource(handleImage);
            ((ImageView) dragView.findViewById(R.id.ivHistoryFavOn)).setImageResource(favOn);
            ((TextView) dragView.findViewById(R.id.tvHistoryTitle)).setText(mediaHistoryName);
            ((TextView) dragView.findViewById(R.id.tvHistoryDate)).setText(mediaHistoryDate);
            ((TextView) dragView.findViewById(R.id.tvHistoryMediaPath)).setText(webUrl);
            ((TextView) dragView.findViewById(R.id.tvHistoryVideoTime)).setText(time);
            ((TextView) dragView.findViewById(R.id.tvHistoryDesc)).setText(desc);

            // The dark-theme flag passed in onCreate picks the background.
            if (darkTheme) {
                dragView.findViewById(R.id.root).setBackgroundColor(dragView.getResources().getColor(R.dimen.abc_dropdownitem_text_padding_right));
            } else {
                dragView.findViewById(R.id.root).setBackgroundColor(dragView.getResources().getColor(R.dimen.abc_edit_text_inset_horizontal_material));
            }
        }
    }
}
