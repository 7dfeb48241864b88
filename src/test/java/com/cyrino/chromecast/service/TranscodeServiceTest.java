/*
 * Robolectric tests that start TranscodeService with an HLS playlist and read port 3491 through
 * TvRequest, as the TV would. The playlist comes from a local TestServer or a temporary file. The
 * tests check that segments are joined into one body from the requested start point and that
 * AES-128 segments are decrypted. They also check that live playlists are followed, that failed or
 * missing segments are left out, and that the static duration and position are set. Every test
 * destroys the service in a finally block, so it is torn down even when an assertion fails.
 */
package com.cyrino.chromecast.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.cyrino.chromecast.TestServer;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TranscodeServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // As CastLauncher.startTranscodeCast starts it.
    private static ServiceController<TranscodeService> start(String mediaUrl) {
        // Uses the same extras each test expects the service to read: the name, the playlist
        // address, the request headers and the user agent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranscodeService.class);
        intent.putExtra("MediaName", "Clip");
        intent.putExtra("MediaUrl", mediaUrl);
        // Headers are JSON object text; the first test checks that every request reaching the
        // origin carries this Referer and the user agent below.
        intent.putExtra("Headers", "{\"Referer\":\"http://site.test/\"}");
        intent.putExtra("UserAgent", "TvAgent/1");
        // Runs onCreate, then one start command with flags 0 and start id 1; the second-start test
        // sends id 2 to the same controller.
        return Robolectric.buildService(TranscodeService.class, intent).create().startCommand(0, 1);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] join(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    @Test
    public void streamsSegmentsFromSeekPointDecryptedAndReportsDuration() throws Exception {
        // Keeps each segment's plain bytes, so the streamed body can be compared with the bytes
        // before encryption.
        byte[][] plain = new byte[3][];
        try (TestServer origin = new TestServer()) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:3\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n");
            for (int i = 0; i < 3; i++) {
                plain[i] = bytes("transport stream bytes of segment number " + i);
                // Each segment is encrypted with the IV derived from its sequence number, 3 + i.
                // The key tag gives no IV attribute, so HLS takes the IV from the media sequence,
                // which starts at 3 here.
                byte[] enc = TvRequest.aes(plain[i], TvRequest.sequenceIv(3 + i));
                origin.route("/vod/s" + i + ".ts", ex -> TestServer.reply(ex, 200, "video/mp2t", enc));
                playlist.append("#EXTINF:10.0,\ns").append(i).append(".ts\n");
            }
            origin.text("/vod/index.m3u8", "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString());
            origin.route("/vod/key.bin", ex -> TestServer.reply(ex, 200, null, TvRequest.KEY));
            ServiceController<TranscodeService> controller = start(origin.url("/vod/index.m3u8"));
            // With three 10 s segments, second 15 falls in segment 1, which covers 10 to 20 s. The
            // body must therefore be segments 1 and 2, and s0.ts is never fetched.
            try (TvRequest stream = new TvRequest(3491, "GET /stream.mpeg?startPosition=15")) {
                assertEquals("video/mpeg", stream.header("Content-Type"));
                assertArrayEquals(join(plain[1], plain[2]), stream.body(Integer.MAX_VALUE));
            } finally {
                controller.destroy();
            }
            // Runs pending main-looper work before the static duration (3 × 10 = 30) and position
            // (10, the start of segment 1) are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(30.0, TranscodeService.duration, 0);
            assertEquals(10.0, TranscodeService.position, 0);
            assertTrue(origin.requests.stream().noneMatch(r -> r.contains("s0.ts")));
            for (HttpExchange ex : origin.exchanges) {
                assertEquals("TvAgent/1", ex.getRequestHeaders().getFirst("User-Agent"));
                assertEquals("http://site.test/", ex.getRequestHeaders().getFirst("Referer"));
            }
        }
    }

    @Test
    public void keyBesideThePlaylistIsFetchedAgainAfterAFailure() throws Exception {
        try (TestServer origin = new TestServer()) {
            // The helper sets up routes under /enc/ on origin whose key request fails once, and
            // returns the plain bytes the stream must still carry.
            byte[] b = TvRequest.keyFailingOnce(origin, new AtomicInteger());
            ServiceController<TranscodeService> controller = start(origin.url("/enc/index.m3u8"));
            try (TvRequest stream = new TvRequest(3491, "GET /stream.mpeg")) {
                assertArrayEquals(b, stream.body(Integer.MAX_VALUE));
            } finally {
                controller.destroy();
            }
        }
    }

    @Test
    public void aSecondStartStreamsTheNewMediaAndLetsGoOfTheFirstLock() throws Exception {
        try (TestServer origin = new TestServer()) {
            origin.text("/one.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\none.ts\n#EXT-X-ENDLIST\n");
            origin.text("/two.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\ntwo.ts\n#EXT-X-ENDLIST\n");
            origin.text("/one.ts", "video/mp2t", "ONE");
            origin.text("/two.ts", "video/mp2t", "TWO");
            ServiceController<TranscodeService> controller = start(origin.url("/one.m3u8"));
            // The wake lock taken by the first start, checked below to be released once the second
            // start arrives.
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            try {
                // Replaces the controller's intent and delivers a second start to the running
                // service; this intent has no Headers or UserAgent extras.
                controller.withIntent(new Intent(RuntimeEnvironment.getApplication(), TranscodeService.class)
                        .putExtra("MediaName", "Two").putExtra("MediaUrl", origin.url("/two.m3u8"))).startCommand(0, 2);
                assertFalse(first.isHeld());
                try (TvRequest stream = new TvRequest(3491, "GET /stream.mpeg")) {
                    assertEquals("TWO", stream.text());
                }
            } finally {
                controller.destroy();
            }
        }
    }

    @Test
    public void followsLivePlaylistFromItsLastFiveSegments() throws Exception {
        // No EXT-X-ENDLIST, so the playlist is live; the segments are l0 to l6, each 2 s long.
        AtomicReference<String> playlist = new AtomicReference<>("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        try (TestServer origin = new TestServer()) {
            origin.route("/live/index.m3u8", ex -> TestServer.reply(ex, 200, "application/vnd.apple.mpegurl", bytes(playlist.get())));
            // HttpServer picks the longest matching context, so this prefix serves every segment
            // but not index.m3u8. Each segment body is its own path in angle brackets, so the
            // order of fetches shows in the stream.
            origin.route("/live/", ex -> TestServer.reply(ex, 200, "video/mp2t", bytes("<" + ex.getRequestURI().getPath() + ">")));
            for (int i = 0; i < 7; i++) {
                playlist.set(playlist.get() + "#EXTINF:2.0,\nl" + i + ".ts\n");
            }
            ServiceController<TranscodeService> controller = start(origin.url("/live/index.m3u8"));
            // Joining live, only the last five segments (l2 to l6) are streamed; startPosition=1
            // is reported back as the position, and the duration is -1.
            try (TvRequest stream = new TvRequest(3491, "GET /stream.mpeg?startPosition=1")) {
                String first = "</live/l2.ts></live/l3.ts></live/l4.ts></live/l5.ts></live/l6.ts>";
                assertEquals(first, new String(stream.body(first.length()), StandardCharsets.US_ASCII));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(-1.0, TranscodeService.duration, 0);
                assertEquals(1.0, TranscodeService.position, 0);
                // A segment added to the live playlist must reach the open stream without a new
                // request.
                playlist.set(playlist.get() + "#EXTINF:2.0,\nl7.ts\n");
                assertEquals("</live/l7.ts>", new String(stream.body(1), StandardCharsets.US_ASCII));
                // Once it ends, only what is new follows: not l0 and l1, passed over when joining.
                playlist.set(playlist.get() + "#EXTINF:2.0,\nl8.ts\n#EXT-X-ENDLIST\n");
                // After EXT-X-ENDLIST the stream ends, so text() returns everything that is left.
                assertEquals("</live/l8.ts>", stream.text());
            } finally {
                controller.destroy();
            }
        }
    }

    @Test
    public void aStreamThatSendsNoSegmentStillEndsItsChunkedBody() throws Exception {
        File list = tmp.newFile("gone.m3u8");
        // The playlist names a segment file that does not exist beside it, so the service has
        // nothing to send.
        Files.write(list.toPath(), bytes("#EXTM3U\n#EXTINF:4,\nmissing.ts\n#EXT-X-ENDLIST\n"));
        ServiceController<TranscodeService> controller = start(list.getAbsolutePath());
        try (TvRequest stream = new TvRequest(3491, "GET /stream.mpeg")) {
            // An empty body still has to arrive as a complete response, or text() would not
            // return.
            assertEquals("", stream.text());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void skipsFailedSegmentsSoTheChunkedBodyCarriesOnlyVideo() throws Exception {
        try (TestServer origin = new TestServer()) {
            origin.text("/gap/index.m3u8", "application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts\n#EXTINF:4,\nc.ts\n#EXT-X-ENDLIST\n");
            origin.text("/gap/a.ts", "video/mp2t", "AAAA");
            // Empty body, so reply sends no Content-Length (-1) and only the status reaches the
            // service.
            origin.route("/gap/b.ts", ex -> TestServer.reply(ex, 404, null, new byte[0]));
            origin.text("/gap/c.ts", "video/mp2t", "CCCC");
            ServiceController<TranscodeService> controller = start(origin.url("/gap/index.m3u8"));
            try (TvRequest stream = new TvRequest(3491, "GET /stream.mpeg")) {
                assertEquals("AAAACCCC", stream.text());
                // While the stream is open, a request for any other path on port 3491 gets a 500.
                try (TvRequest other = new TvRequest(3491, "GET /index.html")) {
                    assertEquals("HTTP/1.1 500 Internal Server Error", other.status());
                }
            } finally {
                controller.destroy();
            }
        }
        // A local recording's playlist, with one of its segment files missing.
        File dir = tmp.newFolder("rec");
        Files.write(new File(dir, "x.ts").toPath(), bytes("XXXX"));
        Files.write(new File(dir, "z.ts").toPath(), bytes("ZZZZ"));
        File list = new File(dir, "list.m3u8");
        Files.write(list.toPath(), bytes("#EXTM3U\n#EXTINF:4,\nx.ts\n#EXTINF:4,\ny.ts\n#EXTINF:4,\nz.ts\n#EXT-X-ENDLIST\n"));
        // Same gap check for local files: y.ts is absent, so only x.ts and z.ts are streamed.
        ServiceController<TranscodeService> controller = start(list.getAbsolutePath());
        try (TvRequest stream = new TvRequest(3491, "GET /stream.mpeg")) {
            assertEquals("XXXXZZZZ", stream.text());
        } finally {
            controller.destroy();
        }
    }
}
