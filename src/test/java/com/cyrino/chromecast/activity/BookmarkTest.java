/*
 * Robolectric tests of the Bookmark activity. Each test stores a JSON array of bookmarks in the
 * "DB" preferences under KEY, builds the activity with a WebTitle/WebUrl intent, and then drives
 * it through button clicks, dialogs, long-click menus, the search view and touch drags. Results
 * are read in two ways: urls() reads the visible rows, and waitSaved() polls the stored JSON,
 * because a save can land after the screen has changed. act is set only by open(), so every helper
 * that reads rows needs open() to have run first, and the dialog helpers always act on the most
 * recently shown alert dialog.
 */
package com.cyrino.chromecast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The bookmark screen as Main's bookmark button opens it, with the page shown there. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    /**
     * KEY is the preference the list is stored under. P is the address prefix that row and storage
     * checks strip, so a URL P + "beta" compares as "beta". A is the page the intent says is
     * shown.
     */
    private static final String KEY = "BookmarkListJsonData", P = "http://127.0.0.1:8090/", A = P + "a";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    private Bookmark act;

    /**
     * Advances the main looper by 50 ms of clock time, so posted and delayed tasks due in that
     * window run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls at most 500 times, each time an idle plus a 20 ms park, so it waits about 10 s of real
     * time. It then asserts once more, so a timeout fails the test instead of returning quietly.
     */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            LockSupport.parkNanos(20_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each name n becomes one bookmark: BookmarkNo n, BookmarkName "Page n", WebUrl P + n. For
     * example, "b" gives "Page b" at P + "b". With no names, an empty array "[]" is stored.
     */
    private void open(String... names) throws Exception {
        JSONArray a = new JSONArray();
        for (String n : names) {
            a.put(new JSONObject().put("BookmarkNo", n).put("BookmarkName", "Page " + n).put("Description", "about " + n)
                    .put("BookmarkDate", "01 May 2024 10:00:00").put("WebUrl", P + n));
        }
        // commit writes synchronously, so the list is in place before the activity reads it on
        // create.
        prefs.edit().putString(KEY, a.toString()).commit();
        // setup() runs create, start and resume. The extras describe the page the bookmark screen
        // was opened for.
        act = Robolectric.buildActivity(Bookmark.class, new Intent(app, Bookmark.class)
                .putExtra("WebTitle", "Page a").putExtra("WebUrl", A)).setup().get();
        idle();
    }

    private DragListView list() {
        return act.findViewById(R.id.recyclerView);
    }

    private View row(int i) {
        // findViewHolderForAdapterPosition has no holder for rows that are not laid out, so this
        // works only for rows on screen; the short lists used here fit.
        return list().getRecyclerView().findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Joins the rows' URL texts with P removed. For example, rows P + "a" and P + "b" give "a b",
     * and no rows give "".
     */
    private String urls() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list().getRecyclerView().getAdapter().getItemCount(); i++) {
            s.append(((TextView) row(i).findViewById(R.id.bookmarks_url)).getText().toString().replace(P, "")).append(' ');
        }
        return s.toString().trim();
    }

    /** Waits until the stored list holds these name=address pairs. */
    private void waitSaved(String want) {
        // A missing preference reads as "[]", and a parse error counts as "not yet", so a value
        // that is still changing only causes another poll. A bookmark "Page a" at P + "a"
        // contributes "Page a=a".
        until(() -> {
            StringBuilder s = new StringBuilder();
            try {
                JSONArray a = new JSONArray(prefs.getString(KEY, "[]"));
                for (int i = 0; i < a.length(); i++) {
                    s.append(a.getJSONObject(i).getString("BookmarkName")).append('=').append(a.getJSONObject(i).getString("WebUrl").replace(P, "")).append(' ');
                }
            } catch (Exception e) {
                return false;
            }
            return s.toString().trim().equals(want);
        });
    }

    /**
     * The most recently shown alert dialog. field() and press() use it, so they act on whichever
     * dialog opened last.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(int id) {
        return dialog().findViewById(id);
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    /** Presses row `from`'s handle and moves it onto row `to` as a finger would. */
    private void drag(int from, int to) {
        idle();
        // The handle is the row's itemImage. The move's y is relative to the list's top: the
        // target's screen top minus the list's screen top, plus half the target's height, so the
        // finger lands mid-row on the target.
        View h = row(from).findViewById(R.id.itemImage), target = row(to);
        int[] at = new int[2], own = new int[2], t = new int[2];
        h.getLocationOnScreen(at);
        list().getLocationOnScreen(own);
        target.getLocationOnScreen(t);
        float y = t[1] - own[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down goes to the handle 1 px inside its top-left corner, and the assert checks that
        // the handle consumed it. No ACTION_UP is sent here, so the caller sees the drag still in
        // progress and must end it.
        assertTrue(h.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0)));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 1, y, 0));
    }

    private AlertDialog menuOf(int i) {
        // A long click opens the row's option menu, which the caller reads as the latest dialog.
        row(i).performLongClick();
        idle();
        return dialog();
    }

    @Test
    public void addsThePageShownAskingFirstWhenItIsThereAndATapOpensIt() throws Exception {
        open();
        // With nothing stored, the empty view is shown.
        assertEquals(View.VISIBLE, act.findViewById(R.id.empty_view).getVisibility());
        click(R.id.addButton);
        assertEquals("Page a", field(R.id.itemName).getText().toString());
        assertEquals(A, field(R.id.itemUrl).getText().toString());
        // The add dialog takes its name and address from the intent extras, and its BookmarkNo
        // field equals AppUtils.toKey of the date field.
        assertEquals(AppUtils.toKey(field(R.id.itemDate).getText().toString()), field(R.id.itemBookmarkNo).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("a", urls());
        waitSaved("Page a=a");
        until(() -> act.findViewById(R.id.empty_view).getVisibility() == View.GONE);

        // Adding an address already in the list first shows a message dialog. Negative leaves one
        // row; positive goes on to the edit dialog, where a new name saves a second entry with the
        // same address.
        click(R.id.addButton);
        assertEquals(act.getString(R.string.theme_material_dark_athene), shadowOf(dialog()).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("a", urls());
        click(R.id.addButton);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        field(R.id.itemName).setText("Again");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitSaved("Page a=a Again=a");

        // Tapping a row broadcasts the WebBrowserGo action with the row's address and finishes the
        // screen.
        row(1).performClick();
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent go = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName() + ".receiver.WebBrowserGo", go.getAction());
        assertEquals(A, go.getStringExtra("WebUrl"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void aTypedAddressGetsHttpAndOneThatIsNoAddressIsDropped() throws Exception {
        open("a");
        click(R.id.manualButton);
        assertEquals("", field(R.id.itemUrl).getText().toString());
        field(R.id.itemName).setText("Typed");
        // The address is typed without a scheme, and it is saved so that it reads as P + "b"; text
        // that is no address adds no row.
        field(R.id.itemUrl).setText("127.0.0.1:8090/b");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitSaved("Page a=a Typed=b");
        click(R.id.manualButton);
        field(R.id.itemUrl).setText("not an address");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("a b", urls());
    }

    @Test
    public void menuCopiesSharesEditsDeletesAndSearchNarrowsTheRows() throws Exception {
        open("alpha", "beta", "gamma");
        // Menu items by index, as the assertions show: 1 copies the address to the clipboard, 2
        // shares through a chooser whose EXTRA_INTENT carries "name\naddress", 3 edits, and 5
        // deletes.
        shadowOf(menuOf(1)).clickOnItem(1);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals(P + "beta", clip.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(menuOf(1)).clickOnItem(2);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Page beta\n" + P + "beta", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(menuOf(1)).clickOnItem(3);
        assertEquals(P + "beta", field(R.id.itemUrl).getText().toString());
        field(R.id.itemName).setText("Beta 2");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitSaved("Page alpha=alpha Beta 2=beta Page gamma=gamma");
        shadowOf(menuOf(0)).clickOnItem(5);
        assertEquals("beta gamma", urls());
        waitSaved("Beta 2=beta Page gamma=gamma");

        // Searching "GAM" leaves only gamma, so the match ignores case. The long click on filtered
        // row 0 then opens gamma's menu, which shows that positions follow the filtered list.
        SearchView search = (SearchView) shadowOf(act).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("GAM", false);
        until(() -> urls().equals("gamma"));
        row(0).performLongClick();
        idle();
        assertEquals("Page gamma", shadowOf(dialog()).getTitle().toString());
        search.setQuery("", false);
        until(() -> urls().equals("beta gamma"));
    }

    @Test
    public void aDragInEditModeMovesOnlyItsOwnRowEvenAfterADeleteAndAnAddAndIsSavedWhenEditModeEnds() throws Exception {
        open("alpha", "beta", "gamma");
        // Deleting alpha and adding delta gives "beta gamma delta" before edit mode starts.
        shadowOf(menuOf(0)).clickOnItem(5);
        click(R.id.manualButton);
        field(R.id.itemName).setText("Delta");
        field(R.id.itemUrl).setText("127.0.0.1:8090/delta");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("beta gamma delta", urls());
        // Edit mode hides the bottom bar and shows each row's drag handle.
        shadowOf(act).clickMenuItem(R.id.action_edit);
        assertEquals(View.GONE, act.findViewById(R.id.bottomBar).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.itemImage).getVisibility());
        // Dragging row 2 onto row 0 leaves only the view now at position 0 invisible; the row left
        // at position 2 stays visible.
        drag(2, 0);
        assertEquals("only the dragged row is hidden", View.INVISIBLE, row(0).getVisibility());
        assertEquals(View.VISIBLE, row(2).getVisibility());
        // The up ends the drag. The new order shows at once, but it is checked in storage only
        // after back is pressed.
        list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("delta beta gamma", urls());
        // Back leaves edit mode without finishing the screen, and the reordered list is then
        // saved.
        act.onBackPressed();
        assertFalse(act.isFinishing());
        assertEquals(View.VISIBLE, act.findViewById(R.id.bottomBar).getVisibility());
        waitSaved("Delta=delta Page beta=beta Page gamma=gamma");
    }
}
