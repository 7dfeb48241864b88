/*
 * Robolectric tests for how Splash routes a start: the privacy dialog, the storage permission
 * slides, registration with the app web server, an update dialog, and the address Main opens. That
 * address comes from a VIEW intent's data, the first link in shared text, the last site, the home
 * page or an offline asset. The battery-optimisation intro is tested here too. Tests that need the
 * server start their own process and stop it in a finally block. startedFrom polls because Splash
 * opens its next activity only after background work. Preferences live in the "DB" file, and the
 * privacy flag's key is read from a resource.
 */
package com.cyrino.chromecast.activity;

import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DB", 0);
    }

    private void acceptPrivacyAndGrantStorage() {
        // Privacy accepted and storage granted, so Splash skips its dialog and slides.
        prefs.edit().putBoolean(app.getString(R.style.ThemeOverlay_AppCompat), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs Splash with the intent and returns the intent of the activity it opens. */
    private Intent startedFrom(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(Splash.class, intent).setup();
        Intent[] next = new Intent[1];
        // Polls until Splash starts an activity; the one-element array lets the lambda keep that
        // intent.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstLaunchShowsPrivacyLinksAndAcceptRestartsSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(com.connectsdk.R.id.message);
        StringBuilder links = new StringBuilder();
        // Collects the URL of every link span in the dialog message, space separated.
        for (URLSpan span : ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)) {
            links.append(span.getURL()).append(' ');
        }
        assertTrue(links.toString(), links.toString().contains("http://localhost:8090/privacy/android"));
        assertTrue(links.toString(), links.toString().contains("http://localhost:8090/terms/android"));

        // Accepting stores the flag, starts Splash again and finishes this one.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(app.getString(R.style.ThemeOverlay_AppCompat), false));
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void declinedPrivacyClosesTheApp() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Declining finishes Splash, starts nothing and stores no flag.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean(app.getString(R.style.ThemeOverlay_AppCompat), false));
    }

    @Test
    public void permissionSlidesAskForStorageAndGoBackToSplash() {
        // Privacy accepted but no storage permission, so Splash opens the permission slides.
        prefs.edit().putBoolean(app.getString(R.style.ThemeOverlay_AppCompat), true).commit();
        Robolectric.buildActivity(Splash.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionSettings.class.getName(), next.getComponent().getClassName());

        PermissionSettings intro = Robolectric.buildActivity(PermissionSettings.class, next).setup().get();
        ShadowActivity shadow = shadowOf(intro);
        // The first two NEXT taps request no permission; the third asks for storage.
        for (int i = 0; i < 2; i++) {
            button(intro, "NEXT").performClick();
        }
        assertNull(shadow.getLastRequestedPermission());
        button(intro, "NEXT").performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // 0 is PERMISSION_GRANTED, one result for each requested permission.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        button(intro, "NEXT").performClick();
        // Phone state is granted before DONE, so the slides end by returning to Splash.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        button(intro, "DONE").performClick();
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void doneWithoutStorageOffersTheAppSettingsOrCloses() {
        // No storage permission is granted here, so DONE shows a dialog instead of returning to
        // Splash.
        ActivityController<PermissionSettings> controller = Robolectric.buildActivity(PermissionSettings.class).setup();
        controller.get().onDonePressed(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Positive opens the system's details screen for this app's package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        // Negative finishes the slides and starts nothing.
        controller.get().onDonePressed(null);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startExchangeStoresTheDeviceAndOpensMainWithTheViewAddress() throws Exception {
        acceptPrivacyAndGrantStorage();
        Process server = TestServer.startAppWebServer();
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:5000/watch/a.html?v=1"));
            Intent main = startedFrom(view);
            assertEquals(Main.class.getName(), main.getComponent().getClassName());
            // The VIEW intent's data is passed on unchanged as WebUrl.
            assertEquals("http://127.0.0.1:5000/watch/a.html?v=1", main.getStringExtra("WebUrl"));
            long deviceNo = prefs.getLong("DeviceNo", 0);
            // The server's reply leaves a device number above 0, a hash and a publisher id in the
            // preferences.
            assertTrue(deviceNo > 0);
            assertFalse(prefs.getString("DeviceHash", "").isEmpty());
            assertFalse(prefs.getString("AdMobPublisherId", "").isEmpty());

            // The next start sends the stored number and hash back and keeps them.
            assertEquals(Main.class.getName(), startedFrom(new Intent()).getComponent().getClassName());
            // The stored device number is kept from the first start.
            assertEquals(deviceNo, prefs.getLong("DeviceNo", 0));
        } finally {
            TestServer.stopAppWebServer(server);
        }
    }

    @Test
    public void updateAnswerShowsTheDialogBeforeTheBrowser() throws Exception {
        acceptPrivacyAndGrantStorage();
        // The server is started with an update address and message, which Splash shows before the
        // browser.
        Process server = TestServer.startAppWebServer("--update=http://localhost:8090/app.apk", "--update-message=New version");
        try {
            Robolectric.buildActivity(Splash.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("New version", shadowOf(dialog).getMessage().toString());
            // The device is already registered, but Main is not started while the dialog is open.
            assertTrue(prefs.getLong("DeviceNo", 0) > 0);
            assertNull(shadowOf(app).getNextStartedActivity());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent update = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            // Positive opens the update address with a VIEW intent.
            assertEquals(Uri.parse("http://localhost:8090/app.apk"), update.getData());
        } finally {
            TestServer.stopAppWebServer(server);
        }
    }

    @Test
    public void startAddressRules() throws Exception {
        acceptPrivacyAndGrantStorage();
        // Without the server the start still goes on to the browser, with the last site when that setting is on.
        prefs.edit().putString("LastWebSite", "http://127.0.0.1:5000/last").commit();
        // OpenLastWebSite is not set here, and the last site is chosen.
        assertEquals("http://127.0.0.1:5000/last", startedFrom(new Intent()).getStringExtra("WebUrl"));

        // With the switch off, the home page is chosen even though a last site is stored.
        prefs.edit().putBoolean("OpenLastWebSite", false).putString("HomePage", "http://127.0.0.1:5000/home").commit();
        assertEquals("http://127.0.0.1:5000/home", startedFrom(new Intent()).getStringExtra("WebUrl"));

        Intent shared = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see https://video.example.com/v/1 and http://other.example.org");
        // From shared text the first address is taken, and the second is ignored.
        assertEquals("https://video.example.com/v/1", startedFrom(shared).getStringExtra("WebUrl"));
    }

    @Test
    public void theNextStartOpensTheLastPageBrowsedUnlessSwitchedOff() throws Exception {
        acceptPrivacyAndGrantStorage();
        prefs.edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false).putBoolean("AdMobInterstitialAds", false)
                .putString("HomePage", "http://127.0.0.1:5000/home").commit();
        ActivityController<Main> first = Robolectric.buildActivity(Main.class, startedFrom(new Intent())).setup();
        // Runs the page-load callbacks, so Main's browser goes through a completed page load
        // before the test navigates.
        shadowOf((android.webkit.WebView) first.get().findViewById(R.id.wv)).performSuccessfulPageLoadClientCallbacks();
        for (String page : new String[]{"a", "b"}) {
            // Each WebBrowserGo broadcast makes Main's browser load a page, first a and then b.
            app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.WebBrowserGo").putExtra("WebUrl", "http://127.0.0.1:5000/" + page));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Main is torn down before the next start, so the last page has to come from what was
        // stored.
        first.pause().stop().destroy();

        Main again = Robolectric.buildActivity(Main.class, startedFrom(new Intent())).setup().get();
        // The next start opens b, the last page browsed.
        assertEquals("http://127.0.0.1:5000/b", shadowOf((android.webkit.WebView) again.findViewById(R.id.wv)).getLastLoadedUrl());
        prefs.edit().putBoolean("OpenLastWebSite", false).commit();
        assertEquals("http://127.0.0.1:5000/home", startedFrom(new Intent()).getStringExtra("WebUrl"));
    }

    @Test
    public void offlineStartShowsTheOfflinePageInMain() throws Exception {
        acceptPrivacyAndGrantStorage();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes Splash choose the offline page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent main = startedFrom(new Intent());
        // The offline page's asset name is built from a resource string, and the asset must exist.
        String offline = "file:///android_asset/index_" + app.getString(R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize) + ".html";
        assertEquals(offline, main.getStringExtra("WebUrl"));
        assertNotNull(app.getAssets().open(offline.substring("file:///android_asset/".length())));

        Main browser = Robolectric.buildActivity(Main.class, main).setup().get();
        // Main loads that offline page into its browser.
        assertEquals(offline, shadowOf((android.webkit.WebView) browser.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void batteryIntroOpensTheSystemScreenOrFinishesWhenExempt() {
        ActivityController<BatteryOptimization> controller = Robolectric.buildActivity(BatteryOptimization.class).setup();
        // Four NEXT taps reach the last slide, and DONE opens the system battery-optimisation
        // settings while the intro stays open.
        for (int i = 0; i < 4; i++) {
            button(controller.get(), "NEXT").performClick();
        }
        button(controller.get(), "DONE").performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(controller.get().isFinishing());

        // Back from the system screen with the exemption granted: the dialog's OK closes the intro.
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the exemption granted, resuming the intro shows a dialog whose OK finishes it.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void batteryIntroShowsADialogWhenNoScreenHandlesIt() {
        // Robolectric then throws when no activity resolves a started intent, so the system screen
        // cannot be opened.
        shadowOf(app).checkActivities(true);
        BatteryOptimization intro = Robolectric.buildActivity(BatteryOptimization.class).setup().get();
        // Without the system screen, DONE shows a dialog instead, and its OK finishes the intro.
        intro.onDonePressed(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
    }

    private static Button button(android.app.Activity activity, String label) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Finds views whose text contains the label, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View view : found) {
            // isShown skips buttons whose own or parent visibility hides them, such as controls on
            // slides not on screen.
            if (view instanceof Button && view.isShown()) {
                return (Button) view;
            }
        }
        throw new AssertionError("no " + label + " button shown");
    }
}
