/*
 * Robolectric tests for the Settings activity: home page validation, the checkboxes stored in the
 * "DB" preferences, the dark theme restart, clear cache, reset all, clear my data and the
 * personalised-ads consent box. A web-server process from TestServer.startAppWebServer is shared
 * by every test of the class. knownDevice registers a device with it by running Splash on to Main,
 * and post sends requests to it so a test can see whether the device is still known. setUp sets
 * three flags false before each test. Helpers idle the main looper after clicks because the
 * activity posts its dialogs and results there.
 */
package com.cyrino.chromecast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.functions.HttpClient;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * post sends every request to this address, where the process started in startServer is
     * expected to answer.
     */
    private static final String SERVER = "http://localhost:8090";
    private static Process webServer;
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class and stopped in stopServer after the last test.
        webServer = TestServer.startAppWebServer();
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        TestServer.stopAppWebServer(webServer);
    }

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences("DB", 0);
        // Each test starts with these three flags false, and the tests that open Main rely on that
        // state.
        prefs.edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false)
                .putBoolean("AdMobInterstitialAds", false).commit();
    }

    /** As Main's settings menu item starts it. */
    private Settings open() {
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup().get();
        // Runs whatever the activity posted during its setup before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Runs the work the button posted, such as another dialog, a toast or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String post(String path, String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        // Reads the arguments as key, value pairs: post("/register.php", "DeviceNo", "7") gives
        // {DeviceNo=7}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new HttpClient().fetchText(SERVER + path, params, null, null);
    }

    /** A device the stand-in server knows, from the start (Splash) on to the browser, with ads consent given as Main asks it. */
    private JSONObject knownDevice(ConsentStatus consent) throws Exception {
        // Marks privacy as accepted and grants storage, so Splash goes on to Main instead of its
        // privacy dialog or permission slides.
        prefs.edit().putBoolean(app.getString(R.style.ThemeOverlay_AppCompat), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(Splash.class).setup();
        // Splash registers the device with the server before it opens Main, so Main being started
        // shows the device number and hash are stored.
        assertEquals(Main.class.getName(), awaitStartedActivity().getComponent().getClassName());
        ConsentInformation.getInstance(app).setConsentStatus(consent);
        return new JSONObject().put("DeviceNo", prefs.getLong("DeviceNo", 0)).put("DeviceHash", prefs.getString("DeviceHash", ""));
    }

    private Intent awaitStartedActivity() {
        // Gives up after 10 seconds and then returns null, which callers assert on.
        long end = System.currentTimeMillis() + 10000;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idles the main looper and yields so the app's background threads can finish and post
            // their results.
            Thread.yield();
        }
        return started;
    }

    /** Waits for the app's worker threads (plain new Thread()s) started since before. */
    private static void joinAppThreads(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name Java gives an unnamed new Thread(). Threads present
            // before the click are skipped, and each join waits at most 10 s.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void homePageIsCheckedAndGetsHttpWhenMissing() {
        Settings settings = open();
        EditText field = settings.findViewById(R.id.homePageField);
        View save = settings.findViewById(R.id.saveHomeButton);
        assertEquals(app.getString(R.string.url_default), field.getText().toString());

        field.setText("example.com/start");
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals("http://example.com/start", field.getText().toString());
        assertEquals("http://example.com/start", prefs.getString("HomePage", null));
        assertFalse(save.isEnabled());

        // Text that is not a page address keeps save disabled.
        field.setText("not a page");
        assertFalse(save.isEnabled());
        // An address that already has a scheme is stored unchanged.
        field.setText("https://example.org/");
        save.performClick();
        assertEquals("https://example.org/", prefs.getString("HomePage", null));
    }

    @Test
    public void eachSwitchIsStoredAndShownAgain() {
        // Maps each checkbox id to the preference key it writes.
        Map<Integer, String> keys = new HashMap<>();
        keys.put(R.id.allowPopup, "AllowPopup");
        keys.put(R.id.autoConnect, "AutoConnect");
        keys.put(R.id.detectMediaQuality, "DetectMediaQuality");
        keys.put(R.id.disableMediaHistory, "DisableMediaHistory");
        keys.put(R.id.disableWebHistory, "DisableWebHistory");
        keys.put(R.id.hideMediaInfo, "HideMediaInfo");
        keys.put(R.id.openLastWebSite, "OpenLastWebSite");
        keys.put(R.id.useExternalStorage, "UseExternalStorage");
        keys.put(R.id.useProxy, "UseProxy");
        Settings settings = open();
        Map<Integer, Boolean> clicked = new HashMap<>();
        for (Map.Entry<Integer, String> key : keys.entrySet()) {
            CheckBox box = settings.findViewById(key.getKey());
            box.performClick();
            clicked.put(key.getKey(), box.isChecked());
            // The default is the opposite of the box state, so the check fails if the key was
            // never written.
            assertEquals(key.getValue(), box.isChecked(), prefs.getBoolean(key.getValue(), !box.isChecked()));
        }
        // A fresh activity must show the states the clicks stored.
        Settings again = open();
        for (Map.Entry<Integer, Boolean> box : clicked.entrySet()) {
            assertEquals(box.getValue(), ((CheckBox) again.findViewById(box.getKey())).isChecked());
        }
    }

    @Test
    public void darkThemeRestartsTheAppFromSplashInIt() {
        Settings settings = open();
        ((CheckBox) settings.findViewById(R.id.useDarkTheme)).performClick();
        assertTrue(prefs.getBoolean("UseDarkTheme", false));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task and starts Splash in a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());

        Settings dark = open();
        TypedValue light = new TypedValue();
        dark.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // isLightTheme resolving to 0 shows the new activity uses a dark theme.
        assertEquals(0, light.data);
        assertTrue(((CheckBox) dark.findViewById(R.id.useDarkTheme)).isChecked());
    }

    @Test
    public void clearCacheReachesMainsReceiver() {
        // One history entry, which clearing the cache must remove.
        prefs.edit().putString("WebHistoryListJsonData", "[{\"WebHistoryNo\":\"1\"}]").commit();
        // Main is built first so the receiver the clear is sent to is registered; port 9 gives it
        // a page that does not load.
        Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("WebUrl", "http://127.0.0.1:9/")).setup();
        open().findViewById(R.id.clearCache).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", prefs.getString("WebHistoryListJsonData", null));
        assertEquals(app.getString(R.string.action_clear_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetAllPutsEveryDefaultBackButKeepsThemeAndConsent() {
        // Values that differ from the defaults, so the reset can be seen on each one.
        prefs.edit().putBoolean("AllowPopup", true).putBoolean("AutoConnect", false).putBoolean("UseProxy", true)
                .putBoolean("UseDarkTheme", true).putString("HomePage", "http://example.com/")
                .putString("LastWebSite", "http://example.com/last").putString("TranscodeDeviceKey", "tv")
                .putBoolean("TranscodeStatus", true).commit();
        Settings settings = open();
        settings.findViewById(R.id.resetAll).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String home = app.getString(R.string.url_default);
        assertFalse(prefs.getBoolean("AllowPopup", true));
        assertTrue(prefs.getBoolean("AutoConnect", false));
        // The reset updates the open screen's checkboxes as well as the stored values.
        assertFalse(((CheckBox) settings.findViewById(R.id.useProxy)).isChecked());
        assertFalse(prefs.getBoolean("UseProxy", true));
        assertEquals(home, prefs.getString("HomePage", null));
        assertEquals(home, prefs.getString("LastWebSite", null));
        assertEquals("", prefs.getString("TranscodeDeviceKey", null));
        assertFalse(prefs.getBoolean("TranscodeStatus", true));
        // The home field then holds the stored default page, so save is disabled.
        assertFalse(settings.findViewById(R.id.saveHomeButton).isEnabled());
        // The theme choice survives the reset.
        assertTrue(prefs.getBoolean("UseDarkTheme", false));
        assertEquals(app.getString(R.string.reset_all_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearMyDataForgetsTheDeviceThenShowsSleepMode() throws Exception {
        // Consent must be known for the clear-data button to show; a later test shows it hidden
        // when consent is UNKNOWN.
        JSONObject device = knownDevice(ConsentStatus.PERSONALIZED);
        Settings settings = open();
        View clearData = settings.findViewById(R.id.clearDataButton);
        assertEquals(View.VISIBLE, clearData.getVisibility());
        clearData.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The server call runs off the main thread, so the test polls for the activity it starts.
        Intent sleep = awaitStartedActivity();
        assertNotNull(sleep);
        assertEquals(SleepMode.class.getName(), sleep.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, sleep.getFlags());
        // Every preference is removed, so the map prints as "{}".
        assertEquals("all of the app's data is gone", "{}", prefs.getAll().toString());
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        // After the clear the server answers "error" for the old device number and hash; the
        // refused case below gets "ok" for the same request.
        assertEquals("error", post("/register.php", "DeviceNo", device.getString("DeviceNo"),
                "DeviceHash", device.getString("DeviceHash"), "Token", "t"));
    }

    @Test
    public void clearMyDataRefusedByTheServerKeepsEverything() throws Exception {
        JSONObject device = knownDevice(ConsentStatus.PERSONALIZED);
        // A wrong hash makes the server refuse the clear.
        prefs.edit().putString("DeviceHash", "wrong").commit();
        open().findViewById(R.id.clearDataButton).performClick();
        // Snapshot taken before the click, so joinAppThreads waits only for the threads the click
        // starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        joinAppThreads(before);

        shadowOf(Looper.getMainLooper()).idle();
        // After a refusal no activity is started, and the device number and consent stay as they
        // were.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(device.getLong("DeviceNo"), prefs.getLong("DeviceNo", 0));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals("ok", post("/register.php", "DeviceNo", device.getString("DeviceNo"),
                "DeviceHash", device.getString("DeviceHash"), "Token", "t"));
    }

    @Test
    public void personalisedAdsChoiceGoesThroughTheConsentDialog() throws Exception {
        // NON_PERSONALIZED shows the box unchecked.
        knownDevice(ConsentStatus.NON_PERSONALIZED);
        Settings settings = open();
        CheckBox ads = settings.findViewById(R.id.personalizedAds);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertFalse(ads.isChecked());
        ads.performClick();
        // Clicking the box asks through a dialog instead of toggling at once.
        assertEquals(app.getString(R.string.consent_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining leaves the box unchecked; accepting checks it and stores PERSONALIZED consent.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ads.isChecked());
        ads.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ads.isChecked());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        // With consent UNKNOWN, a newly opened screen hides both the ads box and the clear-data
        // button.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        Settings unasked = open();
        assertEquals(View.GONE, unasked.findViewById(R.id.personalizedAds).getVisibility());
        assertEquals(View.GONE, unasked.findViewById(R.id.clearDataButton).getVisibility());
    }
}
