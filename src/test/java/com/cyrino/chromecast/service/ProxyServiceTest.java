/*
 * Exercises ProxyService as a local proxy on port 3490 in front of a TestServer origin. start()
 * gives it a media URL, stored headers and a user agent. Each test requests paths from the proxy
 * through TvRequest and checks both what the client gets and what the origin saw. Covered are HLS
 * playlist rewriting, AES-128 decryption with stated or sequence-derived IVs, a key fetched again
 * after failing, a restart with new media, byte-exact multibyte playlists, range and error
 * passthrough, the crossdomain asset and local files.
 */
package com.cyrino.chromecast.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.PowerManager;

import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.functions.StorageUtils;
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

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // As CastLauncher.startProxyCast starts it.
    private static ServiceController<ProxyService> start(String mediaUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyService.class);
        intent.putExtra("MediaName", "Clip");
        intent.putExtra("MediaUrl", mediaUrl);
        // The stored headers include a Range, so tests can check that origin requests get the
        // Referer and Cookie but not that Range.
        intent.putExtra("Headers", "{\"Referer\":\"http://site.test/\",\"Cookie\":\"s=1\",\"Range\":\"bytes=9-\"}");
        intent.putExtra("UserAgent", "TvAgent/1");
        return Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void proxiesHlsThroughItselfWithStoredHeadersAndDecryptsSegments() throws Exception {
        // The plaintext expected back from the proxy once it has decrypted seg0.
        byte[] video = "video of segment zero, forty bytes long..".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        // Matches the IV the variant's key line states in hex, whose only nonzero byte is the last
        // one, 0xab.
        iv[15] = (byte) 0xab;
        byte[] encrypted = TvRequest.aes(video, iv);
        try (TestServer origin = new TestServer()) {
            origin.text("/hls/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401e,mp4a.40.2\"\nlow/index.m3u8\n");
            origin.text("/hls/low/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000000000000000000000000000000ab\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n");
            origin.route("/hls/low/key.bin", ex -> TestServer.reply(ex, 200, null, TvRequest.KEY));
            origin.route("/hls/low/seg0.ts", ex -> TestServer.reply(ex, 200, "video/mp2t", encrypted));
            // Started with the master's origin URL; later requests use the same paths on the proxy
            // and reach the matching origin resources.
            ServiceController<ProxyService> controller = start(origin.url("/hls/master.m3u8"));
            try {
                try (TvRequest master = new TvRequest(3490, "GET /hls/master.m3u8")) {
                    // Reads the whole body so Content-Length can be compared with its real byte
                    // count.
                    byte[] body = master.body(Integer.MAX_VALUE);
                    assertEquals(String.valueOf(body.length), master.header("Content-Length"));
                    // The master comes back with the CODECS attribute dropped from the stream line
                    // and the other lines unchanged.
                    assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8",
                            new String(body, StandardCharsets.US_ASCII).trim());
                }
                try (TvRequest variant = new TvRequest(3490, "GET /hls/low/index.m3u8")) {
                    // The variant comes back without its #EXT-X-KEY line, and the segment below
                    // arrives already decrypted, so the client has no key to apply.
                    assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST", variant.text().trim());
                }
                try (TvRequest segment = new TvRequest(3490, "GET /hls/low/seg0.ts")) {
                    assertEquals("video/mp2t", segment.header("Content-Type"));
                    // seg0 keeps the origin's Content-Type and arrives as the plaintext.
                    assertArrayEquals(video, segment.body(Integer.MAX_VALUE));
                }
            } finally {
                controller.destroy();
            }
            // Four origin requests: master, variant, key and segment, once each; every one carries
            // the stored User-Agent, Referer and Cookie, and none carries the stored Range.
            assertEquals(4, origin.exchanges.size());
            for (HttpExchange ex : origin.exchanges) {
                assertEquals("TvAgent/1", ex.getRequestHeaders().getFirst("User-Agent"));
                assertEquals("http://site.test/", ex.getRequestHeaders().getFirst("Referer"));
                assertEquals("s=1", ex.getRequestHeaders().getFirst("Cookie"));
                assertNull(ex.getRequestHeaders().getFirst("Range"));
            }
        }
    }

    @Test
    public void keyLineWithoutIvDecryptsEachSegmentWithItsOwnSequenceNumber() throws Exception {
        byte[] a = "first segment under the key line".getBytes(StandardCharsets.US_ASCII);
        byte[] b = "second segment under the same key line".getBytes(StandardCharsets.US_ASCII);
        // MEDIA-SEQUENCE is 4 and clear.ts takes that number, so a.ts and b.ts are 5 and 6; with
        // no IV on the key line, each uses its own number as IV.
        byte[] encA = TvRequest.aes(a, TvRequest.sequenceIv(5));
        byte[] encB = TvRequest.aes(b, TvRequest.sequenceIv(6));
        try (TestServer origin = new TestServer()) {
            origin.text("/enc/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:4\n"
                    + "#EXTINF:10,\nclear.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n#EXT-X-ENDLIST\n");
            origin.route("/enc/key.bin", ex -> TestServer.reply(ex, 200, null, TvRequest.KEY));
            origin.route("/enc/a.ts", ex -> TestServer.reply(ex, 200, "video/mp2t", encA));
            origin.route("/enc/b.ts", ex -> TestServer.reply(ex, 200, "video/mp2t", encB));
            ServiceController<ProxyService> controller = start(origin.url("/enc/index.m3u8"));
            try {
                try (TvRequest playlist = new TvRequest(3490, "GET /enc/index.m3u8")) {
                    // Fetched through the proxy before any segment, as a player would do; the
                    // segment requests below come after the proxy has served this playlist.
                    playlist.text();
                }
                try (TvRequest first = new TvRequest(3490, "GET /enc/a.ts")) {
                    assertArrayEquals(a, first.body(Integer.MAX_VALUE));
                }
                try (TvRequest second = new TvRequest(3490, "GET /enc/b.ts")) {
                    assertArrayEquals(b, second.body(Integer.MAX_VALUE));
                }
            } finally {
                controller.destroy();
            }
        }
    }

    @Test
    public void keyBesideThePlaylistIsFetchedAgainAfterAFailure() throws Exception {
        AtomicInteger keyAsks = new AtomicInteger();
        try (TestServer origin = new TestServer()) {
            // The helper routes the origin for this case, counts key requests in keyAsks, and
            // returns the bytes expected from seg/b.ts.
            byte[] b = TvRequest.keyFailingOnce(origin, keyAsks);
            ServiceController<ProxyService> controller = start(origin.url("/enc/index.m3u8"));
            try {
                try (TvRequest playlist = new TvRequest(3490, "GET /enc/index.m3u8")) {
                    playlist.text();
                }
                try (TvRequest first = new TvRequest(3490, "GET /enc/seg/a.ts")) {
                    // After the first segment the key has been asked for once, and a.ts's body is
                    // not checked.
                    assertEquals(1, keyAsks.get());
                }
                try (TvRequest second = new TvRequest(3490, "GET /enc/seg/b.ts")) {
                    // b still decrypts, so the key was asked for again instead of the failure
                    // carrying over to later segments.
                    assertArrayEquals(b, second.body(Integer.MAX_VALUE));
                }
            } finally {
                controller.destroy();
            }
        }
    }

    @Test
    public void aSecondStartProxiesTheNewMediaAndLetsGoOfTheFirstLock() throws Exception {
        try (TestServer origin = new TestServer()) {
            origin.text("/two.mp4", "video/mp4", "TWO");
            // /one.mp4 is never routed; only the first start's wake lock is needed here.
            ServiceController<ProxyService> controller = start(origin.url("/one.mp4"));
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            try {
                // Restarting with a new intent, without Headers or UserAgent, releases the first
                // wake lock and switches the proxied media to /two.mp4.
                controller.withIntent(new Intent(RuntimeEnvironment.getApplication(), ProxyService.class)
                        .putExtra("MediaName", "Two").putExtra("MediaUrl", origin.url("/two.mp4"))).startCommand(0, 2);
                assertFalse(first.isHeld());
                try (TvRequest media = new TvRequest(3490, "GET /two.mp4")) {
                    assertEquals("TWO", media.text());
                }
            } finally {
                controller.destroy();
            }
        }
    }

    @Test
    public void playlistWithNonAsciiTitlesComesBackWhole() throws Exception {
        // The title holds multibyte characters: in UTF-8 é takes two bytes and the dash three, so
        // a Content-Length counted in characters would fall short of the body.
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,Café – première\na.ts\n#EXTINF:10,Fin\nb.ts\n#EXT-X-ENDLIST\n";
        try (TestServer origin = new TestServer()) {
            origin.text("/t/index.m3u8", "application/vnd.apple.mpegurl", playlist);
            ServiceController<ProxyService> controller = start(origin.url("/t/index.m3u8"));
            try (TvRequest tv = new TvRequest(3490, "GET /t/index.m3u8")) {
                byte[] body = tv.body(Integer.MAX_VALUE);
                assertEquals(String.valueOf(body.length), tv.header("Content-Length"));
                // The playlist must come back byte for byte, with Content-Length equal to its
                // UTF-8 byte count.
                assertEquals(playlist, new String(body, StandardCharsets.UTF_8));
            } finally {
                controller.destroy();
            }
        }
    }

    @Test
    public void passesRangesAndErrorsAndServesCrossdomainAndLocalFiles() throws Exception {
        // A file with a space in its name inside the app's storage folder, and an identical file
        // in a temporary folder outside it.
        File local = new File(StorageUtils.getStorageDirectory(RuntimeEnvironment.getApplication()), "my clip.mp4");
        Files.write(local.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        File elsewhere = tmp.newFile("clip.mp4");
        Files.write(elsewhere.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        try (TestServer origin = new TestServer()) {
            origin.route("/media/clip.mp4", ex -> {
                // The origin only answers a closed range bytes=a-b; String.valueOf turns a missing
                // header into "null", which fails the match and gets 416.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                if (!m.find()) {
                    TestServer.reply(ex, 416, null, new byte[0]);
                    return;
                }
                // Echoes the requested range over a 10-byte body, so bytes=2-5 yields 2345 with
                // Content-Range bytes 2-5/10.
                ex.getResponseHeaders().set("Content-Range", "bytes " + m.group(1) + "-" + m.group(2) + "/10");
                TestServer.reply(ex, 206, "video/mp4", "0123456789".substring(Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)) + 1).getBytes(StandardCharsets.US_ASCII));
            });
            origin.route("/media/gone.mp4", ex -> TestServer.reply(ex, 404, null, new byte[0]));
            ServiceController<ProxyService> controller = start(origin.url("/media/clip.mp4"));
            try {
                // The client's Range reaches the origin, and the 206 status, Content-Range and
                // body come back as the origin sent them.
                try (TvRequest media = new TvRequest(3490, "GET /media/clip.mp4", "Range: bytes=2-5")) {
                    assertEquals("HTTP/1.1 206 Partial Content", media.status());
                    assertEquals("bytes 2-5/10", media.header("Content-Range"));
                    assertEquals("2345", media.text());
                }
                try (TvRequest gone = new TvRequest(3490, "GET /media/gone.mp4")) {
                    // An origin error passes through with its status.
                    assertEquals("HTTP/1.1 404 Not Found", gone.status());
                }
                byte[] crossdomain;
                // Reads the expected bytes straight from the app's assets, to compare with what
                // the proxy serves.
                try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("crossdomain.xml")) {
                    crossdomain = in.readAllBytes();
                }
                try (TvRequest xml = new TvRequest(3490, "GET /crossdomain.xml")) {
                    assertEquals(String.valueOf(crossdomain.length), xml.header("Content-Length"));
                    assertArrayEquals(crossdomain, xml.body(Integer.MAX_VALUE));
                }
                // Local files are addressed as /app/file/proxy/local followed by the absolute
                // path, with spaces escaped as %20.
                String path = "/app/file/proxy/local" + local.getAbsolutePath().replace(" ", "%20");
                try (TvRequest file = new TvRequest(3490, "GET " + path, "Range: bytes=6-")) {
                    assertEquals("HTTP/1.1 206 Partial Content", file.status());
                    assertEquals("bytes 6-9/10", file.header("Content-Range"));
                    assertEquals("6789", file.text());
                }
                // bytes=10- starts at the file's length, one past its last byte, and is answered
                // with 500.
                try (TvRequest beyond = new TvRequest(3490, "GET " + path, "Range: bytes=10-")) {
                    assertEquals("HTTP/1.1 500 Internal Server Error", beyond.status());
                }
                // The same content outside the storage folder is refused with 500.
                try (TvRequest outside = new TvRequest(3490, "GET /app/file/proxy/local" + elsewhere.getAbsolutePath())) {
                    assertEquals("only the app's storage folder is served", "HTTP/1.1 500 Internal Server Error", outside.status());
                }
            } finally {
                controller.destroy();
            }
            // The origin saw the clip requested exactly once, by the ranged request above.
            assertEquals(1, origin.requests.stream().filter(r -> r.startsWith("GET /media/clip.mp4")).count());
        }
    }
}
