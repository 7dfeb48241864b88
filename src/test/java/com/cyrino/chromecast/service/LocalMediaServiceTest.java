/*
 * Checks LocalMediaService as a plain HTTP file server on port 3489. Each test starts it with no
 * extras, talks to it through TvRequest, and destroys it in a finally block so the port is
 * released for the next test. The first test also covers the wake lock on a repeated start and the
 * port closing after destroy. The second covers percent-decoded paths and the 404 for a missing
 * file.
 */
package com.cyrino.chromecast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // As the file lists and PlaybackController start it: no extras.
    private static ServiceController<LocalMediaService> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalMediaService.class);
        return Robolectric.buildService(LocalMediaService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void servesLocalFileRangesUntilTheServiceStops() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        Files.write(clip.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        ServiceController<LocalMediaService> controller = start();
        // Latest wake lock after the first start; the second start below is expected to release
        // it.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.startCommand(0, 2); // started again for the next file
        assertFalse(first.isHeld());
        // Request paths are absolute file paths; bytes=3- on a 10-byte file selects bytes 3 to 9,
        // so the reply is 206 with Content-Range bytes 3-9/10.
        try (TvRequest media = new TvRequest(3489, "GET " + clip.getAbsolutePath(), "Range: bytes=3-")) {
            assertEquals("HTTP/1.1 206 Partial Content", media.status());
            assertEquals("video/mp4", media.header("Content-Type"));
            assertEquals("bytes 3-9/10", media.header("Content-Range"));
            assertEquals("3456789", media.text());
        } finally {
            controller.destroy();
        }
        // A closed listening socket can still take a connection while its accept thread is waking up.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try (Socket stillOpen = new Socket("127.0.0.1", 3489)) {
                assertTrue("port 3489 still open after the service stopped", System.currentTimeMillis() < end);
            } catch (ConnectException closed) {
                break;
            }
        }
    }

    @Test
    public void decodesEscapedSpacesAndAnswersMissingFilesWith404() throws Exception {
        File subtitle = tmp.newFile("my movie.srt");
        Files.write(subtitle.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.US_ASCII));
        ServiceController<LocalMediaService> controller = start();
        try {
            // Spaces go out as %20 and must be decoded back to the file name with a real space.
            try (TvRequest srt = new TvRequest(3489, "GET " + subtitle.getAbsolutePath().replace(" ", "%20"))) {
                assertEquals("HTTP/1.1 200 OK", srt.status());
                assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n", srt.text());
            }
            // A path in the same folder with no file behind it.
            try (TvRequest missing = new TvRequest(3489, "GET " + tmp.getRoot().getAbsolutePath() + "/none.mp4")) {
                assertEquals("HTTP/1.1 404 Not Found", missing.status());
            }
        } finally {
            controller.destroy();
        }
    }
}
