/*
 * Shows the stored browsing history as a list that the user can search, reorder and prune, and
 * keeps it as a JSON array string in shared preferences. onCreate reads that JSON into the rowKeys
 * and historyItems lists, which the adapter also receives. It also registers a receiver through
 * which row taps and long taps arrive as broadcasts carrying a position. A tap broadcasts the
 * item's URL to the package's WebBrowserGo action and closes the screen, while a long tap opens an
 * item menu. Edit mode turns on dragging, and leaving it writes the current order back on a worker
 * thread.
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
import com.cyrino.chromecast.adapter.WebHistoryAdapter;
import com.cyrino.chromecast.adapter.WebHistoryItem;
import com.cyrino.chromecast.functions.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebHistory extends AppCompatActivity {
    private SharedPreferences prefs;
    private MenuItem searchMenuItem, editMenuItem;
    private Button doneButton;
    private TextView emptyView;
    private DragListView dragListView;
    /**
     * historyJson holds the JSON text last loaded or saved. searchQuery is re-applied as the
     * adapter filter after deletions and is reset to empty whenever search collapses or edit mode
     * changes.
     */
    private String historyJson, searchQuery = "";
    /**
     * Holds one key per history item at the same index. Each key is the item's load-time index
     * paired with an empty string, so removals must hit both lists at the same position to keep
     * them aligned.
     */
    private ArrayList<Pair<Long, String>> rowKeys = new ArrayList<>();
    /**
     * A copy-on-write list lets saveHistory iterate on a worker thread while the UI thread edits
     * the list, because the iterator walks a snapshot and never throws
     * ConcurrentModificationException.
     */
    private List<WebHistoryItem> historyItems = new CopyOnWriteArrayList<>();
    private WebHistoryAdapter adapter;
    /**
     * Row events arrive as broadcasts whose "onItem" extra names the gesture and whose "position"
     * extra, defaulting to 0, indexes historyItems.
     */
    BroadcastReceiver itemClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String onItem = intent.getStringExtra("onItem");
            final int position = intent.getIntExtra("position", 0);
            // Only positions below the current size are handled, so a position left over from
            // before a deletion is ignored.
            if (position < historyItems.size()) {
                // Values other than the two cases below do nothing.
                switch (onItem) {
                    case "Clicked":
                        openInBrowser(historyItems.get(position));
                        break;
                    case "LongClicked":
                        showItemMenu(historyItems.get(position));
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        final boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        // The theme is set before setContentView so that the inflated layout picks it up.
        if (useDarkTheme)
            setTheme(R.style.AppTheme_DarkTheme);

        setContentView(R.layout.activity_weblist_history);

        AppUtils.applyWindowStyle(true, getWindow());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //-- Done button
        doneButton = findViewById(R.id.doneButton);
        // The Done button is the only on-screen way out of edit mode besides Back and the edit
        // menu item, and it saves through setEditMode(false).
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });

        //-- List
        adapter = new WebHistoryAdapter(WebHistory.this, rowKeys, historyItems, R.layout.adapter_weblist_history_item, R.id.iconView, false, useDarkTheme);

        dragListView = findViewById(R.id.dragListView);

        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragListView.setAdapter(adapter, true);

        dragListView.setCanDragHorizontally(false);

        // While a row is dragged, the library shows this custom view, which copies the pressed
        // row's contents.
        dragListView.setCustomDragItem(new HistoryDragItem(this, R.layout.adapter_weblist_history_item, useDarkTheme));

        // Dragging stays off until setEditMode(true) enables it.
        dragListView.setDragEnabled(false);

        dragListView.setLayoutManager(new LinearLayoutManager(this));

        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop in the same place leaves the data untouched.
                if (fromPosition == toPosition)
                    return;

                // Shifts the items between the two positions by one step and drops the saved item
                // into the gap. For example, moving 1 to 3 in [A,B,C,D,E] saves B, shifts to
                // [A,C,D,D,E], then writes B at 3, giving [A,C,D,B,E]. rowKeys is not reordered
                // here.
                WebHistoryItem tmpItem = historyItems.get(fromPosition);
                if (fromPosition > toPosition) {
                    for (int i = fromPosition; i > toPosition; i--)
                        historyItems.set(i, historyItems.get(i - 1));
                } else {
                    for (int i = fromPosition; i < toPosition; i++)
                        historyItems.set(i, historyItems.get(i + 1));
                }
                historyItems.set(toPosition, tmpItem);
            }
        });

        // loadHistory toggles this view, so it must be found before loadHistory runs at the end of
        // onCreate.
        emptyView = findViewById(R.id.emptyView);

        //-- Get History
        historyJson = prefs.getString("WebHistoryListJsonData", "[]");

        final IntentFilter filter = new IntentFilter();
        // The action is prefixed with the package name, as is the WebBrowserGo action this screen
        // sends.
        filter.addAction(getPackageName() + ".receiver.WebHistory");
        // Registering with a broadcast permission means only senders holding that permission reach
        // this receiver.
        registerReceiver(itemClickReceiver, filter, AppUtils.broadcastPermission(this), null);

        loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered, so the exception is only
        // logged and teardown continues.
        try {
            unregisterReceiver(itemClickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveHistory() {
        // Serialisation and the preference write run off the UI thread. Each field is written
        // under the same key that loadHistory reads back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray();
                for (WebHistoryItem item : historyItems) {
                    // An item that fails to serialise is logged and skipped, and the rest are
                    // still saved.
                    try {
                        final JSONObject mobj = new JSONObject();
                        mobj.put("WebHistoryNo", item.getWebHistoryNo());
                        mobj.put("WebHistoryName", item.getWebHistoryName());
                        mobj.put("Description", item.getDescription());
                        mobj.put("WebHistoryDate", item.getWebHistoryDate());
                        mobj.put("WebUrl", item.getWebUrl());
                        array.put(mobj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("WebHistoryListJsonData", array.toString());
                // apply() writes to disk asynchronously. historyJson is updated as well so that a
                // later loadHistory sees the new text.
                prefsEditor.apply();
                historyJson = array.toString();

                // emptyView can only be changed on the UI thread, so the visibility check is
                // posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rowKeys.size() > 0)
                            emptyView.setVisibility(View.GONE);
                        else
                            emptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    private void loadHistory() {
        try {
            // Both lists are cleared first so that reloading never duplicates rows.
            rowKeys.clear();
            historyItems.clear();

            // The default "[]" parses to an empty array, which leaves both lists empty and shows
            // emptyView.
            JSONArray arr = new JSONArray(historyJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject itm = arr.getJSONObject(i);
                // The key's number is the row index, so keys match positions only until rows are
                // deleted or moved.
                final Pair<Long, String> rowKey = new Pair<>((long) i, "");
                // getString throws if any of the five keys is missing. The catch below then stops
                // the loop, keeping the entries parsed before the bad one and dropping the rest.
                historyItems.add(new WebHistoryItem(itm.getString("WebHistoryNo"), itm.getString("WebHistoryName"), itm.getString("Description"), itm.getString("WebHistoryDate"), itm.getString("WebUrl")));
                rowKeys.add(rowKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // emptyView is visible exactly when there are zero rows.
        if (rowKeys.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        //-- Menu
        getMenuInflater().inflate(R.string.abc_activitychooserview_choose_application, menu);

        // Both menu items are kept in fields because setEditMode and the focus listener use them,
        // so setEditMode relies on the menu already having been created.
        searchMenuItem = menu.findItem(R.id.search);

        editMenuItem = menu.findItem(R.id.edit);

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocusIn) {
                // Losing focus clears the query and collapses the search field. The edit item is
                // hidden for as long as search has focus.
                if (!isFocusIn) {
                    searchQuery = "";
                    searchMenuItem.collapseActionView();
                }
                editMenuItem.setVisible(!isFocusIn);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // On each change the adapter is reset to all items before filtering, so the filter
                // runs over the full list rather than the previous result.
                searchQuery = newText;
                adapter.restoreAllItems();
                adapter.getFilter().filter(searchQuery);
                return false;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up goes through onBackPressed so that, in edit mode, it saves and leaves edit mode
            // instead of closing the screen.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.edit:
                // The edit item toggles edit mode, using the list's drag state as the current
                // mode.
                if (dragListView.isDragEnabled())
                    setEditMode(false);
                else
                    setEditMode(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, which saves the list, and only a second Back closes the
        // screen.
        if (dragListView.isDragEnabled())
            setEditMode(false);
        else
            finish();
    }

    private void setEditMode(boolean setDraggable) {
        // Search is cleared and collapsed in both directions, so the list is unfiltered while
        // dragging and afterwards.
        searchQuery = "";
        searchMenuItem.collapseActionView();

        if (setDraggable) {
            dragListView.setDragEnabled(true);
            searchMenuItem.setVisible(false);
            editMenuItem.setVisible(true);
            adapter.setActionsVisible(true);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            dragListView.setDragEnabled(false);
            searchMenuItem.setVisible(true);
            adapter.setActionsVisible(false);
            doneButton.setVisibility(View.GONE);
            // Leaving edit mode is the point where a new drag order is persisted.
            saveHistory();
        }
        adapter.notifyDataSetChanged();
        adapter.restoreAllItems();
    }

    public void openInBrowser(WebHistoryItem item) {
        // Taps are ignored while dragging is enabled, so reordering never navigates away.
        if (!dragListView.isDragEnabled()) {
            final Intent newintent = new Intent();
            newintent.setAction(getPackageName() + ".receiver.WebBrowserGo");
            // setPackage limits delivery of the broadcast to receivers in this app.
            newintent.setPackage(getPackageName());
            newintent.putExtra("WebUrl", item.getWebUrl());
            sendBroadcast(newintent);

            finish();
        }
    }

    public void showItemMenu(final WebHistoryItem item) {
        // The menu does not open in edit mode. Its six entries are added in the order of the
        // switch cases 0 to 5 below.
        if (!dragListView.isDragEnabled()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(WebHistory.this);

            builder.setTitle(item.getWebHistoryName());

            final List<CharSequence> mlist = new ArrayList<>();
            mlist.add(getString(R.style.Base_Widget_AppCompat_ActivityChooserView));
            mlist.add(getString(R.style.Base_Widget_AppCompat_ActionBar_TabText));
            mlist.add(getString(R.style.Base_Widget_AppCompat_AutoCompleteTextView));
            mlist.add(getString(R.style.Base_Widget_AppCompat_Button));
            mlist.add(getString(R.style.Base_Widget_AppCompat_ActionButton));
            mlist.add(getString(R.style.Base_Widget_AppCompat_ActionButton_CloseMode));

            builder.setItems(mlist.toArray(new CharSequence[mlist.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Case 0 repeats openInBrowser's broadcast without the edit-mode check, case 1
                    // copies the URL, case 2 shares the name and URL as plain text, case 3 enters
                    // edit mode, case 4 deletes this item and case 5 clears all history after
                    // confirmation.
                    switch (which) {
                        case 0:
                            //-- Open WebUrl in browser
                            final Intent newintent = new Intent();
                            newintent.setAction(getPackageName() + ".receiver.WebBrowserGo");
                            newintent.setPackage(getPackageName());
                            newintent.putExtra("WebUrl", item.getWebUrl());
                            sendBroadcast(newintent);

                            finish();
                            break;
                        case 1:
                            //-- Copiar Link
                            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                final ClipData clip = ClipData.newPlainText("WebUrl", item.getWebUrl());
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(WebHistory.this, getString(R.style.Base_Widget_AppCompat_ActionBar_TabView), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2:
                            //-- Compartir
                            final String msg = (item.getWebHistoryName() + "\n" + item.getWebUrl());
                            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "WebUrl");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            WebHistory.this.startActivity(Intent.createChooser(intent, getResources().getString(R.style.Base_Widget_AppCompat_AutoCompleteTextView)));
                            break;
                        case 3:
                            //-- Ordenar
                            setEditMode(true);
                            break;
                        case 4:
                            //-- Eliminar
                            final int itemPosition = historyItems.indexOf(item);
                            if (itemPosition > -1) {

                                // The same index is removed from both lists to keep them aligned.
                                // The current query is then re-applied over the remaining items
                                // before saving.
                                rowKeys.remove(itemPosition);
                                historyItems.remove(itemPosition);
                                adapter.restoreAllItems();
                                adapter.getFilter().filter(searchQuery);

                                saveHistory();
                            }
                            break;
                        case 5:
                            //-- Borrar Historial
                            DialogInterface.OnClickListener onConfirmTaskDelete = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Runs only when the confirmation dialog's OK is pressed.
                                    // Cancel passes a null listener and changes nothing.
                                    rowKeys.clear();
                                    historyItems.clear();

                                    adapter.restoreAllItems();
                                    adapter.getFilter().filter(searchQuery);

                                    saveHistory();
                                }
                            };
                            AppUtils.showAlertDialog(WebHistory.this, getString(R.style.Base_Widget_AppCompat_ActionButton_CloseMode), getString(R.style.Base_Widget_AppCompat_ActionButton_Overflow), getString(android.R.string.ok), onConfirmTaskDelete, getString(android.R.string.cancel), null);
                            break;
                    }
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Fills the floating drag view with the pressed row's contents so that the dragged copy looks
     * like the row.
     */
    private static class HistoryDragItem extends DragItem {
        private boolean darkTheme;

        HistoryDragItem(Context context, int layoutId, boolean isDarkTheme) {
            super(context, layoutId);
            darkTheme = isDarkTheme;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Icon resources are read from view tags, so the row binding must store an Integer
            // resource id in the tags of both iconView and actionView, or the cast fails.
            final int iconBackgroundId = (Integer) (clickedView.findViewById(R.id.iconView).getTag());
            final int statusIconId = (Integer) (clickedView.findViewById(R.id.actionView).getTag());
            final String itemViewName = ((TextView) clickedView.findViewById(R.id.titleText)).getText().toString();
            final String itemViewType = ((TextView) clickedView.findViewById(R.id.hostText)).getText().toString();
            final String itemViewDescription = ((TextView) clickedView.findViewById(R.id.pathText)).getText().toString();
            final String itemViewTime = ((TextView) clickedView.findViewById(R.id.dateText)).getText().toString();
            final String itemViewStatus = ((TextView) clickedView.findViewById(R.id.countText)).getText().toString();


            ((ImageView) dragView.findViewById(R.id.iconView)).setImageResource(iconBackgroundId);
            ((ImageView) dragView.findViewById(R.id.actionView)).setImageResource(statusIconId);
            ((TextView) dragView.findViewById(R.id.titleText)).setText(itemViewName);
            ((TextView) dragView.findViewById(R.id.hostText)).setText(itemViewType);
            ((TextView) dragView.findViewById(R.id.pathText)).setText(itemViewDescription);
            ((TextView) dragView.findViewById(R.id.dateText)).setText(itemViewTime);
            ((TextView) dragView.findViewById(R.id.countText)).setText(itemViewStatus);

            // The drag view's background depends on the theme flag passed in from onCreate.
            if (darkTheme)
                dragView.findViewById(R.id.parent).setBackgroundColor(dragView.getResources().getColor(R.dimen.abc_dropdownitem_text_padding_right));
            else
                dragView.findViewById(R.id.parent).setBackgroundColor(dragView.getResources().getColor(R.dimen.abc_edit_text_inset_horizontal_material));
        }
    }
}
