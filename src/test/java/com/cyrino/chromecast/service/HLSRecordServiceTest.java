/*
 * Drives the HLS recorder end to end against a local TestServer. Each test routes playlists, keys
 * and segments, starts the recorder through the app's download action, and waits until the service
 * stops itself. It then checks the files left in a single folder under Records. record() passes
 * the action to PlaybackActions and hands the started-service intent to run(), which builds the
 * service under Robolectric and returns its output folder. The server logs every request, and live
 * playlists also log fetch times in playlistTimes, so tests can count fetches and measure polling
 * gaps.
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
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.cyrino.chromecast.functions.StorageUtils;
import com.sun.net.httpserver.Headers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HLSRecordServiceTest {
    /**
     * The Range entry is there on purpose: the encrypted-variant test asserts that key and segment
     * requests carry the Referer from here but no Range.
     */
    private static final String HEADERS = "{\"Referer\":\"http://127.0.0.1/page\",\"Range\":\"bytes=0-\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * its size and entries.
     */
    private final List<Long> playlistTimes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by run(); a test that destroys the service itself sets this back to null so tearDown
     * does not destroy it a second time.
     */
    private ServiceController<HLSRecordService> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.close();
    }

    /** A live playlist that gives the next text of pages on each request, the last one for good. */
    private void live(String path, String... pages) {
        AtomicInteger poll = new AtomicInteger();
        server.route(path, ex -> {
            playlistTimes.add(System.currentTimeMillis());
            // Clamps the poll count to the last page: with three pages, fetches 0, 1, 2 and 3 get
            // pages 0, 1, 2 and 2, so the final page repeats for every later fetch.
            String page = pages[Math.min(poll.getAndIncrement(), pages.length - 1)];
            TestServer.reply(ex, 200, "application/vnd.apple.mpegurl", page.getBytes());
        });
    }

    private void segment(String path, byte[] body) {
        server.route(path, ex -> TestServer.reply(ex, 200, null, body));
    }

    private long requests(String path) {
        // Counts over a copy of server.requests, since server threads can add entries while the
        // stream runs; entries have the form "GET /path".
        return new ArrayList<>(server.requests).stream().filter(r -> r.equals("GET " + path)).count();
    }

    private boolean stoppedItself() {
        // Drains the shadow's queue of stopped services and returns true on reaching
        // HLSRecordService; entries for other services are consumed and lost, and so is the
        // matching one, so each stop is reported once.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(HLSRecordService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the recorder as the app's download option (PlaybackActions) does. */
    private File record(String url) throws Exception {
        PlaybackActions.dispatchAction(app, "downloadservice", "true", "7", "News", url, null, HEADERS, "RecUA/1.0");
        // Runs main-looper work due within the next 500 ms, so a start scheduled there by
        // dispatchAction has been issued before the started-service intent is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return run(shadowOf(app).getNextStartedService());
    }

    private File run(Intent intent) {
        // Clears stale stop entries first, so a later stoppedItself() reports only this run's
        // stop.
        stoppedItself();
        controller = Robolectric.buildService(HLSRecordService.class, intent).create().startCommand(0, 1);
        // The recorder must have created exactly one folder under Records by now; a test that
        // records twice deletes Records in between so this still holds.
        File[] folders = new File(StorageUtils.getStorageDirectory(app), "Records").listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    private static byte[] media(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Deterministic filler: byte i is i*seed cut to 8 bits, so media(16, 1) is 0x00
            // through 0x0f and different seeds give different contents.
            data[i] = (byte) (i * seed);
        }
        return data;
    }

    private static byte[] aes(byte[] key, byte[] iv, byte[] data) throws Exception {
        // CBC with PKCS5 padding matches the AES-128 segment encryption that HLS defines for
        // METHOD=AES-128.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** Gives a video file to be written at path a picture for its thumbnail. */
    static void fakeVideo(String path) {
        // Registers shadow metadata for the path: 64x48 pixels, 2000 ms long, and a frame at
        // 1,000,000 microseconds (one second), so a thumbnail read from that file finds a picture.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void anEncryptedVariantIsRecordedDecryptedWithThePagesHeaders() throws Exception {
        byte[] key = media(16, 3);
        byte[] first = media(10000, 7);
        byte[] second = media(100, 11);
        // IV for seg1: the second key line gives none, so HLS uses the segment's media sequence
        // number as a 16-byte big-endian value; MEDIA-SEQUENCE is 7, seg1 is number 8, and only
        // the last byte is 8.
        byte[] iv8 = new byte[16];
        iv8[15] = 8;
        server.text("/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
                + "low/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh/index.m3u8\n");
        server.text("/low/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                + "#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + "#EXTINF:2.0,\nseg0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"\n#EXTINF:2.0,\nseg1.ts\n"
                + "#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
        server.route("/key.bin", ex -> TestServer.reply(ex, 200, "application/octet-stream", key));
        // media(16, 1) yields bytes 0 to 15, the same IV the first key line states in hex, so seg0
        // decrypts with the playlist's explicit IV.
        byte[] seg0 = aes(key, media(16, 1).clone(), first);
        CountDownLatch thumbnailReady = new CountDownLatch(1); // the first segment waits until its picture is set
        // The recorder saves the first segment as media_10000.ts; holding this response until
        // fakeVideo has registered that path means the thumbnail step finds the shadow metadata
        // instead of racing it.
        server.route("/low/seg0.ts", ex -> {
            try {
                thumbnailReady.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            TestServer.reply(ex, 200, null, seg0);
        });
        segment("/low/seg1.ts", aes(key, iv8, second));

        // The master lists low before high; the later assertion of zero high requests shows only
        // the low variant was fetched.
        File folder = record(server.url("/master.m3u8"));
        fakeVideo(folder + "/media_10000.ts");
        thumbnailReady.countDown();
        waitFor(this::stoppedItself);
        // The variant is recorded, its segments fetched once and decrypted
        assertEquals(0, requests("/high/index.m3u8"));
        // seg1.ts is listed twice in the variant, yet it is fetched once and saved once, as
        // media_10001.ts.
        assertEquals(1, requests("/low/seg1.ts"));
        for (String path : new String[] {"/key.bin", "/low/seg1.ts"}) {
            // Takes the last exchange for each path: the page's Referer and the given user agent
            // are forwarded, while the Range from HEADERS is not.
            Headers headers = server.exchanges.stream().filter(e -> e.getRequestURI().getPath().equals(path))
                    .reduce((a, b) -> b).get().getRequestHeaders();
            assertEquals("http://127.0.0.1/page", headers.getFirst("Referer"));
            assertEquals("RecUA/1.0", headers.getFirst("User-Agent"));
            assertEquals(null, headers.getFirst("Range"));
        }
        // Output files are numbered from 10000, not from the source's MEDIA-SEQUENCE of 7, and
        // hold the decrypted bytes.
        assertArrayEquals(first, Files.readAllBytes(new File(folder, "media_10000.ts").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(folder, "media_10001.ts").toPath()));
        assertTrue(new File(folder, "thumb.jpg").length() > 0);
        // info.txt holds the number and name passed to dispatchAction and the playlist path
        // relative to the storage directory.
        JSONObject info = new JSONObject(StorageUtils.readFile(folder + "/info.txt"));
        assertEquals("7", info.getString("RecordNo"));
        assertEquals("News", info.getString("RecordName"));
        assertEquals("/Records/" + folder.getName() + "/playlist.m3u8", info.getString("PlaylistFile"));
        // Waits for the foreground notification's text to show the finished percentage.
        waitFor(() -> {
            Notification n = shadowOf(controller.get()).getLastForegroundNotification();
            return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("%100.00");
        });

        controller.destroy();
        controller = null;
        // Lets main-looper work posted during destroy run before the final playlist and
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service completes the playlist: sequence 10000, a discontinuity before
        // the first entry, one entry per saved segment, then #EXT-X-ENDLIST.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-MEDIA-SEQUENCE:10000\n"
                + "#EXT-X-TARGETDURATION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\nmedia_10000.ts\n#EXTINF:2.0,\n"
                + "media_10001.ts\n#EXT-X-ENDLIST\n", StorageUtils.readFile(folder + "/playlist.m3u8"));
        // RecordMediaNo is expected to be an empty string once the recording is over.
        assertEquals("", app.getSharedPreferences("DB", 0).getString("RecordMediaNo", null));
    }

    @Test
    public void segmentsUnderOneKeyLineWithoutIvAreDecryptedWithTheirOwnSequenceNumbers() throws Exception {
        byte[] key = media(16, 3);
        server.text("/enc.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:4\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\nb.ts\n#EXT-X-ENDLIST\n");
        server.route("/key.bin", ex -> TestServer.reply(ex, 200, "application/octet-stream", key));
        // With no IV on the key line, a.ts and b.ts are encrypted with sequence numbers 4 and 5 as
        // IVs, and the key is fetched once for both.
        segment("/a.ts", aes(key, TvRequest.sequenceIv(4), media(100, 5)));
        segment("/b.ts", aes(key, TvRequest.sequenceIv(5), media(100, 9)));
        File folder = record(server.url("/enc.m3u8"));
        waitFor(this::stoppedItself);
        assertEquals(1, requests("/key.bin"));
        assertArrayEquals(media(100, 5), Files.readAllBytes(new File(folder, "media_10000.ts").toPath()));
        assertArrayEquals(media(100, 9), Files.readAllBytes(new File(folder, "media_10001.ts").toPath()));
    }

    @Test
    public void aLivePlaylistIsPolledEveryTwoSecondsUntilItEnds() throws Exception {
        String head = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n";
        // Three pages: a alone, then a and b, then b and c with the end tag, so a and b each
        // appear on two pages.
        live("/live.m3u8", head + "a.ts\n", head + "a.ts\n#EXTINF:2.0,\nb.ts\n",
                head + "b.ts\n#EXTINF:2.0,\nc.ts\n#EXT-X-ENDLIST\n");
        for (String s : new String[] {"a", "b", "c"}) {
            segment("/" + s + ".ts", s.getBytes());
        }
        File folder = record(server.url("/live.m3u8"));
        waitFor(this::stoppedItself);
        // Exactly three fetches, at least 1900 ms apart: the recorder polls about every two
        // seconds, with 100 ms of slack for timing, and stops after the page carrying
        // #EXT-X-ENDLIST.
        assertEquals(3, playlistTimes.size());
        assertTrue(playlistTimes.get(1) - playlistTimes.get(0) >= 1900);
        assertTrue(playlistTimes.get(2) - playlistTimes.get(1) >= 1900);
        for (String s : new String[] {"a", "b", "c"}) {
            // Segments listed on two pages are still fetched only once.
            assertEquals(1, requests("/" + s + ".ts"));
        }
        assertEquals("c", StorageUtils.readFile(folder + "/media_10002.ts"));
        assertTrue(StorageUtils.readFile(folder + "/playlist.m3u8").endsWith("#EXTINF:2.0,\nmedia_10002.ts\n"));
    }

    @Test
    public void tappingTheNotificationStopsTheRecordingAndEndsItsPlaylist() throws Exception {
        // A live page without an end tag, so the recording runs until it is stopped from outside.
        live("/live.m3u8", "#EXTM3U\n#EXTINF:2.0,\na.ts\n");
        segment("/a.ts", "a".getBytes());
        File folder = record(server.url("/live.m3u8"));
        File playlist = new File(folder, "playlist.m3u8");
        // Waits for the playlist file before tapping, so there is a playlist for the stop to end.
        waitFor(playlist::exists);
        // While recording, RecordMediaUrl holds the absolute path of that playlist.
        assertEquals(folder.getAbsolutePath() + "/playlist.m3u8", app.getSharedPreferences("DB", 0).getString("RecordMediaUrl", null));
        // Sending the notification's content intent stands in for a tap.
        shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
        waitFor(this::stoppedItself);
        controller.destroy();
        controller = null;
        // After the stop, the playlist ends with the saved segment followed by #EXT-X-ENDLIST, and
        // RecordMediaUrl is cleared to an empty string.
        assertTrue(StorageUtils.readFile(playlist.getPath()).endsWith("media_10000.ts\n#EXT-X-ENDLIST\n"));
        assertEquals("", app.getSharedPreferences("DB", 0).getString("RecordMediaUrl", null));
    }

    @Test
    public void aPlaylistOrSegmentThatCannotBeFetchedEndsTheRecording() throws Exception {
        // No route exists for /missing.m3u8, so the first playlist fetch fails.
        File folder = record(server.url("/missing.m3u8"));
        waitFor(this::stoppedItself);
        controller.destroy();
        controller = null;
        assertFalse(new File(folder, "playlist.m3u8").exists());
        // Removes the whole Records folder so run() again finds exactly one recording folder for
        // the second case.
        StorageUtils.deleteDirectory(folder.getParent());

        live("/live.m3u8", "#EXTM3U\n#EXTINF:2.0,\ngone.ts\n");
        // The playlist is served, but its only segment answers 404.
        server.route("/gone.ts", ex -> TestServer.reply(ex, 404, null, new byte[0]));
        folder = record(server.url("/live.m3u8"));
        // Waits for the segment request first, then for the stop; a single playlist fetch shows
        // there is no polling after the failure, and no playlist.m3u8 is written.
        waitFor(() -> requests("/gone.ts") == 1);
        waitFor(this::stoppedItself);
        assertEquals(1, playlistTimes.size());
        assertFalse(new File(folder, "playlist.m3u8").exists());
    }
}
