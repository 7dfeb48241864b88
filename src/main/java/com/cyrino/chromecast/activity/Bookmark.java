/*
 * Shows the saved bookmarks in a reorderable list and lets the user add, edit, delete, copy, share
 * and open them, storing them as a JSON array in the private preferences file "DB". On create, the
 * stored string goes into savedJson and loadBookmarks fills two parallel lists, bookmarks and
 * idPairs, which the adapter displays by index. Every change made through the add/edit dialog or
 * the item menu updates both lists, reapplies the search filter and calls saveBookmarks. Row taps
 * reach the activity as broadcasts handled by itemReceiver. Edit mode enables dragging and hides
 * search, and leaving it saves the new order; opening a bookmark broadcasts its URL and finishes
 * the activity.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.BookmarkAdapter;
import com.cyrino.chromecast.adapter.BookmarkItem;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookmark extends AppCompatActivity {

	/**
	 * Read once in onCreate, then passed to the adapter, the drag item and the dialog setup.
	 */
	private boolean darkTheme;
	private SharedPreferences prefs;	
	private LinearLayout bottomBar;
	private Button doneButton;
	/**
	 * Assigned only in onCreateOptionsMenu; setEditMode dereferences both, so it needs the menu to
	 * have been created first.
	 */
	private MenuItem searchMenuItem, editMenuItem;
	/**
	 * Fields of the add/edit dialog: null until the first showBookmarkDialog, then reassigned by
	 * each dialog, and the OK listener reads whichever dialog set them last.
	 */
	private EditText bookmarkNoEdit = null, nameEdit = null, descriptionEdit = null, dateEdit = null, urlEdit = null;
	private DragListView dragListView;
	private BookmarkAdapter adapter;
	private TextView emptyView;
	/**
	 * savedJson holds the last JSON read from or written to preferences; searchQuery is the filter
	 * text reapplied after every list change.
	 */
	private String savedJson, searchQuery = "";
	/**
	 * Kept at the same size and order as bookmarks: load, add and delete each touch both lists at
	 * the same index, because the adapter is given both.
	 */
	private ArrayList<Pair<Long, String>> idPairs = new ArrayList<>();
	/**
	 * saveBookmarks iterates this list on a background thread while the UI thread may change it; a
	 * CopyOnWriteArrayList iterator walks a snapshot, so it cannot throw
	 * ConcurrentModificationException.
	 */
	private List<BookmarkItem> bookmarks = new CopyOnWriteArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("DB", MODE_PRIVATE);
		darkTheme = prefs.getBoolean("UseDarkTheme", false);

		// The theme has to be set before setContentView so the layout inflates with it.
		if(darkTheme) setTheme(R.style.AppTheme);

        setContentView(R.layout.activity_bookmark);		

		AppUtils.applyWindowStyle(true, getWindow());

        ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {			
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        Intent intent = getIntent();
		final String webTitle = intent.getStringExtra("WebTitle"), webUrl = intent.getStringExtra("WebUrl");

		bottomBar = findViewById(R.id.bottomBar);
		
		doneButton = findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {							
				setEditMode(false);				
			}
		});		
		
		adapter = new BookmarkAdapter(Bookmark.this, idPairs, bookmarks, R.layout.bookmark_item, R.id.itemImage, false, darkTheme);

		dragListView = findViewById(R.id.recyclerView);
		dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
		dragListView.setAdapter(adapter, true);
		dragListView.setCanDragHorizontally(false);		
		dragListView.setCustomDragItem(new BookmarkDragItem(this, R.layout.bookmark_item, darkTheme));		
		// Dragging starts off; only setEditMode(true) turns it on.
		dragListView.setDragEnabled(false);
		dragListView.setLayoutManager(new LinearLayoutManager(this));		
		dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
			@Override
			public void onItemDragStarted(int position) {
			}
			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
				// Mirrors the drag in bookmarks by shifting the items between the two positions by
				// one and placing the dragged item at the target. Example: dragging from 1 to 3 in
				// [A,B,C,D] moves C and D to 1 and 2 and B to 3, giving [A,C,D,B].
				if (fromPosition != toPosition) {
					BookmarkItem item = bookmarks.get(fromPosition);					
					if (fromPosition > toPosition) {
						for (int i = fromPosition; i > toPosition; i--) {
							bookmarks.set(i, bookmarks.get(i - 1));
						}
					} else {
						for (int i = fromPosition; i < toPosition; i++) {							
							bookmarks.set(i, bookmarks.get(i + 1));
						}
					}
					bookmarks.set(toPosition, item);								
				}
			}
		});

		emptyView = findViewById(R.id.empty_view);

		Button addButton = findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// position ends as the index of the last bookmark whose URL equals the page URL,
				// or -1 when none matches, including when no WebUrl extra was given.
				int position = -1, i = 0;

				for (BookmarkItem item : bookmarks) {					
					if (item.getUrl().equals(webUrl)) {
						position = i;
					}
					i++;
				}

				// A page that is already bookmarked asks for confirmation first; OK still opens
				// the dialog for a new entry, so the same URL can be stored twice.
				if (position >= 0) {
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showBookmarkDialog(Bookmark.this, getString(R.string.bookmark), webTitle, webUrl, -1);
						}
					};
					
					AppUtils.showAlertDialog(Bookmark.this, webTitle, getString(R.string.theme_material_dark_athene), 
							getString(android.R.string.ok), okListener, getString(android.R.string.cancel), null);	

				} else {	
					showBookmarkDialog(Bookmark.this, getString(R.string.bookmark), webTitle, webUrl, -1);
				}
			}
		});

		Button manualButton = findViewById(R.id.manualButton);
		manualButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Manual entry starts with an empty name and URL; position -1 makes the dialog
				// create a new bookmark.
				showBookmarkDialog(Bookmark.this, getString(R.string.bookmark_hint), "", "", -1);
			}
		});

		// The "[]" default makes a first run load an empty list.
		savedJson = prefs.getString("BookmarkListJsonData", "[]");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName() + ".receiver.Bookmark");
		// Only broadcasts from senders holding the permission given by
		// AppUtils.broadcastPermission are delivered; the receiver is unregistered in onDestroy.
		registerReceiver(itemReceiver, intentFilter, AppUtils.broadcastPermission(this), null);

		loadBookmarks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, so the call is wrapped and the error only logged.
			unregisterReceiver(itemReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter's row clicks arrive here as broadcasts carrying "onItem" and "position".
	 */
	BroadcastReceiver itemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String onItem = intent.getStringExtra("onItem");						
			// A missing position extra defaults to 0, the first bookmark.
			final int position = intent.getIntExtra("position", 0);
			
			// Positions outside the current list and unknown onItem values are ignored.
			if(onItem != null && position >= 0 && position < bookmarks.size()) {			
				switch(onItem) {			
					case "Clicked":
						openBookmark(bookmarks.get(position));
						break;
					case "LongClicked":
						showItemMenu(bookmarks.get(position));				
						break;
				}
			}
		}
	};
	
	/**
	 * Copies the pressed row into the floating drag view. The background is picked by darkTheme.
	 */
	private static class BookmarkDragItem extends DragItem {

		private boolean darkTheme;
		
		BookmarkDragItem(Context context, int layoutId, boolean darkTheme) {
			super(context, layoutId);			
			this.darkTheme = darkTheme;
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			
			// The row's image views carry their drawable resource ids as Integer tags; the cast
			// fails if a tag was never set.
			int imageId = (int) clickedView.findViewById(R.id.itemImage).getTag();
			int starId = (int) clickedView.findViewById(R.id.itemStar).getTag();			
			
			String bookmarkNo = ((TextView) clickedView.findViewById(R.id.bookmarks_no)).getText().toString();
			String name = ((TextView) clickedView.findViewById(R.id.bookmarks_name)).getText().toString();
			String description = ((TextView) clickedView.findViewById(R.id.bookmarks_description)).getText().toString();
			String date = ((TextView) clickedView.findViewById(R.id.bookmarks_date)).getText().toString();
			String url = ((TextView) clickedView.findViewById(R.id.bookmarks_url)).getText().toString();		
			
			((ImageView) dragView.findViewById(R.id.itemImage)).setImageResource(imageId);
			((ImageView) dragView.findViewById(R.id.itemStar)).setImageResource(starId);			
			
			((TextView) dragView.findViewById(R.id.bookmarks_no)).setText(bookmarkNo);
			((TextView) dragView.findViewById(R.id.bookmarks_name)).setText(name);		
			((TextView) dragView.findViewById(R.id.bookmarks_description)).setText(description);		
			((TextView) dragView.findViewById(R.id.bookmarks_date)).setText(date);
			((TextView) dragView.findViewById(R.id.bookmarks_url)).setText(url);
			
			// The drag view's background colour follows the theme flag given to the constructor.
			if(darkTheme) {
				dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.dimen.abc_dropdownitem_text_padding_right));
			} else {
				dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.dimen.abc_edit_text_inset_horizontal_material));
			}
		}
	}

	/**
	 * Serializes all bookmarks on a new thread, writes the array under BookmarkListJsonData with
	 * apply() and mirrors it into savedJson. A bookmark whose fields fail to serialize is left out
	 * of the array instead of aborting the save. The empty-view toggle is posted back to the UI
	 * thread, the only thread allowed to touch views.
	 */
	private void saveBookmarks() {	
		new Thread(new Runnable() {
			@Override
			public void run() {				
				JSONArray jsonArray	= new JSONArray();
				
				for (BookmarkItem bookmark : bookmarks) {						
					try {
						JSONObject json_data = new JSONObject();
						json_data.put("BookmarkNo", bookmark.getBookmarkNo());
						json_data.put("BookmarkName", bookmark.getName());
						json_data.put("Description", bookmark.getDescription());
						json_data.put("BookmarkDate", bookmark.getDate());
						json_data.put("WebUrl", bookmark.getUrl());
						jsonArray.put(json_data);
					} catch (Exception ex) {			
						ex.printStackTrace();
					}						
				}		

				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("BookmarkListJsonData", jsonArray.toString());
				prefsEditor.apply();	

				savedJson = jsonArray.toString();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Emptiness is judged by idPairs, which has the same size as bookmarks.
						if(idPairs.size() > 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Rebuilds both lists from savedJson. Each entry must carry all five string keys; invalid JSON
	 * or the first entry that fails ends the loop, keeping whatever was loaded before it.
	 */
	private void loadBookmarks() {		
		try {
			// Clearing first keeps the two lists parallel and stops a reload from duplicating
			// entries.
			idPairs.clear();
			bookmarks.clear();
		
			JSONArray json = new JSONArray(savedJson);			
			
			String bookmarkNo, bookmarkName, bookmarkDescription, bookmarkUrl, bookmarkDate;
			JSONObject jsonObject;		
			
			for (int i = 0; i < json.length(); i++) {
				
				jsonObject = json.getJSONObject(i);					
				
				bookmarkNo = jsonObject.getString("BookmarkNo");
				bookmarkName = jsonObject.getString("BookmarkName");
				bookmarkDescription = jsonObject.getString("Description");
				bookmarkDate = jsonObject.getString("BookmarkDate");
				bookmarkUrl = jsonObject.getString("WebUrl");
				
				bookmarks.add(new BookmarkItem(bookmarkNo, bookmarkName, bookmarkDescription, bookmarkDate, bookmarkUrl));
				// Ids are the load index (0, 1, 2, ...). New items in showBookmarkDialog get an id
				// unlike any in use.
				idPairs.add(new Pair<>((long) i, ""));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}			
		
		if(idPairs.size() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the add/edit form. A position of 0 or more edits bookmarks.get(position) in place; a
	 * negative position appends a new bookmark prefilled with dialogName, dialogUrl and the
	 * current date. dialogTitle is only written to the log.
	 */
	private void showBookmarkDialog(Context context, String dialogTitle, String dialogName, String dialogUrl, final int position) {
		
		try {
			AlertDialog.Builder addDialog = new AlertDialog.Builder(context);
			addDialog.setView(R.layout.bookmark_item_add);
			addDialog.setCancelable(true);

			addDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String bookmarkNo = bookmarkNoEdit.getText().toString().trim();
					String bookmarkName = nameEdit.getText().toString().trim();
					String bookmarkDescription = descriptionEdit.getText().toString().trim();
					String bookmarkDate = dateEdit.getText().toString().trim();
					
					String tempUrl = urlEdit.getText().toString().trim();

					if (!tempUrl.startsWith("http://") && !tempUrl.startsWith("https://")) {
						tempUrl = "http://" + tempUrl;
					}					

					// The URL must pass both checks; otherwise OK just closes the dialog, changing
					// and saving nothing.
					if (URLUtil.isValidUrl(tempUrl) && Patterns.WEB_URL.matcher(tempUrl).matches()) {
						
						String bookmarkUrl = tempUrl;
						
						if (position >= 0) {
							
							bookmarks.get(position).setBookmarkNo(bookmarkNo);
							bookmarks.get(position).setName(bookmarkName);
							bookmarks.get(position).setDescription(bookmarkDescription);
							bookmarks.get(position).setDate(bookmarkDate);
							bookmarks.get(position).setUrl(bookmarkUrl);

						} else {

							// The new id and item are appended together so both lists keep sharing
							// indexes.
							idPairs.add(new Pair<>(System.nanoTime(), ""));
							bookmarks.add(new BookmarkItem(bookmarkNo, bookmarkName, bookmarkDescription, 
												bookmarkDate, bookmarkUrl));								
						}

						// Refreshes, then reapplies the active search so the visible rows match
						// the query, then persists.
						adapter.refreshItems();
						adapter.getSearchFilter().filter(searchQuery);
						saveBookmarks();
					}
				}
			});

			addDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});

			// The field lookups come after show(), once the dialog's layout has been inflated;
			// before that findViewById would find none of them.
			AlertDialog alertDialog = addDialog.create();
			alertDialog.show();

			bookmarkNoEdit = alertDialog.findViewById(R.id.itemBookmarkNo);
			nameEdit = alertDialog.findViewById(R.id.itemName);
			descriptionEdit = alertDialog.findViewById(R.id.itemDescription);
			dateEdit = alertDialog.findViewById(R.id.itemDate);
			urlEdit = alertDialog.findViewById(R.id.itemUrl);
			
			if(darkTheme) {
				nameEdit.setBackground(ContextCompat.getDrawable(context, R.color.accent_material_dark));
				descriptionEdit.setBackground(ContextCompat.getDrawable(context, R.color.accent_material_dark));
				urlEdit.setBackground(ContextCompat.getDrawable(context, R.color.accent_material_dark));
			}
			
			// For a new bookmark this date fills the date field and, through AppUtils.toKey, the
			// bookmark number.
			String tempDate = NetworkUtils.getCurrentDate();
		
			if (position >= 0) {
				bookmarkNoEdit.setText(bookmarks.get(position).getBookmarkNo());
				nameEdit.setText(bookmarks.get(position).getName());
				descriptionEdit.setText(bookmarks.get(position).getDescription());
				dateEdit.setText(bookmarks.get(position).getDate());
				urlEdit.setText(bookmarks.get(position).getUrl());
			} else {
				bookmarkNoEdit.setText(AppUtils.toKey(tempDate));
				nameEdit.setText(dialogName);
				descriptionEdit.setText("");
				dateEdit.setText(tempDate);
				urlEdit.setText(dialogUrl);
			}
		} catch(WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
		
		Log.i("dialogTitle", dialogTitle);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.string.abc_action_bar_home_description, menu);
		searchMenuItem = menu.findItem(R.id.action_search);
		editMenuItem = menu.findItem(R.id.action_edit);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();			
		
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus clears the stored query and collapses the search view; the edit
				// item stays hidden while the search field has focus.
				if(!hasFocus) {
					searchQuery = "";
					searchMenuItem.collapseActionView();
				}

				editMenuItem.setVisible(!hasFocus);
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {		
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to SearchView's default behaviour.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
			
				// Each change to the query text refreshes and refilters the list.
				searchQuery = query;
				adapter.refreshItems();
				adapter.getSearchFilter().filter(searchQuery);				
			
				return false;
			}
		});
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    int id = item.getItemId();
	    
		switch(id){
			case android.R.id.home:
				onBackPressed();								
				break;	
			case R.id.action_edit:
				// The edit item toggles edit mode on and off.
				if(dragListView.isDragEnabled()) {
					setEditMode(false);
				} else {
					setEditMode(true);				
				}
				break;			
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// In edit mode, back first leaves edit mode, which saves the order; only a second back
		// finishes the activity.
		if(dragListView.isDragEnabled()) {
			setEditMode(false);
		} else {
			finish();
		}
	}
	
	/**
	 * Switches between browse and edit mode. Both directions clear the query and collapse search;
	 * leaving edit mode calls saveBookmarks, which is how a drag reorder gets stored.
	 */
	private void setEditMode(boolean editMode) {	
		searchQuery = "";
		searchMenuItem.collapseActionView();

		if(editMode) {	
			dragListView.setDragEnabled(true);			
			searchMenuItem.setVisible(false);
			editMenuItem.setVisible(true);	
			adapter.setEditMode(true);	
			bottomBar.setVisibility(View.GONE);	
			doneButton.setVisibility(View.VISIBLE);			
		} else {
			dragListView.setDragEnabled(false);			
			searchMenuItem.setVisible(true);	
			adapter.setEditMode(false);	
			bottomBar.setVisibility(View.VISIBLE);	
			doneButton.setVisibility(View.GONE);
			
			saveBookmarks();
		}

		// Redraws all rows so they pick up the adapter's new edit-mode state.
		adapter.notifyDataSetChanged();
		adapter.refreshItems();
	}
	
	public void openBookmark(BookmarkItem bookmark) {
		
		// Ignored in edit mode so taps while reordering do not navigate away.
		if(!dragListView.isDragEnabled()) {	
			Intent intent = new Intent();
			// The URL is handed over as a broadcast named after the package plus
			// ".receiver.WebBrowserGo", and this screen closes straight after.
			intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
			intent.putExtra("WebUrl", bookmark.getUrl());
			sendBroadcast(intent);
			
			finish();			
		}
	}
	
	public void showItemMenu(final BookmarkItem bookmark) {
		
		if (!dragListView.isDragEnabled()) {
		
			AlertDialog.Builder menuDialog = new AlertDialog.Builder(Bookmark.this);
			menuDialog.setTitle(bookmark.getName());		
			
			// The order of these labels must match the which cases 0 to 5 below.
			List<String> menuList = new ArrayList<>();
			menuList.add(getResources().getString(R.string.open_bookmark));
			menuList.add(getResources().getString(R.string.copy_bookmark));
			menuList.add(getResources().getString(R.string.share_bookmark));
			menuList.add(getResources().getString(R.string.edit_bookmark));
			menuList.add(getResources().getString(R.string.edit_bookmarks));
			menuList.add(getResources().getString(R.string.delete_bookmark));
		
			menuDialog.setItems(menuList.toArray(new CharSequence[menuList.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Looked up when an option is chosen; indexOf gives -1 if the bookmark is no
					// longer in the list, which Edit and Delete check.
					int position = bookmarks.indexOf(bookmark);
					
					switch(which) {
						case 0: // Open
							Intent intent = new Intent();
							intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
							intent.putExtra("WebUrl", bookmark.getUrl());
							sendBroadcast(intent);							
							finish();
							
							break;
						case 1: // Copy
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							if (clipboard != null) {
								ClipData clip = ClipData.newPlainText("WebUrl", bookmark.getUrl());
								clipboard.setPrimaryClip(clip);

								Toast.makeText(Bookmark.this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
							}
							
							break;
						case 2: // Share
							String shareBody = bookmark.getName() + "\n" + bookmark.getUrl();
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "WebUrl");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
							startActivity(Intent.createChooser(sendIntent, Bookmark.this.getResources().getString(R.string.share_bookmark)));
							
							break;
						case 3: // Edit		
							if(position > -1) {
								// The bookmark's name is passed as dialogTitle, which only gets
								// logged; the empty name and URL are unused because a position of
								// 0 or more fills the form from the bookmark.
								showBookmarkDialog(Bookmark.this, bookmark.getName(), "", "", position);
							}
							
							break;
						case 4: // Edit Mode							
							setEditMode(true);
						
							break;
						case 5: // Delete
							if(position > -1) {
								// Both lists lose the same index, so they stay parallel.
								idPairs.remove(position);
								bookmarks.remove(position);
								
								adapter.refreshItems();
								adapter.getSearchFilter().filter(searchQuery);
								saveBookmarks();
							}	
							
							break;		
					}
				}
			});
		
			menuDialog.create().show();
		}
	}	
}
