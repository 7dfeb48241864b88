/*
 * Covers downloads started from the download option: the service fetches a URL into a new folder
 * under Records and reports progress in its notification. The server's handler sends half the body
 * and then blocks on the resume latch, which lets tests read the progress or stop the service
 * mid-download. Helpers find the queued start intent, run the service and return the single record
 * folder it created, and stoppedItself drains the queue of stopped services. tearDown counts down
 * the latch so a blocked handler can finish before the server closes.
 */
package com.cyrino.chromecast.service;

import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    /**
     * Volatile because server handler threads read it while the test thread swaps in a fresh latch
     * between downloads.
     */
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
        // With com.sun.net.httpserver a length of 0 means chunked encoding, so the client cannot
        // know the total size.
        ex.sendResponseHeaders(200, length);
        // The latch is captured on entry, so replacing the field later cannot release a handler
        // already waiting on the old latch.
        CountDownLatch latch = resume;
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            // The 10-second limit stops a handler from hanging forever if a test never resumes it.
            latch.await(10, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length / 2);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean stoppedItself() {
        // Entries are consumed as they are read, so each stop is seen once; other services' stops
        // are skipped.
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
        // Drains stops left over from the dispatch so later checks see only this run's stop.
        stoppedItself();
        controller = Robolectric.buildService(FileDownloadService.class, intent).create().startCommand(0, 1);
        // Each test is expected to leave exactly one record folder, which is why the
        // unknown-length test deletes Records between rounds.
        File[] folders = new File(StorageUtils.getStorageDirectory(app), "Records").listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    /** Starts a download as the download option of Main's media dialog does. */
    private File download(String path) {
        // Record number "5", the Referer JSON and the user agent are read back from info.txt and
        // the server's request.
        PlaybackActions.dispatchAction(app, "downloadservice", "true", "5", "Clip", server.url(path), null,
                "{\"Referer\":\"http://127.0.0.1/page\"}", "DlUA/1.0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return runStarted();
    }

    @Test
    public void downloadOptionDownloadsTheMediaWithProgressIntoARecord() throws Exception {
        // A varying pattern (i * 13 as a byte) makes misplaced or missing bytes show up in the
        // final comparison.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 13);
        }
        server.route("/clip.mp4", ex -> pausing(ex, body.length));
        File folder = download("/clip.mp4");
        HLSRecordServiceTest.fakeVideo(folder + "/clip.mp4");

        waitFor(() -> notificationText().contains("%50.00"));
        // Halfway through, 8192 of 16384 bytes is 50.00%, shown as sizes, then percent, then the
        // downloaded label.
        assertEquals(StorageUtils.formatSize(8192) + " / " + StorageUtils.formatSize(16384) + " - %50.00 "
                + app.getString(R.string.downloaded), notificationText());
        resume.countDown();
        waitFor(this::stoppedItself);
        controller.destroy();
        controller = null;
        HttpExchange fetch = server.exchanges.get(0);
        assertEquals("http://127.0.0.1/page", fetch.getRequestHeaders().getFirst("Referer"));
        assertEquals("DlUA/1.0", fetch.getRequestHeaders().getFirst("User-Agent"));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
        assertTrue(new File(folder, "thumb.jpg").length() > 0);
        JSONObject info = new JSONObject(StorageUtils.readFile(folder + "/info.txt"));
        // The playlist path is stored relative to storage, starting at /Records.
        assertEquals("/Records/" + folder.getName() + "/clip.mp4", info.getString("PlaylistFile"));
        assertEquals("5", info.getString("RecordNo"));
        assertEquals(app.getString(R.string.download_ended), ShadowToast.getTextOfLatestToast());
        // The stored media URL is cleared to an empty string once the download ends.
        assertEquals("", app.getSharedPreferences("DB", 0).getString("RecordMediaUrl", null));
    }

    @Test
    public void aFailedDownloadLeavesNoRecord() throws Exception {
        // No route exists for this path, so the fetch fails and the service must remove the folder
        // it made.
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
            // Waits until exactly the first half is on disk and shown in the notification, so the
            // stop lands mid-download.
            waitFor(() -> file.length() == body.length / 2 && notificationText().contains(StorageUtils.formatSize(8192)));
            // Sending the notification's content intent is how a user stops the download.
            shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
            waitFor(this::stoppedItself);
            controller.destroy();
            controller = null;
            // Only the unknown-length download keeps its partial file; a known-length one that
            // stopped short is deleted.
            assertEquals(path.equals("/live.mp4"), file.exists());
            // Releases the blocked handler and arms a fresh latch so the next round pauses again.
            resume.countDown();
            resume = new CountDownLatch(1);
            // folder.getParent() is Records itself, so the next round again finds exactly one
            // folder.
            StorageUtils.deleteDirectory(folder.getParent());
        }
    }
}
