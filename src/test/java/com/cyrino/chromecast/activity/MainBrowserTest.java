/*
 * Drives the Main browser activity under Robolectric, started the way the splash screen starts it:
 * an intent carrying a "WebUrl" extra. Each test then acts on the screen and checks the result
 * through the shadow WebView, the WebViewClient and WebChromeClient that Main installs, the
 * options menu, dialogs, toasts and broadcasts. start() fills ctl, main and w for the test, and
 * stop() tears the controller down afterwards. Helpers such as pick, click, send and press idle
 * the main looper after acting, so posted work runs before the asserts. Tests steer Main through
 * the "DB" preferences, writing keys before start and reading back what Main stored.
 */
package com.cyrino.chromecast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.CustomWebView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The browser screen as Splash opens it: address bar, bottom bar, broadcasts, page handling, menu, intro, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainBrowserTest {
    /**
     * A loopback address used as the first page in most tests. The address-bar test expects it to
     * load unchanged, so it must stay a full http URL.
     */
    private static final String PAGE = "http://127.0.0.1:8090/page.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. Values committed here before start() are already in place when the
     * activity is built.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    /**
     * Stays null until a test calls start(), which is why stop() checks it.
     */
    private ActivityController<Main> ctl;
    private Main main;
    private CustomWebView w;

    /** Starts Main as Splash.openBrowser does; quiet = no intro and no ads. */
    private void start(String url, boolean quiet) {
        // Switches off the intro and both ad kinds before the activity exists. commit() is
        // synchronous, so setup() below already sees these values.
        if (quiet) {
            prefs.edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false)
                    .putBoolean("AdMobInterstitialAds", false).commit();
        }
        // setup() drives the activity through create, start, resume and becoming visible. The
        // intent carries the same "WebUrl" extra the splash screen sends.
        ctl = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("WebUrl", url)).setup();
        main = ctl.get();
        w = main.findViewById(R.id.wv);
        // Runs whatever Main posted during startup, such as the first load, before the test looks
        // at the view.
        idle();
    }

    @After
    public void stop() {
        // The startup test destroys one instance itself and calls start() again. Only the last
        // controller is torn down here.
        if (ctl != null) {
            ctl.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs only tasks already due. Delayed work (the bin timeout, the intro, ads) needs
        // idleFor with an explicit duration.
        ShadowLooper.idleMainLooper();
    }

    private ShadowWebView web() {
        return shadowOf(w);
    }

    private Menu menu() {
        return shadowOf(main).getOptionsMenu();
    }

    private void pick(int id) {
        // performIdentifierAction is true only when an item with that id exists and is handled, so
        // a missing menu entry fails here.
        assertTrue(menu().performIdentifierAction(id, 0));
        idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private Intent next() {
        // Pops the oldest recorded startActivity intent. A null result is used as proof that
        // nothing was opened.
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog shown anywhere in the app, so call it only after the step
        // that opens the dialog under test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        // getButton works only on a dialog that is already showing.
        d.getButton(which).performClick();
        idle();
    }

    private void send(String action, String url) {
        // The action is the package name plus ".receiver." plus the short name. Because the app
        // itself sends it, the broadcast carries the app's own identity and any permission that
        // comes with it.
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver." + action).putExtra("WebUrl", url));
        idle();
    }

    /** Sends as another installed app would: one that does not hold the app's own broadcast permission. */
    public static void sendFromAnotherApp(Intent intent) throws Exception {
        // Gives the broadcast a sender outside the app, so tests can check that Main ignores it.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The package must be installed in the shadow package manager first, or
        // createPackageContext throws NameNotFoundException.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(intent);
        idle();
    }

    private void touch(int action, float y, long t) {
        // obtain(downTime, eventTime, action, x, y, metaState). x stays at 100 and each event uses
        // its own time as down time, so only y and timing vary.
        MotionEvent e = MotionEvent.obtain(t, t, action, 100, y, 0);
        w.dispatchTouchEvent(e);
        // Returns the event to the pool; the WebView is done with it once dispatch returns.
        e.recycle();
    }

    /**
     * A minimal main-frame GET request with a user gesture and no headers, standing in for what
     * the engine passes to the client callbacks.
     */
    private static WebResourceRequest req(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    private boolean override(String url) {
        // Calls Main's client directly. true means Main handled the address itself, and false lets
        // the WebView load it.
        boolean r = web().getWebViewClient().shouldOverrideUrlLoading(w, req(url));
        idle();
        return r;
    }

    /**
     * Main switches the user agent per page, so tests read it after each navigation.
     */
    private String ua() {
        return w.getSettings().getUserAgentString();
    }

    @Test
    public void startLoadsTheAddressSplashSendsAndNothingElse() {
        // Expects the page from the intent, the Chrome user agent, and neither cross-file access
        // setting switched on.
        start(PAGE, true);
        assertEquals(PAGE, web().getLastLoadedUrl());
        assertEquals(main.getString(R.string.chrome_ua), ua());
        assertFalse(w.getSettings().getAllowUniversalAccessFromFileURLs() || w.getSettings().getAllowFileAccessFromFileURLs());
        // Destroys the first instance before the second start, so two activities are never alive
        // at once.
        ctl.pause().stop().destroy();
        start("javascript:alert(1)", true);
        // A javascript: address from the intent is not loaded at all.
        assertNull(web().getLastLoadedUrl());
    }

    @Test
    public void addressBarOpensLoadsAddressesSearchesWordsClearsAndCloses() {
        start(PAGE, true);
        View bar = main.findViewById(R.id.url_bar), title = main.findViewById(R.id.title);
        EditText box = main.findViewById(R.id.url_editbox);
        // Tapping the title swaps it for the address bar and hides the settings menu item while
        // editing.
        title.performClick();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
        assertFalse(menu().findItem(R.id.settings).isVisible());
        String[][] cases = {{"127.0.0.1:8090/a", "http://127.0.0.1:8090/a"}, {PAGE, PAGE},
                {"cast my video", "https://www.google.com/search?q=cast+my+video"}};
        for (String[] c : cases) {
            box.setText(c[0]);
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals(c[1], web().getLastLoadedUrl());
        }
        // The first clear only empties the box and leaves the bar open. The second clear, on an
        // already empty box, closes the bar.
        main.findViewById(R.id.clear).performClick();
        assertEquals("", box.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        main.findViewById(R.id.clear).performClick();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("leaving the box shows the title again", View.VISIBLE, title.getVisibility());
        assertTrue(menu().findItem(R.id.settings).isVisible());
        // The menu's open item brings the bar back, and the back key closes it again.
        pick(R.id.open);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        // After closing, the box holds the current page address again, not the text typed earlier.
        assertEquals(w.getUrl(), box.getText().toString());
    }

    @Test
    public void bottomBarGoesBackAndForwardWithEachPagesUserAgentAndBackKeyGoesBack() {
        start(PAGE, true);
        // Builds a two-entry history so that back and forward each have somewhere to go.
        web().pushEntryToHistory("https://m.youtube.com/watch");
        web().pushEntryToHistory(PAGE);
        click(R.id.action_back);
        assertEquals("https://m.youtube.com/watch", w.getUrl());
        // A video page gets the mobile user agent, while the plain page gets the Chrome one, so
        // the agent follows each history step.
        assertEquals(main.getString(R.string.chrome_mobile_ua), ua());
        click(R.id.action_forward);
        assertEquals(PAGE, w.getUrl());
        assertEquals(main.getString(R.string.chrome_ua), ua());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Two calls in total: one from the bottom bar's back button and one from the back key.
        assertEquals(2, web().getGoBackInvocations());
    }

    @Test
    public void homeLoadsTheStoredHomePageBookmarkAndDownloadsOpenTheirScreens() {
        // Stored before start, so the home button reads this address.
        prefs.edit().putString("HomePage", "http://127.0.0.1:8090/home").commit();
        start(PAGE, true);
        click(R.id.action_home);
        assertEquals("http://127.0.0.1:8090/home", web().getLastLoadedUrl());
        click(R.id.action_bookmark);
        Intent i = next();
        assertEquals(Bookmark.class.getName(), i.getComponent().getClassName());
        // The bookmark screen gets the current page's address and title as extras.
        assertEquals(w.getUrl(), i.getStringExtra("WebUrl"));
        assertEquals(w.getTitle(), i.getStringExtra("WebTitle"));
        click(R.id.main_menu);
        assertEquals(Downloads.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void bottomBarHidesScrollingDownAndComesBackAtTheTop() {
        start(PAGE, true);
        View bar = main.findViewById(R.id.main_bar);
        // A long scroll down hides the bar.
        w.scrollTo(0, 3000);
        assertEquals(View.GONE, bar.getVisibility());
        // A 10-pixel move back up is not enough to show it again.
        w.scrollTo(0, 2990);
        assertEquals("a small move up keeps it hidden", View.GONE, bar.getVisibility());
        w.scrollTo(0, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void flingAtTheTopShowsTheBinWhichClearsBrowsingData() {
        start(PAGE, true);
        View bin = main.findViewById(R.id.restoreCastButton);
        // A downward fling from the top: y goes 100, 300, 500, 600 within 50 ms.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, t);
        touch(MotionEvent.ACTION_MOVE, 300, t + 20);
        touch(MotionEvent.ACTION_MOVE, 500, t + 40);
        touch(MotionEvent.ACTION_UP, 600, t + 50);
        assertEquals(View.VISIBLE, bin.getVisibility());
        // The bin hides itself once its delay has passed; 2600 ms is enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(View.GONE, bin.getVisibility());
        // Shown by hand so the click can be tested without repeating the fling.
        bin.setVisibility(View.VISIBLE);
        prefs.edit().putString("WebHistoryListJsonData", "[{\"WebUrl\":\"x\"}]").commit();
        bin.performClick();
        idle();
        assertEquals(View.GONE, bin.getVisibility());
        // Clearing writes an empty JSON array rather than removing the key.
        assertEquals("[]", prefs.getString("WebHistoryListJsonData", null));
        assertTrue(web().wasClearHistoryCalled());
    }

    @Test
    public void goBroadcastLoadsNetworkAddressesOnly() throws Exception {
        start(PAGE, true);
        // A sender outside the app is ignored, so the first page stays the last load.
        sendFromAnotherApp(new Intent(app.getPackageName() + ".receiver.WebBrowserGo").putExtra("WebUrl", "http://127.0.0.1:8090/other.html"));
        assertEquals(PAGE, web().getLastLoadedUrl());
        send("WebBrowserGo", "https://www.vevo.com/watch/1");
        assertEquals("https://www.vevo.com/watch/1", web().getLastLoadedUrl());
        // A web address sent from inside the app is loaded with the mobile user agent.
        assertEquals(main.getString(R.string.chrome_mobile_ua), ua());
        // A file: address is refused, so the previous load stays the last one.
        send("WebBrowserGo", "file:///sdcard/x.html");
        assertEquals("https://www.vevo.com/watch/1", web().getLastLoadedUrl());
    }

    @Test
    public void clearDataBroadcastClearsCacheCookiesFormDataAndHistory() throws Exception {
        start(PAGE, true);
        prefs.edit().putString("WebHistoryListJsonData", "[{\"WebUrl\":\"x\"}]").commit();
        CookieManager.getInstance().setCookie(PAGE, "a=1");
        // A file inside a subfolder of the cache directory, to check that clearing reaches nested
        // entries.
        File cached = new File(app.getCacheDir(), "dir/page.bin");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        send("WebBrowserClearData", null);
        assertEquals("[]", prefs.getString("WebHistoryListJsonData", null));
        assertNull(CookieManager.getInstance().getCookie(PAGE));
        assertFalse(cached.exists());
        // Form data is cleared both in the shared WebViewDatabase and on the view itself.
        assertTrue(shadowOf(WebViewDatabase.getInstance(app)).wasClearFormDataCalled());
        assertTrue(web().wasClearCacheCalled() && web().wasClearFormDataCalled() && web().wasClearHistoryCalled());
        // The page is reloaded once after the clear.
        assertEquals(1, web().getReloadInvocations());
        assertEquals(main.getString(R.string.action_clear_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLoadShowsProgressTitleAndAddressAndSavesWebHistory() throws Exception {
        start(PAGE, true);
        View progress = main.findViewById(R.id.progress_container);
        // Progress below completion shows the progress container with that value.
        web().getWebChromeClient().onProgressChanged(w, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.progress)).getProgress());
        // Runs the page-start and page-finish callbacks with the shadow's stored values, before
        // the broadcast loads a second page.
        web().performSuccessfulPageLoadClientCallbacks();
        send("WebBrowserGo", "http://127.0.0.1:8090/next.html");
        assertEquals(View.GONE, progress.getVisibility());
        // The refresh item's icon is checked by the resource it was built from.
        assertEquals(R.drawable.ic_done_light, shadowOf(menu().findItem(R.id.refresh).getIcon()).getCreatedFromResId());
        assertEquals("http://127.0.0.1:8090/next.html", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals("http://127.0.0.1:8090/next.html", ((EditText) main.findViewById(R.id.url_editbox)).getText().toString());
        JSONArray h = new JSONArray(prefs.getString("WebHistoryListJsonData", "[]"));
        // The newest visit is entry 0 of the stored JSON history.
        assertEquals("http://127.0.0.1:8090/next.html", h.getJSONObject(0).getString("WebUrl"));
    }

    /** A page whose focused link is href, as the engine would hand it over (Robolectric's WebView has neither). */
    private WebView popupPage(String href) {
        // Robolectric's WebView cannot report a focused link, so this subclass plays that part for
        // popup handling.
        WebView v = new WebView(main) {
            @Override
            public Handler getHandler() {
                // A main-looper handler, so a message taken from it can be delivered while the
                // test idles.
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void requestFocusNodeHref(Message m) {
                // Puts href under the "url" data key, the key the test expects the popup address
                // under.
                m.getData().putString("url", href);
            }
        };
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(v);
        // Attached to the content view so it sits in the window like a real popup view.
        return v;
    }

    @Test
    public void popupsOpenWhenAllowedElseFromTheSnackbarAndAdPopupsNever() throws Exception {
        start(PAGE, true);
        WebChromeClient chrome = web().getWebChromeClient();
        WebView v = popupPage("http://127.0.0.1:8090/popup.html");
        // With popups not allowed, onCreateWindow returns false and nothing loads yet.
        assertFalse(chrome.onCreateWindow(v, false, true, null));
        assertNull("blocked by default", shadowOf(v).getLastLoadedUrl());
        ViewGroup content = main.findViewById(android.R.id.content);
        // The notice Main adds is the last child of the content view. Its first child is the text
        // and its second is the open button.
        LinearLayout bar = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        // The notice text ends with a line break followed by the popup address.
        assertTrue(((TextView) bar.getChildAt(0)).getText().toString().endsWith("\nhttp://127.0.0.1:8090/popup.html"));
        bar.getChildAt(1).performClick();
        assertEquals("http://127.0.0.1:8090/popup.html", shadowOf(v).getLastLoadedUrl());
        // Once popups are allowed, the next popup loads at once.
        prefs.edit().putBoolean("AllowPopup", true).commit();
        v = popupPage("http://127.0.0.1:8090/second.html");
        chrome.onCreateWindow(v, false, true, null);
        assertEquals("http://127.0.0.1:8090/second.html", shadowOf(v).getLastLoadedUrl());
        // A popup whose host is on the ad list never loads, even with popups allowed.
        v = popupPage("http://" + adHost() + "/ad.html");
        chrome.onCreateWindow(v, false, true, null);
        assertNull(shadowOf(v).getLastLoadedUrl());
    }

    /**
     * Collects what the fake result receiver hears, in order. JUnit creates a fresh instance for
     * each test, so the list starts empty.
     */
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void javaScriptAlertConfirmAndPromptAnswerThePage() {
        start(PAGE, true);
        WebChromeClient chrome = web().getWebChromeClient();
        // Prompts report their text and other dialogs report their boolean result.
        JsResult.ResultReceiver receiver = r -> answers.add(r instanceof JsPromptResult ? ((JsPromptResult) r).getStringResult() : r.getResult());
        assertTrue(chrome.onJsAlert(w, PAGE, "hello", new JsResult(receiver)));
        // The alert's title is the page's host, not the full address.
        assertEquals("127.0.0.1", shadowOf(dialog()).getTitle().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(w, PAGE, "sure?", confirm);
        // Back does not dismiss a confirm, so the page always gets an explicit answer.
        dialog().onBackPressed();
        assertTrue("a confirm waits for an answer", dialog().isShowing());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        chrome.onJsPrompt(w, PAGE, "name?", "abc", new JsPromptResult(receiver));
        // The prompt's input field starts with the default the page supplied.
        EditText input = dialog().findViewById(R.id.userinput);
        assertEquals("abc", input.getText().toString());
        input.setText("xyz");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The list holds only the alert's confirmation and the prompt's edited text.
        assertEquals(List.of(true, "xyz"), answers);
    }

    @Test
    public void formResubmissionResendsOnlyOnOk() {
        start(PAGE, true);
        List<Integer> sent = new ArrayList<>();
        // Records the what of every message it handles. Message 0 stands for do not resend and
        // message 1 for resend.
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) { sent.add(m.what); }
        };
        web().getWebViewClient().onFormResubmission(w, h.obtainMessage(0), h.obtainMessage(1));
        // The dialog title is compared with a string read through a style resource id.
        assertEquals(main.getString(R.style.Widget_AppCompat_Light_ActionBar_Solid), shadowOf(dialog()).getTitle().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(1), sent);
    }

    @Test
    public void httpAuthenticationSendsTheEnteredNameAndPasswordOrCancels() {
        start(PAGE, true);
        List<String> got = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) { got.add(user + ":" + password); }
            @Override
            public void cancel() { got.add("cancel"); }
        };
        WebViewClient client = web().getWebViewClient();
        client.onReceivedHttpAuthRequest(w, handler, "127.0.0.1", "realm");
        AlertDialog d = dialog();
        // The dialog has no ids for its fields, so the name and password boxes are found by shape.
        LinearLayout l = findLinear(d.getWindow().getDecorView());
        ((EditText) l.getChildAt(0)).setText(" user ");
        ((EditText) l.getChildAt(1)).setText("secret");
        press(d, DialogInterface.BUTTON_POSITIVE);
        client.onReceivedHttpAuthRequest(w, handler, "127.0.0.1", "realm");
        // Cancelling the second dialog, instead of pressing a button, must still reach the
        // handler's cancel().
        dialog().cancel();
        idle();
        assertEquals(List.of("user:secret", "cancel"), got);
    }

    private static LinearLayout findLinear(View v) {
        // A match is a LinearLayout with exactly two children whose first is an EditText.
        if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() == 2 && ((LinearLayout) v).getChildAt(0) instanceof EditText) {
            return (LinearLayout) v;
        }
        // Searches depth-first and returns the first match, or null when no view in the tree
        // matches.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                LinearLayout l = findLinear(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void desktopModeLoadsPagesWithTheDesktopUserAgent() {
        start(PAGE, true);
        // Switching desktop mode on checks the item, sets the desktop agent, reloads once and
        // opens nothing.
        pick(R.id.pref_desktop_mode);
        assertTrue(menu().findItem(R.id.pref_desktop_mode).isChecked());
        assertEquals(main.getString(R.string.firefox_desktop_ua), ua());
        assertEquals(1, web().getReloadInvocations());
        assertNull("no feedback mail", next());
        send("WebBrowserGo", "https://www.youtube.com/");
        // A video site that otherwise gets the mobile agent keeps the desktop agent while the mode
        // is on.
        assertEquals(main.getString(R.string.firefox_desktop_ua), ua());
        pick(R.id.pref_desktop_mode);
        // Switching it off puts back the agent the current page would normally get.
        assertEquals(main.getString(R.string.chrome_mobile_ua), ua());
    }

    private String adHost() throws Exception {
        // Reads the first line of the bundled block-list asset, which the ad tests use as a listed
        // host.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(app.getAssets().open("adBlockList.txt")))) {
            return r.readLine().trim();
        }
    }

    @Test
    public void adHostsGetAnEmptyAnswerUntilBlockingIsSwitchedOff() throws Exception {
        start(PAGE, true);
        String ad = "http://www." + adHost() + "/banner.png";
        WebViewClient client = web().getWebViewClient();
        WebResourceResponse r = null;
        // The first answers may still be null while blocking gets ready, so this polls up to 100
        // times, 20 ms apart, about two seconds at most.
        for (int i = 0; i < 100 && r == null; i++) {
            r = client.shouldInterceptRequest(w, req(ad));
            Thread.sleep(r == null ? 20 : 0);
        }
        assertNotNull(r);
        assertEquals("text/plain", r.getMimeType());
        // The block answer is an empty body: the first read returns -1 at once.
        assertEquals(-1, r.getData().read());
        // A host not on the list gets null, so the WebView loads it normally.
        assertNull(client.shouldInterceptRequest(w, req("http://127.0.0.1:8090/logo.png")));
        pick(R.id.pref_block_ads);
        // The default of true makes the assert prove that false was actually stored.
        assertFalse(prefs.getBoolean("BlockAds", true));
        assertNull(client.shouldInterceptRequest(w, req(ad)));
    }

    @Test
    public void linkRulesOpenAppsOnlyAfterATouchAndRefuseStreams() {
        start(PAGE, true);
        // startActivity now throws when no activity resolves the intent, which exercises Main's
        // fallbacks.
        shadowOf(app).checkActivities(true);
        assertTrue(override("market://details?id=x"));
        assertTrue(override("tel:123"));
        // Without a user touch, app links are swallowed and nothing starts.
        assertNull("no app opened without a touch", next());
        touch(MotionEvent.ACTION_DOWN, 100, SystemClock.uptimeMillis());
        assertTrue(override("market://details?id=x"));
        // A store link with no store app falls back to loading the matching web page over http.
        assertEquals("no store app: its web page", "http://play.google.com/store/apps/details?id=x", web().getLastLoadedUrl());
        assertTrue("no mail app: the link is dropped", override("mailto:a@b.c"));
        // An intent link with no app to handle it is consumed rather than loaded.
        assertTrue("no maps app", override("intent://maps.google.com/maps?q=x#Intent;scheme=https;end"));
        shadowOf(app).checkActivities(false);
        shadowOf(app).clearNextStartedActivities();
        // With resolution checks off, an intent link with no scheme part opens as an https
        // address.
        assertTrue(override("intent://maps.google.com/maps?q=y"));
        assertEquals("https://maps.google.com/maps?q=y", next().getDataString());
        assertTrue(override("tel:123"));
        assertEquals(Uri.parse("tel:123"), next().getData());
        // A streaming address is refused with an "Unsupported format" dialog.
        assertTrue(override("rtsp://127.0.0.1/live"));
        assertEquals("Unsupported format", shadowOf(dialog()).getTitle().toString());
        // An ordinary web link returns false so the WebView loads it, and Main updates the title.
        assertFalse(override("http://127.0.0.1:8090/other.html"));
        assertEquals("http://127.0.0.1:8090/other.html", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // An unknown scheme is still consumed instead of being handed to the WebView.
        assertTrue(override("foo:bar"));
    }

    @Test
    public void menuOpensScreensShareAndFeedback() {
        start(PAGE, true);
        // Item index 9 is the app info entry, which is visible in the unpaid build.
        assertTrue("unpaid: app info shown", menu().getItem(9).isVisible());
        // Parallel arrays: each menu id should open the screen at the same index.
        int[] ids = {R.id.settings, R.id.bookmarks, R.id.downloads, R.id.more};
        Class<?>[] screens = {Settings.class, WebHistory.class, MediaHistory.class, Gallery.class};
        for (int i = 0; i < ids.length; i++) {
            pick(ids[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        pick(R.id.share);
        // Share and feedback go through a chooser, so the real intent sits in EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.style.Base_TextAppearance_AppCompat_Widget_Button_Colored), share.getStringExtra(Intent.EXTRA_TEXT));
        pick(R.id.send);
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The feedback address is compared with a string read through a style resource id.
        assertEquals(main.getString(R.style.Base_Theme_AppCompat_Light_Dialog_MinWidth), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void menuRateAppInfoAndSleepTimerOpenTheirDialogs() {
        start(PAGE, true);
        pick(R.id.rate);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Agreeing in the rating dialog opens the app's own store page.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next().getDataString());
        pick(R.id.app_info);
        assertTrue(dialog().isShowing());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        pick(R.id.sleep);
        assertEquals(main.getString(R.string.sleep_title), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void menuRefreshReloadsOrStopsAndSetHomePageStoresTheAddress() {
        start(PAGE, true);
        pick(R.id.refresh);
        // Refresh reloads while no load is in progress.
        assertEquals(1, web().getReloadInvocations());
        web().getWebChromeClient().onProgressChanged(w, 30);
        pick(R.id.refresh);
        // While a load is running, refresh stops it instead, so the reload count stays at 1.
        assertEquals("while loading it stops", 1, web().getReloadInvocations());
        pick(R.id.reset);
        // The set-home dialog shows the current address as its message.
        assertEquals(w.getUrl(), shadowOf(dialog()).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(w.getUrl(), prefs.getString("HomePage", null));
        assertEquals(main.getString(R.string.home_page_set_hint, w.getUrl()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunIntroWalksEveryTargetThenIsNotShownAgain() {
        // Ads are switched off but the intro is left on for this run.
        prefs.edit().putBoolean("AdMobBannerAds", false).putBoolean("AdMobInterstitialAds", false).commit();
        start(PAGE, false);
        // The intro starts on a delay; 600 ms covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int[] titles = {R.style.TextAppearance_Compat_Notification, R.style.TextAppearance_Widget_AppCompat_Toolbar_Subtitle,
                R.style.Theme_AppCompat, R.style.TextAppearance_Compat_Notification_Line2, R.style.Theme_AppCompat_DayNight,
                R.style.Theme_AppCompat_DayNight_Dialog_MinWidth, R.style.Theme_AppCompat_DayNight_Dialog,
                R.style.TextAppearance_Compat_Notification_Title};
        // Eight steps in a fixed order. The flag stays true until the last step is confirmed.
        for (int t : titles) {
            assertTrue(prefs.getBoolean("ShowIntro_Main", true));
            assertEquals(main.getString(t), shadowOf(dialog()).getTitle().toString());
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(prefs.getBoolean("ShowIntro_Main", true));
    }

    @Test
    public void adsAskForConsentThenLoadAndNeverFillWithoutBreakingTheScreen() {
        // The intro is off, and the ad flags are left unset before start() runs with quiet off.
        prefs.edit().putBoolean("ShowIntro_Main", false).putInt("AdsCount", 1).commit();
        start(PAGE, false);
        // The first dialog is the consent request; agreeing lets the ad view be built.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ViewGroup ads = main.findViewById(R.id.adView);
        // Exactly one child is added to the ad container.
        assertEquals(1, ads.getChildCount());
        // Gives queued ad work time to run; no ad fills in this environment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // Repeated pause and resume cycles must not throw or finish the activity while the ad is
        // unfilled.
        for (int i = 0; i < 3; i++) {
            ctl.pause().resume();
            idle();
        }
        // An ad that never fills leaves its container hidden.
        assertEquals(View.GONE, ads.getVisibility());
        assertFalse(main.isFinishing());
    }
}
