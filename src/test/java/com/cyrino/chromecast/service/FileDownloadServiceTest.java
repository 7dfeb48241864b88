package com.cyrino.chromecast.service;

import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.activity.Main;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.cyrino.chromecast.functions.StorageUtils;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private volatile CountDownLatch resume = new CountDownLatch(1);
    private final byte[] body = new byte[16384];
    private ServiceController<FileDownloadService> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        resume.countDown();
        if (controller != null) {
            controller.destroy();
        }
        server.close();
    }

    /** Sends the first half of the body (length given, or unknown when 0) and the rest once resumed. */
    private void pausing(HttpExchange ex, long length) throws java.io.IOException {
        ex.sendResponseHeaders(200, length);
        CountDownLatch latch = resume;
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            latch.await(10, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length / 2);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean stoppedItself() {
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(FileDownloadService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private String notificationText() {
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Runs the service from the next start the app asked for; returns its record folder. */
    private File runStarted() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(FileDownloadService.class.getName()));
        stoppedItself();
        controller = Robolectric.buildService(FileDownloadService.class, intent).create().startCommand(0, 1);
        File[] folders = new File(StorageUtils.getStorageDirectory(app), "Records").listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    /** Starts a download as the download option of Main's media dialog does. */
    private File download(String path) {
        PlaybackActions.dispatchAction(app, "downloadservice", "true", "5", "Clip", server.url(path), null,
                "{\"Referer\":\"http://127.0.0.1/page\"}", "DlUA/1.0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return runStarted();
    }

    private static WebResourceRequest get(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void mainsDownloadOptionDownloadsTheMediaWithProgressIntoARecord() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 13);
        }
        server.route("/clip.mp4", ex -> {
            if (server.requests.size() == 1) {
                TestServer.reply(ex, 200, "video/mp4", body);
            } else {
                pausing(ex, body.length);
            }
        });
        app.getSharedPreferences("DB", 0).edit().putBoolean("ShowIntro_Main", false)
                .putBoolean("AdMobBannerAds", false).putBoolean("AdMobInterstitialAds", false).commit();
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("WebUrl", "http://127.0.0.1:9/"))
                .setup().get();
        WebView page = main.findViewById(R.id.wv);
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
                get(server.url("/clip.mp4"), Collections.singletonMap("Referer", "http://127.0.0.1:9/")));
        TextView count = main.findViewById(R.id.cast_count);
        waitFor(() -> count.getText().toString().equals("1"));
        main.findViewById(R.id.cast_close).performClick();
        ListView streams = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.stream_list);
        shadowOf(streams).performItemClick(0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        File folder = runStarted();
        HLSRecordServiceTest.fakeVideo(folder + "/clip.mp4");

        waitFor(() -> notificationText().contains("%50.00"));
        assertEquals(StorageUtils.formatSize(8192) + " / " + StorageUtils.formatSize(16384) + " - %50.00 "
                + app.getString(R.string.downloaded), notificationText());
        resume.countDown();
        waitFor(this::stoppedItself);
        controller.destroy();
        controller = null;
        HttpExchange probe = server.exchanges.get(0);
        HttpExchange fetch = server.exchanges.get(1);
        assertEquals("http://127.0.0.1:9/", fetch.getRequestHeaders().getFirst("Referer"));
        assertEquals(probe.getRequestHeaders().getFirst("User-Agent"), fetch.getRequestHeaders().getFirst("User-Agent"));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
        assertTrue(new File(folder, "thumb.jpg").length() > 0);
        JSONObject info = new JSONObject(StorageUtils.readFile(folder + "/info.txt"));
        assertEquals("/Records/" + folder.getName() + "/clip.mp4", info.getString("PlaylistFile"));
        assertEquals(AppUtils.toKey(server.url("/clip.mp4")), info.getString("RecordNo"));
        assertEquals(app.getString(R.string.download_ended), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getSharedPreferences("DB", 0).getString("RecordMediaUrl", null));
    }

    @Test
    public void aFailedDownloadLeavesNoRecord() throws Exception {
        File folder = download("/missing.mp4");
        waitFor(this::stoppedItself);
        controller.destroy();
        controller = null;
        assertFalse(folder.exists());
    }

    @Test
    public void stoppingADownloadKeepsItOnlyWhenItsLengthIsUnknown() throws Exception {
        server.route("/known.mp4", ex -> pausing(ex, body.length));
        server.route("/live.mp4", ex -> pausing(ex, 0));
        for (String path : new String[] {"/known.mp4", "/live.mp4"}) {
            File folder = download(path);
            File file = new File(folder, path.substring(1));
            waitFor(() -> file.length() == body.length / 2 && notificationText().contains(StorageUtils.formatSize(8192)));
            shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
            waitFor(this::stoppedItself);
            controller.destroy();
            controller = null;
            assertEquals(path.equals("/live.mp4"), file.exists());
            resume.countDown();
            resume = new CountDownLatch(1);
            StorageUtils.deleteDirectory(folder.getParent());
        }
    }
}
