/*
 * Tests BackgroundPlayer as a service started through the app's own paths: the Downloads record
 * list and PlaybackActions' "backgroundplayer" action. The start helper empties the stop records
 * first, so stopped() only counts stops after that start, and stopSeen keeps a stop once read.
 * playerRequests tells the player's requests from the title fetcher's by the TestAgent user agent.
 * lastStatus reads the latest status broadcast. tearDown destroys whatever service and Downloads
 * activity a test left.
 */
package com.cyrino.chromecast.playertype;

import static com.cyrino.chromecast.playertype.MainPlayerTest.idleFor;
import static com.cyrino.chromecast.playertype.MainPlayerTest.next;
import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.activity.Downloads;
import com.cyrino.chromecast.activity.MainBrowserTest;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.cyrino.chromecast.functions.StorageUtils;
import com.google.android.exoplayer2.ac;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server;
    private ServiceController<BackgroundPlayer> service;
    private ActivityController<Downloads> downloads;
    private boolean stopSeen;

    public BackgroundPlayerTest() throws Exception {
        // /live.ts serves playlist text under the mp2t type, and /gone answers 404.
        server = new TestServer().text("/live.ts", "video/mp2t", "#EXTM3U\n#EXTINF:1.0,\na.ts\n#EXT-X-ENDLIST\n")
                .route("/gone", e -> TestServer.reply(e, 404, null, new byte[0]));
    }

    @After
    public void tearDown() {
        // Some tests destroy the service themselves and set it to null, so it is not destroyed
        // twice.
        if (service != null) service.destroy();
        if (downloads != null) downloads.pause().stop().destroy();
        server.close();
    }

    private ServiceController<BackgroundPlayer> start(Intent intent) {
        while (shadowOf(app).getNextStoppedService() != null) ;
        stopSeen = false;
        return service = Robolectric.buildService(BackgroundPlayer.class, intent).create().startCommand(0, 1);
    }

    /** Chooses the background option as Main's media dialog does. */
    private ServiceController<BackgroundPlayer> choose(String url) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The same fixed arguments as MainPlayerTest's open, but with "false" in the third place
        // and "Radio" as the name.
        PlaybackActions.dispatchAction(from, "backgroundplayer", "false", "7", "Radio", url, null, "{\"Cookie\":\"a=1\"}", "TestAgent");
        // Gives the main looper 500 ms so the service start that dispatchAction queues is recorded
        // before next reads it.
        idleFor(500);
        return start(next(true, BackgroundPlayer.class));
    }

    /** Whether something asked BackgroundPlayer to stop since it was started. */
    private boolean stopped() {
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // Reading a stop consumes it, so |= keeps a stop seen in an earlier call.
            stopSeen |= i.getComponent().getClassName().equals(BackgroundPlayer.class.getName());
        }
        return stopSeen;
    }

    /** Requests of the player (it sends the user agent; the title fetcher does not). */
    private long playerRequests() {
        // Copies the exchange list before streaming over it, as the server keeps adding exchanges
        // while the player runs.
        return new ArrayList<>(server.exchanges).stream().filter(e -> "TestAgent".equals(e.getRequestHeaders().getFirst("User-Agent"))).count();
    }

    private Intent lastStatus() {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last matching broadcast, not the first.
            if (i.getAction().equals(app.getPackageName() + ".receiver.backgroundPlayerStatus")) last = i;
        }
        return last;
    }

    @Test
    public void playsARecordChosenInDownloadsInTheForegroundWithItsControllerBar() throws Exception {
        File dir = new File(StorageUtils.getStorageDirectory(app), "Records/5");
        dir.mkdirs();
        // Record 5 has an info file naming its playlist and one 4 s segment, so playback soon ends
        // by itself.
        StorageUtils.writeToFile(dir + "/info.txt", "{\"RecordNo\":\"5\",\"RecordName\":\"Show\",\"Description\":\"d\","
                + "\"RecordDate\":\"01 May 2024 10:00:00\",\"PlaylistFile\":\"/Records/5/playlist.m3u8\"}");
        StorageUtils.writeToFile(dir + "/playlist.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns.ts\n#EXT-X-ENDLIST\n");
        Downloads d = (downloads = Robolectric.buildActivity(Downloads.class).setup()).get();
        View bar = d.findViewById(R.id.backgroundControllerRelativeLayout);
        // The controller bar stays hidden until a background player reports a status.
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf((ListView) d.findViewById(R.id.recordsListView)).performItemClick(0);
        // The fifth entry of the record's options dialog is the one that starts BackgroundPlayer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        idleFor(500);
        Intent intent = next(true, BackgroundPlayer.class);
        assertEquals(dir + "/playlist.m3u8", intent.getStringExtra("MediaUrl"));
        assertEquals("true", intent.getStringExtra("AutoStart"));
        assertEquals("false", intent.getStringExtra("HeadSet"));

        // Started from the intent Downloads produced, with AutoStart and HeadSet passed as the
        // strings "true" and "false".
        BackgroundPlayer player = start(intent).get();
        // The foreground notification has id 1 and the record name as its title.
        assertEquals(1, shadowOf(player).getLastForegroundNotificationId());
        assertEquals("Show", shadowOf(player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Show", ((TextView) bar.findViewById(R.id.mediaName)).getText().toString());
        assertEquals(app.getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge),
                ((TextView) bar.findViewById(R.id.description)).getText().toString());
        // A status broadcast sent from another app leaves the bar showing "Show".
        MainBrowserTest.sendFromAnotherApp(new Intent(app.getPackageName() + ".receiver.backgroundPlayerStatus").putExtra("MediaName", "Other"));
        assertEquals("Show", ((TextView) bar.findViewById(R.id.mediaName)).getText().toString());

        boolean ended = false;
        // Advances up to 300 s of looper time in 1 s steps until a stop is requested. The 10 ms
        // real sleeps let the player's own threads keep up.
        for (int i = 0; i < 300 && !ended; i++) {
            idleFor(1000);
            ended = stopped();
            Thread.sleep(10);
        }
        assertTrue(ended);
        service.destroy();
        // Cleared so tearDown does not destroy it again.
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service sends a final "stopped" status, and the bar hides on it.
        assertEquals("stopped", lastStatus().getStringExtra("Status"));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pollsTheTitleOfAnHttpStreamAndBroadcastsIt() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // ICY stream body: icy-metaint 8 puts the metadata after 8 audio bytes. The length byte 2
        // means 2 × 16 = 32 bytes of metadata, so the title text is padded with zeros to 32.
        body.write("12345678".getBytes());
        body.write(2);
        body.write(java.util.Arrays.copyOf("StreamTitle='Café';".getBytes(StandardCharsets.UTF_8), 32));
        server.route("/radio", e -> {
            e.getResponseHeaders().set("icy-metaint", "8");
            TestServer.reply(e, 200, "audio/mpeg", body.toByteArray());
        });
        choose(server.url("/radio"));
        waitFor(() -> lastStatus() != null && "playing".equals(lastStatus().getStringExtra("Status")));
        assertEquals("Café", lastStatus().getStringExtra("FullTitle"));
        assertEquals("Radio", lastStatus().getStringExtra("MediaName"));
        // The title is also kept in the static fullTitle.
        assertEquals("Café", BackgroundPlayer.fullTitle);
        // Exactly one request carries TestAgent; every such request must also carry the page
        // cookie.
        waitFor(() -> playerRequests() == 1);
        for (HttpExchange e : new ArrayList<>(server.exchanges)) {
            if ("TestAgent".equals(e.getRequestHeaders().getFirst("User-Agent"))) assertEquals("a=1", e.getRequestHeaders().getFirst("Cookie"));
        }
    }

    @Test
    public void errorsStopThePlayerButTsStreamsReloadAtTheirEnd() throws Exception {
        // A 404 makes the player ask to stop.
        choose(server.url("/gone"));
        waitFor(this::stopped);
        service.destroy();

        choose(server.url("/live.ts"));
        for (int i = 0; i < 300 && playerRequests() < 2; i++) {
            idleFor(500);
            Thread.sleep(10);
        }
        assertEquals(2, playerRequests());
        assertFalse(stopped());
    }

    /**
     * Reads a private field of the running service by reflection.
     */
    private Object field(String name) throws Exception {
        Field f = BackgroundPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(service.get());
    }

    @Test
    public void aSecondStartReleasesTheFirstPlayerAlsoAfterItsTitleFetchFailed() throws Exception {
        choose(server.url("/gone"));
        // Waits until titleTimer is null, which happens once the title fetch for /gone has failed.
        waitFor(() -> {
            try {
                return field("titleTimer") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Keeps the first player object before a second start replaces it.
        ac first = (ac) field("player");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackActions.dispatchAction(from, "backgroundplayer", "false", "8", "Live", server.url("/live.ts"), null, "", "TestAgent");
        idleFor(500);
        // A second start command, with start id 2, on the same service instance.
        service.withIntent(next(true, BackgroundPlayer.class)).startCommand(0, 2);
        assertEquals("Live", BackgroundPlayer.mediaName);
        first.a(true);
        assertFalse("a released player plays no more", first.e());
    }

    @Test
    public void notificationTapAndTheControllerBarStopThePlayer() throws Exception {
        // The notification's tap intent is a broadcast, and sending it asks the service to stop.
        Notification n = shadowOf(choose(server.url("/live.ts")).get()).getLastForegroundNotification();
        app.sendBroadcast(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stopped());

        // Reporting BackgroundPlayer as a running service makes Downloads show the bar on
        // creation, with the last media name, "Radio".
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundPlayer.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Downloads d = (downloads = Robolectric.buildActivity(Downloads.class).setup()).get();
        View bar = d.findViewById(R.id.backgroundControllerRelativeLayout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Radio", ((TextView) bar.findViewById(R.id.mediaName)).getText().toString());
        // Reset because the notification tap above already set it.
        stopSeen = false;
        bar.findViewById(R.id.playButton).performClick();
        // The bar's play button asks the service to stop and hides the bar.
        assertTrue(stopped());
        assertEquals(View.GONE, bar.getVisibility());
    }
}
