/*
 * Runs MessagingService, the Firebase entry point, and NotificationService under Robolectric
 * against the app web server that TestServer starts once per class. A push arrives as an intent
 * with ACTION_MESSAGING_EVENT; when the service starts NotificationService, the test runs that
 * start itself and reads the notification posted with id 10. Server-side effects are counted
 * through the notification events figure on the privacy page, and token registration is proven by
 * the feedback and cleardata calls. Threads the app spawns are joined before counts are read.
 */
package com.cyrino.chromecast.firebase;

import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.activity.Splash;
import com.cyrino.chromecast.functions.HttpClient;
import com.cyrino.chromecast.service.NotificationService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private static final String SERVER = "http://localhost:8090";
    /**
     * Shared by every test in the class: created in startServer and ended in stopServer.
     */
    private static Process webServer;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);

    @BeforeClass
    public static void startServer() throws Exception {
        webServer = TestServer.startAppWebServer();
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        TestServer.stopAppWebServer(webServer);
    }

    /**
     * keyValues alternate key and value: post("/x", "A", "1", "B", "2") sends {A=1, B=2}, and an
     * odd count throws on the last key.
     */
    private static String post(String path, String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new HttpClient().fetchText(SERVER + path, params, null, null);
    }

    /** The notification events the stand-in server holds (its privacy page tells). */
    private static int events() {
        // Parses N out of "notification events (N now)"; if the page lacks that phrase, the assert
        // fails the test.
        Matcher m = Pattern.compile("notification events \\((\\d+) now\\)").matcher(new HttpClient().fetchText(SERVER + "/privacy/android", null, null, null));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static void joinAppThreads(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads absent from the snapshot and carrying the default "Thread-" name are the
            // app's new unnamed threads; each is joined for up to 10 s so its request completes
            // before the server is queried.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    /** Delivers a push as Firebase does, and returns NotificationService's start 500 ms later (null if none). */
    private Intent deliver(Intent push) {
        // startCommand(0, 1) passes flags 0 and start id 1; the 500 ms idle lets posted work run
        // before the started-service queue is read.
        Robolectric.buildService(MessagingService.class, push.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(app).getNextStartedService();
    }

    private Notification show(Intent start) throws InterruptedException {
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification may be posted after startCommand returns, so the test waits for id 10
        // to appear.
        waitFor(() -> shadowOf(manager).getNotification(10) != null);
        return shadowOf(manager).getNotification(10);
    }

    /** Registers a new token for a device the server knows; true when the server then holds it. */
    private boolean registered(boolean privacyAccepted) throws Exception {
        // An empty Token makes the server create a device; its number and hash are stored where
        // the app reads them, and the privacy flag goes under the key named by the app's string
        // resource.
        JSONObject device = new JSONObject(post("/start.php", "Token", "", "UserID", "messaging-test"));
        prefs.edit().putLong("DeviceNo", device.getLong("DeviceNo")).putString("DeviceHash", device.getString("DeviceHash"))
                .putBoolean(app.getString(R.style.ThemeOverlay_AppCompat), privacyAccepted).commit();
        // nanoTime makes each run's token distinct from any the server already holds.
        String token = "token-" + System.nanoTime();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(MessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token))
                .create().startCommand(0, 1);
        // The token is saved locally whether or not the privacy terms are accepted; only the
        // server side differs.
        assertEquals(token, prefs.getString("firebaseToken", null));
        joinAppThreads(before);
        // The server forgets a device's events sent with the token it holds for it when the device is cleared.
        assertEquals("ok", post("/feedback.php", "Action", "received", "NotificationID", "check", "Token", token));
        // Counted after the feedback call; a drop of exactly one after cleardata means the server
        // held this token for this device.
        int events = events();
        assertEquals("ok", post("/cleardata.php", "DeviceNo", device.getString("DeviceNo"), "DeviceHash", device.getString("DeviceHash")));
        return events() == events - 1;
    }

    @Test
    public void newTokenIsSavedAndRegisteredForThisDevice() throws Exception {
        assertTrue(registered(true));
    }

    @Test
    public void newTokenIsNotSentBeforeThePrivacyTermsAreAccepted() throws Exception {
        assertFalse(registered(false));
    }

    @Test
    public void dataMessageShowsItsNotificationOpensItsAddressAndReportsBack() throws Exception {
        // The server is shared across tests, so checks compare against this baseline rather than
        // absolute counts.
        int events = events();
        String page = SERVER + "/terms/android";
        // The extras follow the app's notification fields; receivedReport and openedReport ask for
        // a report when the notification is shown and when it is opened, which the expected +1 and
        // +2 check.
        Intent start = deliver(new Intent().putExtra("package", "").putExtra("setNotificationID", "n1")
                .putExtra("setTicker", "Ticker").putExtra("setContentTitle", "Title").putExtra("setContentText", "Text")
                .putExtra("setContentIcon", SERVER + "/sync.png").putExtra("setUri", page).putExtra("VibrationEnabled", "true")
                .putExtra("receivedReport", "true").putExtra("openedReport", "true"));
        Notification notification = show(start);
        assertEquals("Title", shadowOf(notification).getContentTitle());
        assertEquals("Text", shadowOf(notification).getContentText());
        assertEquals("Ticker", notification.tickerText);
        assertNotNull(notification.getLargeIcon());
        assertEquals(4, notification.vibrate.length);
        waitFor(() -> events() == events + 1);

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Opening the notification must send ACTION_VIEW for the page, resolve it to Splash and
        // trigger the opened report.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(page), open.getData());
        assertEquals(Splash.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        joinAppThreads(before);
        assertEquals(events + 2, events());
        Intent stopped = null;
        // Drains the stopped-service queue, keeping the last entry, which must be
        // NotificationService.
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped = next;
        }
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void notificationMessageOpensTheAppFromSplash() throws Exception {
        // gcm.notification.* extras make this a notification message rather than a data message.
        Notification notification = show(deliver(new Intent()
                .putExtra("gcm.notification.title", "Hello").putExtra("gcm.notification.body", "World")));
        assertEquals("Hello", shadowOf(notification).getContentTitle());
        assertEquals("World", shadowOf(notification).getContentText());
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), open.getComponent().getClassName());
        // The activity is started from outside an activity context, so NEW_TASK must be set.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void messageForDevicesWithOrWithoutAnAppIsShownOnlyThere() {
        // A packageExists "false" message is shown only when the named package is absent: this
        // app's own package gets nothing started, while a package that isn't installed gets
        // NotificationService.
        assertNull(deliver(new Intent().putExtra("package", app.getPackageName()).putExtra("packageExists", "false")
                .putExtra("setContentIcon", "").putExtra("setUri", "startApp")));
        assertNotNull(deliver(new Intent().putExtra("package", "com.example.absent").putExtra("packageExists", "false")
                .putExtra("setContentIcon", "").putExtra("setUri", "startApp")));
    }
}
