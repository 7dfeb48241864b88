/*
 * Drives the web history screen under Robolectric against the app's "DB" preferences, where the
 * history is a JSON array stored under KEY. open() seeds that array and starts WebHistory
 * directly, while the first test reaches the screen through Main's bookmarks menu after broadcast
 * page loads. The helpers read the rows back from the DragListView's RecyclerView, open a row's
 * long-press menu and replay a handle drag as raw touch events. Saves that finish later are
 * awaited by polling the preferences with until().
 */
package com.cyrino.chromecast.activity;

import static org.junit.Assert.assertEquals;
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
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyrino.chromecast.R;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The web history screen as Main's menu opens it: list, open, menu actions, search and reordering. */
@RunWith(RobolectricTestRunner.class)
public class WebHistoryTest {
    /**
     * Row path text is the address with P stripped, so an entry built from "dir/page" shows
     * "/dir/page".
     */
    static final String KEY = "WebHistoryListJsonData", P = "http://127.0.0.1:8090/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    /**
     * Set by open() or by the first test; list(), row() and urls() read from it, so it must be set
     * before they run.
     */
    private WebHistory act;

    static void idle() {
        // Moves the main looper's clock 50 ms ahead, running whatever was posted in that window,
        // so clicks and delayed UI updates take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls up to 500 rounds, each idling the looper and then sleeping 20 ms of real time so
     * background threads can progress; the final assert turns a timeout into a test failure
     * instead of a hang.
     */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            LockSupport.parkNanos(20_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The list as stored: one entry per address, in this order. */
    static String stored(String prefix, String... urls) throws Exception {
        // For example, stored("WebHistory", "a") gives one object with WebHistoryNo "na",
        // WebHistoryName "Page a", an empty Description, a fixed WebHistoryDate and WebUrl P +
        // "a"; one test compares this string exactly with what the activity saves.
        JSONArray a = new JSONArray();
        for (String u : urls) {
            a.put(new JSONObject().put(prefix + "No", "n" + u).put(prefix + "Name", "Page " + u).put("Description", "")
                    .put(prefix + "Date", "01 May 2024 10:00:00").put("WebUrl", P + u));
        }
        return a.toString();
    }

    private void open(String... urls) throws Exception {
        // commit() writes synchronously, so the seeded list is in place before the activity reads
        // it during setup.
        prefs.edit().putString(KEY, stored("WebHistory", urls)).commit();
        act = Robolectric.buildActivity(WebHistory.class, new Intent(app, WebHistory.class)).setup().get();
        idle();
    }

    private DragListView list() {
        return act.findViewById(R.id.dragListView);
    }

    private View row(int i) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, which would
        // throw here, so tests keep to a few rows.
        return list().getRecyclerView().findViewHolderForAdapterPosition(i).itemView;
    }

    private String urls() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list().getRecyclerView().getAdapter().getItemCount(); i++) {
            // substring(1) drops the leading "/" of the path; with rows "/a" and "/c" the result
            // is "a c", and an empty list gives "".
            s.append(((TextView) row(i).findViewById(R.id.pathText)).getText().toString().substring(1)).append(' ');
        }
        return s.toString().trim();
    }

    private AlertDialog menuOf(int i) {
        // The long click opens the row's menu, and idling lets it show; tests then pick items by
        // position, so the menu's item order matters to them.
        row(i).performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the row's handle and moves it onto row `to`, as a finger would. */
    static void drag(DragListView list, int handle, int from, int to) {
        idle();
        View h = list.getRecyclerView().findViewHolderForAdapterPosition(from).itemView.findViewById(handle);
        View target = list.getRecyclerView().findViewHolderForAdapterPosition(to).itemView;
        int[] at = new int[2], own = new int[2], t = new int[2];
        h.getLocationOnScreen(at);
        list.getLocationOnScreen(own);
        target.getLocationOnScreen(t);
        // Target row's vertical centre in list coordinates: with the list at screen y 100, the
        // target at 260 and a height of 80, y = 260 - 100 + 40 = 200.
        float y = t[1] - own[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The drag starts only from a press the handle accepts, so this asserts the handle
        // consumed the down event; the move and the up then go to the list.
        assertTrue(h.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0)));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 1, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, y, 0));
        idle();
    }

    @Test
    public void pagesTheBrowserLoadsAreListedAndATapOpensOneThereUnlessHistoryIsOff() throws Exception {
        // Intro and ads are turned off so Main's setup goes straight to its WebView.
        prefs.edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false)
                .putBoolean("AdMobInterstitialAds", false).commit();
        ActivityController<Main> mc = Robolectric.buildActivity(Main.class,
                new Intent(app, Main.class).putExtra("WebUrl", P + "a")).setup();
        WebView w = mc.get().findViewById(R.id.wv);
        // Fires the WebViewClient callbacks for the first load, as a finished page load would.
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        for (String page : new String[]{"a", "b"}) {
            app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.WebBrowserGo").putExtra("WebUrl", P + page));
            idle();
        }
        shadowOf(mc.get()).clickMenuItem(R.id.bookmarks);
        Intent started = shadowOf(app).getNextStartedActivity();
        act = Robolectric.buildActivity(WebHistory.class, started).setup().get();
        idle();
        // The expected "b a" puts the latest load first.
        assertEquals("b a", urls());
        assertEquals(View.GONE, act.findViewById(R.id.emptyView).getVisibility());
        // Row 1 is "a"; the tap loads it in Main's WebView and finishes the history screen.
        row(1).performClick();
        idle();
        assertEquals(P + "a", shadowOf(w).getLastLoadedUrl());
        assertTrue(act.isFinishing());

        // With history disabled, a further load still reaches the WebView, but the stored list
        // must stay byte for byte the same.
        prefs.edit().putBoolean("DisableWebHistory", true).commit();
        String before = prefs.getString(KEY, null);
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.WebBrowserGo").putExtra("WebUrl", P + "c"));
        idle();
        assertEquals(P + "c", shadowOf(w).getLastLoadedUrl());
        assertEquals(before, prefs.getString(KEY, null));
        mc.pause().stop().destroy();
    }

    /** The texts of the row's views, each followed by "|". */
    static String shown(View row, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return s.toString();
    }

    @Test
    public void rowsShowTheNameHostPathAndDateNotTheKey() throws Exception {
        open("dir/page");
        // The expected text shows the name, host, path and date, with an empty count; the
        // "ndir/page" No value appears in none of these views.
        assertEquals("Page dir/page|127.0.0.1|/dir/page|01 May 2024 10:00:00||",
                shown(row(0), R.id.titleText, R.id.hostText, R.id.pathText, R.id.dateText, R.id.countText));
    }

    @Test
    public void menuCopiesSharesDeletesAndClearsAllOnlyAfterConfirming() throws Exception {
        open("a", "b", "c");
        // Item 1 copies the address; the toast must match the app's resource text, whatever it
        // holds.
        shadowOf(menuOf(0)).clickOnItem(1);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals(P + "a", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(act.getString(R.style.Base_Widget_AppCompat_ActionBar_TabView), ShadowToast.getTextOfLatestToast());
        shadowOf(menuOf(1)).clickOnItem(2);
        // Sharing goes through a chooser, so the share intent itself is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Page b\n" + P + "b", share.getStringExtra(Intent.EXTRA_TEXT));
        // Item 4 deletes; the rows change at once, but the save finishes later, so the store is
        // polled.
        shadowOf(menuOf(1)).clickOnItem(4);
        assertEquals("a c", urls());
        until(() -> prefs.getString(KEY, "").contains("/c") && !prefs.getString(KEY, "").contains("/b"));

        // Item 5 clears all, but only after the confirmation dialog: the negative button leaves
        // the rows, and the positive one stores "[]" and shows the empty view.
        shadowOf(menuOf(0)).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("a c", urls());
        shadowOf(menuOf(0)).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "[]".equals(prefs.getString(KEY, "")) && act.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals("", urls());
    }

    @Test
    public void searchNarrowsTheRowsAndADragInEditModeIsSavedOnDone() throws Exception {
        open("alpha", "beta", "gamma");
        SearchView search = (SearchView) shadowOf(act).getOptionsMenu().findItem(R.id.search).getActionView();
        // "ETA" matches only "beta", so matching ignores case; filtering completes later, hence
        // the polling.
        search.setQuery("ETA", false);
        until(() -> urls().equals("beta"));
        search.setQuery("", false);
        until(() -> urls().equals("alpha beta gamma"));

        // Edit mode shows the Done button and each row's action view.
        shadowOf(act).clickMenuItem(R.id.edit);
        assertEquals(View.VISIBLE, act.findViewById(R.id.doneButton).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.actionView).getVisibility());
        // Dragging alpha's icon onto row 2 moves alpha to the end.
        drag(list(), R.id.iconView, 0, 2);
        assertEquals("beta gamma alpha", urls());
        // The expected save uses the same helper and data as the seed, so only the order differs;
        // it is written when Done is pressed.
        String want = stored("WebHistory", "beta", "gamma", "alpha");
        act.findViewById(R.id.doneButton).performClick();
        until(() -> prefs.getString(KEY, "").equals(want));
        assertEquals(View.GONE, act.findViewById(R.id.doneButton).getVisibility());
    }
}
