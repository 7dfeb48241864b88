/*
 * Tests the media history screen that Main's menu opens: listing, opening an entry, the row menu,
 * search and reordering. It reuses WebHistoryTest's helpers: stored builds history JSON, shown
 * joins a row's texts, drag moves a row, until waits for a condition, and P is the shared address
 * prefix. Entries are written either through NetworkUtils.saveMediaHistory or as JSON under
 * MediaHistoryListJsonData in the "DB" preferences, and open() builds the activity afterwards, so
 * it reads them on start. Checks read the DragListView's rows, the intents sent, the clipboard and
 * the stored JSON. until() waits out changes that reach the screen or storage later.
 */
package com.cyrino.chromecast.activity;

import static com.cyrino.chromecast.activity.WebHistoryTest.drag;
import static com.cyrino.chromecast.activity.WebHistoryTest.idle;
import static com.cyrino.chromecast.activity.WebHistoryTest.shown;
import static com.cyrino.chromecast.activity.WebHistoryTest.stored;
import static com.cyrino.chromecast.activity.WebHistoryTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The media history screen as Main's menu opens it: list, open, menu actions, search and reordering. */
@RunWith(RobolectricTestRunner.class)
public class MediaHistoryTest {
    /**
     * P is cut from every shown path, so a row reads as its short page name, such as "a".
     */
    private static final String KEY = "MediaHistoryListJsonData", P = WebHistoryTest.P;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    private MediaHistory act;

    private void open() {
        act = Robolectric.buildActivity(MediaHistory.class, new Intent(app, MediaHistory.class)).setup().get();
        // The list is filled from storage after setup, so the looper runs once before any row is
        // read.
        idle();
    }

    private void open(String... urls) throws Exception {
        prefs.edit().putString(KEY, stored("MediaHistory", urls)).commit();
        open();
    }

    private DragListView list() {
        return act.findViewById(R.id.dragHistoryList);
    }

    private View row(int i) {
        // Only rows already laid out have a view holder; the lists in these tests are short enough
        // to be laid out in full.
        return list().getRecyclerView().findViewHolderForAdapterPosition(i).itemView;
    }

    private String urls() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list().getRecyclerView().getAdapter().getItemCount(); i++) {
            s.append(((TextView) row(i).findViewById(R.id.tvHistoryMediaPath)).getText().toString().replace(P, "")).append(' ');
        }
        return s.toString().trim();
    }

    private AlertDialog menuOf(int i) {
        // A long press opens the row's action menu, which is the most recent alert dialog.
        row(i).performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void save(SharedPreferences prefs, String page) {
        String url = P + page;
        // The key is made from the page address, the title is "Page " plus the name, the
        // description is empty, and the date is taken at save time.
        NetworkUtils.saveMediaHistory(prefs, AppUtils.toKey(url), "Page " + page, "", NetworkUtils.getCurrentDate(), url);
    }

    @Test
    public void pagesWithMediaAreKeptUnlessHistoryIsOffAndATapOpensOneInTheBrowser() {
        // An entry saved while history is disabled must not be kept, so the list below holds only
        // the later two, newest first: "b a".
        prefs.edit().putBoolean("DisableMediaHistory", true).commit();
        save(prefs, "off");
        prefs.edit().putBoolean("DisableMediaHistory", false).commit();
        save(prefs, "a");
        save(prefs, "b");
        open();
        assertEquals("b a", urls());
        assertEquals(View.GONE, act.findViewById(R.id.MediaHistoryListEmptyView).getVisibility());
        // Row 1 is "a" because the newest entry comes first.
        row(1).performClick();
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent go = sent.get(sent.size() - 1);
        // The tap sends a WebBrowserGo broadcast, limited to this app's package, with the page
        // address, then finishes the screen.
        assertEquals(app.getPackageName() + ".receiver.WebBrowserGo", go.getAction());
        assertEquals(app.getPackageName(), go.getPackage());
        assertEquals(P + "a", go.getStringExtra("WebUrl"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void rowsShowTheNameDescriptionAddressAndDateNotTheKey() throws Exception {
        open("a");
        // shown joins the five text views with "|": the title, an empty description, the address,
        // the date written by stored, and an empty video time. The key is not shown.
        assertEquals("Page a||" + P + "a|01 May 2024 10:00:00||", shown(row(0), R.id.tvHistoryTitle,
                R.id.tvHistoryDesc, R.id.tvHistoryMediaPath, R.id.tvHistoryDate, R.id.tvHistoryVideoTime));
    }

    @Test
    public void anEntryMissingAKeyEndsTheListWithTheEntriesBeforeIt() throws Exception {
        JSONArray history = new JSONArray(stored("MediaHistory", "a", "b"));
        // The second entry loses its WebUrl; the list is then expected to stop there and show only
        // the first entry.
        history.getJSONObject(1).remove("WebUrl");
        prefs.edit().putString(KEY, history.toString()).commit();
        open();
        assertEquals(1, list().getRecyclerView().getAdapter().getItemCount());
        assertEquals("a", urls());
    }

    @Test
    public void menuCopiesSharesDeletesAndClearsAllOnlyAfterConfirming() throws Exception {
        open("a", "b", "c");
        // Menu item indices used here: 1 copy, 2 share, 4 delete, 5 clear all behind a
        // confirmation.
        shadowOf(menuOf(2)).clickOnItem(1);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals(P + "c", clip.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(menuOf(0)).clickOnItem(2);
        // Sharing starts a chooser, so the real share intent is inside EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Page a\n" + P + "a", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(menuOf(0)).clickOnItem(4);
        assertEquals("b c", urls());
        // The delete reaches storage later than the screen, so the test waits until the stored
        // JSON no longer holds the entry for "a".
        until(() -> !prefs.getString(KEY, "").contains("/a\""));

        shadowOf(menuOf(0)).clickOnItem(5);
        // Declining the confirmation must leave every row in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("b c", urls());
        shadowOf(menuOf(0)).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the stored array to "[]" and shows the empty view.
        until(() -> "[]".equals(prefs.getString(KEY, "")) && act.findViewById(R.id.MediaHistoryListEmptyView).getVisibility() == View.VISIBLE);
        assertEquals("", urls());
    }

    @Test
    public void searchNarrowsTheRowsAndADragInReorderModeIsSavedOnDone() throws Exception {
        open("alpha", "beta", "gamma");
        SearchView search = (SearchView) shadowOf(act).getOptionsMenu().findItem(R.id.doHistorySearch).getActionView();
        // "AMM" is expected to match only "gamma", so the search ignores case.
        search.setQuery("AMM", false);
        until(() -> urls().equals("gamma"));
        search.setQuery("", false);
        until(() -> urls().equals("alpha beta gamma"));

        shadowOf(act).clickMenuItem(R.id.doHistoryReorder);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ivHistoryHandle).getVisibility());
        // Dragging row 2 by its handle to position 0 moves gamma to the top.
        drag(list(), R.id.ivHistoryHandle, 2, 0);
        assertEquals("gamma alpha beta", urls());
        String want = stored("MediaHistory", "gamma", "alpha", "beta");
        act.findViewById(R.id.doDoneReorder).performClick();
        // The new order is saved only when Done is pressed, which also hides the drag handles
        // again.
        until(() -> prefs.getString(KEY, "").equals(want));
        assertEquals(View.GONE, row(0).findViewById(R.id.ivHistoryHandle).getVisibility());
    }
}
