package com.cyrino.chromecast.functions;

import static com.cyrino.chromecast.StandInTv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.widget.*;
import com.connectsdk.core.*;
import com.connectsdk.device.*;
import com.connectsdk.service.*;
import com.cyrino.chromecast.*;
import com.cyrino.chromecast.service.*;
import java.io.*;
import java.nio.file.*;
import org.junit.*;
import org.junit.rules.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/**
 * CastLauncher.castMedia and playMedia with a stand-in TV that fetches what it is told to play. CastLauncher is
 * instrumented so that its clock (System.currentTimeMillis) is the looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyrino.chromecast.functions.CastLauncher")
public class CastLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local address of this device, used to build the addresses of the local proxy (3490),
     * transcoder (3491) and file server (3489) that the TV is expected to receive.
     */
    private final String ip = NetworkUtils.getLocalIpAddress();
    private final String clip = "/media/clip.mp4";
    private TestServer server;
    private Activity activity;
    private ConnectableDevice tv;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().text(clip, "video/mp4", "movie bytes");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tv = connect(new DLNAService());
    }

    @After
    public void tearDown() {
        // The field is static, so without this the next test would start with this test's TV
        // already connected.
        CastCommunicationService.connectedDevice = null;
        server.close();
    }

    /**
     * Only the address, type, header JSON, user agent and proxy flag vary between tests; the title
     * is always "Clip" and the remaining arguments stay empty, null, false or 0.
     */
    private void cast(String url, String type, String headers, String userAgent, boolean proxy) {
        CastLauncher.castMedia(activity, "Clip", "", "", url, type, null, headers, userAgent, proxy, false, 0);
    }

    /**
     * server.requests and server.exchanges are filled in step, so the index of a request line such
     * as "GET /media/clip.mp4" picks its exchange. A request that was never made gives index -1,
     * and get then throws.
     */
    private String header(String request, String name) {
        return server.exchanges.get(server.requests.indexOf(request)).getRequestHeaders().getFirst(name);
    }

    /**
     * Null when no dialog has been shown since the last reset.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void castsAWebAddressDirectlyAndTheTvFetchesItItself() throws Exception {
        cast(server.url(clip), null, "{\"Cookie\":\"a=1\"}", "PageAgent/1", false);
        MediaInfo info = playing(tv, server.url(clip));
        assertEquals("video/mp4", info.getMimeType());
        assertEquals("Clip", info.getTitle());
        assertEquals(app.getString(R.string.kodi_protocol_thumb), info.getImages().get(0).getUrl());
        assertTrue(header("GET " + clip, "User-Agent").contains("StandInTV"));
        // The launcher keeps the cast address in the "DB" preferences under CastPlayer_MediaUrl.
        assertEquals(server.url(clip), app.getSharedPreferences("DB", 0).getString("CastPlayer_MediaUrl", null));
    }

    @Test
    public void proxyCastSendsThePageHeadersAndUserAgentThroughTheProxyService() throws Exception {
        cast(server.url(clip + "?x=1"), null, "{\"Cookie\":\"a=1\"}", "PageAgent/1", true);
        // Builds ProxyService from the very intent the launcher started, then runs its start
        // command so the TV's request can pass through it.
        ServiceController<ProxyService> proxy = Robolectric.buildService(ProxyService.class, started(ProxyService.class))
                .create().startCommand(0, 1);
        try {
            // The proxy address keeps the path and query of the page address, here
            // "/media/clip.mp4?x=1" on port 3490.
            playing(tv, "http://" + ip + ":3490" + clip + "?x=1");
            assertEquals("PageAgent/1", header("GET " + clip + "?x=1", "User-Agent"));
            assertEquals("a=1", header("GET " + clip + "?x=1", "Cookie"));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void hlsForADlnaTvGoesThroughTheStreamServerAndTheAnswerIsKept() throws Exception {
        // One 10 s segment, s0.ts, and an end tag, so the playlist is complete.
        server.text("/live/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:10.0,\ns0.ts\n#EXT-X-ENDLIST\n");
        server.text("/live/s0.ts", "video/mp2t", "transport stream bytes");
        cast(server.url("/live/index.m3u8"), "m3u8", "", "", false);
        // An HLS stream for a DLNA TV first asks whether to transcode.
        assertEquals(app.getString(R.string.transcode_title), shadowOf(dialog()).getTitle());
        ((CheckBox) dialog().findViewById(R.id.check)).setChecked(true); // remember the answer for this TV
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = started(TranscodeService.class);
        // The transcoder is given the playlist address, not a segment.
        assertEquals(server.url("/live/index.m3u8"), intent.getStringExtra("MediaUrl"));
        ServiceController<TranscodeService> transcoder = Robolectric.buildService(TranscodeService.class, intent).create().startCommand(0, 1);
        try {
            playing(tv, "http://" + ip + ":3491/stream.mpeg");
            // A fetch of s0.ts shows the transcoder read the playlist and pulled its segment.
            assertTrue(server.requests.contains("GET /live/s0.ts"));
        } finally {
            transcoder.destroy();
        }
        ShadowDialog.reset();
        cast(server.url("/live/index.m3u8"), "m3u8", "", "", false);
        // With the answer remembered for this TV, the second cast asks nothing and starts the
        // transcoder straight away.
        assertNull(dialog());
        started(TranscodeService.class);
    }

    @Test
    public void localFileIsServedToTheTvByLocalMediaService() throws Exception {
        File file = tmp.newFile("home video.mp4");
        Files.write(file.toPath(), "local movie bytes".getBytes());
        ServiceController<LocalMediaService> local = Robolectric.buildService(LocalMediaService.class,
                new Intent(app, LocalMediaService.class)).create().startCommand(0, 1);
        try {
            // A local path goes to LocalMediaService even though the proxy flag is set.
            cast(file.getAbsolutePath(), null, "", "", true);
            // The file path is served as is on port 3489, with its space encoded as %20.
            playing(tv, "http://" + ip + ":3489" + file.getAbsolutePath().replace(" ", "%20"));
        } finally {
            local.destroy();
        }
    }

    @Test
    public void failedCastIsRetriedThroughTheProxyThenReportedAndNoTvGivesAToast() throws Exception {
        // The server has no route for gone.mp4, so the TV's direct fetch fails and the launcher
        // retries through ProxyService with the same address.
        cast(server.url("/media/gone.mp4"), null, "", "UA", false);
        assertEquals(server.url("/media/gone.mp4"), started(ProxyService.class).getStringExtra("MediaUrl"));
        // The proxy is not running here, so the TV fails again: the cast ends with a message.
        waitFor(() -> app.getString(R.string.stream_not_supported).equals(ShadowToast.getTextOfLatestToast()));

        // With no device connected, the cast ends at once with the not-connected toast; no waiting
        // is needed.
        CastCommunicationService.connectedDevice = null;
        cast(server.url(clip), null, "", "", false);
        assertEquals(app.getString(R.string.not_connected_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressThatAnswersAPageAsksWhetherToGoOn() throws Exception {
        // An HTML page served under an .mp4 name: the TV accepts the address, and only the later
        // check finds something wrong.
        server.text("/media/page.mp4", "text/html", "<html><body>Sign in to watch</body></html>");
        cast(server.url("/media/page.mp4"), null, "", "", false);
        playing(tv, server.url("/media/page.mp4"));
        waitFor(() -> dialog() != null); // the launcher looks again 5 s after the launch: the TV cannot tell a state
        assertEquals(app.getString(R.string.cast_failure_error), shadowOf(dialog()).getTitle());
        // Declining in the failure dialog sends the same address to ProxyService.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(server.url("/media/page.mp4"), started(ProxyService.class).getStringExtra("MediaUrl"));
    }

    @Test
    public void mediaThatHasEndedAtTheCheckIsCastAgainThroughTheProxy() throws Exception {
        // Served as generated mp4 bytes (mp4(2)). The media has already ended by the time of the
        // check, so the launcher recasts through the proxy without asking.
        server.route("/media/short.mp4", ex -> TestServer.reply(ex, 200, "video/mp4", mp4(2)));
        cast(server.url("/media/short.mp4"), null, "", "", false);
        playing(tv, server.url("/media/short.mp4"));
        assertEquals(server.url("/media/short.mp4"), started(ProxyService.class).getStringExtra("MediaUrl")); // at the check
        assertNull(dialog());
    }
}
