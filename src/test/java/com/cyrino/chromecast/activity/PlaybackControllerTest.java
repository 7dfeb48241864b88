/*
 * Robolectric tests for the PlaybackController remote screen. setUp serves a 60-second clip, a
 * two-segment HLS playlist and a cover image from a TestServer, and connects a CastService device.
 * Each test then casts a URL through CastLauncher.playMedia and opens the screen, and drives it by
 * clicks, seek-bar drags and menu items. Assertions check both the screen's views and what the
 * device reports: play state, position in milliseconds, and current media and subtitle info.
 * tearDown releases the activity, every service a test built, the static
 * CastCommunicationService.connectedDevice and the server, so each test starts without them.
 */
package com.cyrino.chromecast.activity;

import static com.cyrino.chromecast.StandInTv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;
import com.connectsdk.core.*;
import com.connectsdk.device.*;
import com.connectsdk.service.*;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.cyrino.chromecast.*;
import com.cyrino.chromecast.functions.*;
import com.cyrino.chromecast.playertype.*;
import com.cyrino.chromecast.service.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    /**
     * Address the app's own servers are reached on; the expected URLs on ports 3489, 3490 and 3491
     * are built from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String ip = NetworkUtils.getLocalIpAddress();
    /**
     * Services a test builds and starts by hand; tearDown destroys each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private TestServer server;
    private ConnectableDevice tv;
    /**
     * Stays null until castAndOpen runs, which is why tearDown checks it before closing the
     * activity.
     */
    private ActivityController<PlaybackController> controller;
    private PlaybackController screen;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The screen is expected to show this clip's length as "1:00", so mp4(60) gives a
        // 60-second file.
        server.route("/media/clip.mp4", ex -> TestServer.reply(ex, 200, "video/mp4", mp4(60)));
        // Two 10-second segments and an end tag make a finished stream of 10.0 + 10.0 = 20
        // seconds, which the tests expect to read as "0:20".
        server.text("/vod/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 image is encoded once, and the same bytes are returned for every cover request.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.route("/cover.png", ex -> TestServer.reply(ex, 200, "image/png", png.toByteArray()));
        // Every test starts connected to a CastService device; castWithSubtitle replaces it with
        // another service type.
        tv = connect(new CastService());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy in lifecycle order before the
            // services it may be bound to are destroyed.
            controller.pause().stop().destroy();
        }
        services.forEach(ServiceController::destroy);
        // The connected device is a static field, so it must be cleared here or the next test
        // would start with this one's device.
        CastCommunicationService.connectedDevice = null;
        server.close();
    }

    /** Casts as the app does (the TV learns the length from what it fetches), then opens the remote screen. */
    private void castAndOpen(String url) throws Exception {
        // A plain throwaway activity serves as the context that starts the cast, as the remote
        // screen is not open yet.
        Activity caster = Robolectric.buildActivity(Activity.class).setup().get();
        // Casts the media URL under the title "Clip" with the server's cover image.
        CastLauncher.playMedia(caster, "Clip", "", server.url("/cover.png"), url, null, null, "", "", false, 1);
        // The screen is built only once the device reports the cast URL, so it opens on a cast
        // that is already running.
        playing(tv, url);
        controller = Robolectric.buildActivity(PlaybackController.class, new Intent(app, PlaybackController.class));
        screen = controller.setup().get();
        // The title turning to "Clip" shows the screen has read the cast's media info.
        // String.valueOf turns a null title into "null", so the check fails instead of throwing.
        waitFor(() -> "Clip".equals(String.valueOf(screen.getTitle())));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs the work the click posted before the caller asserts.
        idle(0);
    }

    private void assertPlayIcon(int drawable) {
        // Each getDrawable call returns a new instance, so the icon is compared by constant state,
        // which is shared by drawables of the same resource.
        assertEquals(app.getDrawable(drawable).getConstantState(),
                ((ImageButton) screen.findViewById(R.id.mediaPlayer_playPauseImageButton)).getDrawable().getConstantState());
    }

    private void drag(int seconds) {
        SeekBar bar = screen.findViewById(R.id.mediaPlayer_seekBar);
        // Uses the listener the screen itself registered, so the drag goes through its own seek
        // handling.
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(bar);
        // The bar position is in seconds: drag(45) later reads back as "0:45" and a device
        // position of at least 45000 ms.
        bar.setProgress(seconds);
        user.onStopTrackingTouch(bar);
        idle(0);
    }

    @Test
    public void remoteScreenShowsTheCastDrivesTheTvAndStopEndsIt() throws Exception {
        castAndOpen(server.url("/media/clip.mp4"));
        waitFor(() -> text(R.id.mediaPlayer_durationTextView).equals("1:00"));
        waitFor(() -> ((ImageView) screen.findViewById(R.id.mediaPlayer_thumbnailImageView)).getDrawable() != null);
        assertTrue(server.requests.contains("GET /cover.png"));
        // Each tap on play/pause switches the button between two icons and the device between
        // Paused and Playing.
        assertPlayIcon(2131165549);
        click(R.id.mediaPlayer_playPauseImageButton);
        assertEquals(PlayStateStatus.Paused, state(tv));
        assertPlayIcon(2131165553);
        click(R.id.mediaPlayer_playPauseImageButton);
        assertEquals(PlayStateStatus.Playing, state(tv));

        // Fast forward jumps at least 30 s from near the start: the device position reaches 30000
        // ms or more and the position text reads "0:3x", that is 30 to 39 s.
        click(R.id.mediaPlayer_fastForwardImageButton);
        assertTrue(position(tv) >= 30000);
        waitFor(() -> text(R.id.mediaPlayer_currentPositionTextView).startsWith("0:3"));
        // Rewind takes it back under 5000 ms.
        click(R.id.mediaPlayer_rewindImageButton);
        assertTrue(position(tv) < 5000);
        drag(45);
        assertEquals("0:45", text(R.id.mediaPlayer_seekTimeTextView));
        assertTrue(position(tv) >= 45000);
        // Dragging to 59 on the 60-second clip is expected to let playback reach the end, shown as
        // "1:00".
        drag(59);
        waitFor(() -> text(R.id.mediaPlayer_currentPositionTextView).equals("1:00"));

        // Stop clears the device's media, finishes the screen and stops the four app services,
        // reported in this order.
        shadowOf(screen).clickMenuItem(R.id.playbackMenu_stop);
        idle(0);
        assertNull(media(tv));
        assertTrue(screen.isFinishing());
        assertEquals("[TranscodeService, ProxyService, LocalMediaService, FFmpegTranscodeService]", stopped());
    }

    @Test
    public void storedSubtitleIsServedThroughTheProxyAndCanBeDroppedAgain() throws Exception {
        // The subtitle server answers once the proxy is up, as the phone starts the service before the TV asks.
        CountDownLatch proxyUp = new CountDownLatch(1);
        // The handler blocks for up to 10 s until the test releases the latch; an interrupt is
        // rethrown as IOException so the request fails.
        server.route("/en.srt", ex -> {
            try {
                proxyUp.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            TestServer.reply(ex, 200, "text/plain", "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes());
        });
        // The device's user agent is stored under the key AppUtils.toKey derives, and the subtitle
        // entry carries its own user agent; the test checks that each request uses the right one.
        app.getSharedPreferences("DB", 0).edit().putString("CastUserAgent-" + AppUtils.toKey("Chromecast"), "TvAgent/1")
                .putString("SubtitleList", "[{\"SubtitleName\":\"English\",\"SubtitleUrl\":\"" + server.url("/en.srt")
                        + "\",\"Headers\":\"\",\"UserAgent\":\"SubAgent/1\"}]").commit();
        castAndOpen(server.url("/media/clip.mp4"));
        shadowOf(screen).clickMenuItem(R.id.playbackMenu_addSubtitle);
        // Item 0 is the single stored subtitle, "English".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Adding a subtitle starts ProxyService with the device's user agent; the test then runs
        // that service itself and releases the subtitle server.
        Intent proxy = started(ProxyService.class);
        assertEquals("TvAgent/1", proxy.getStringExtra("UserAgent"));
        services.add(Robolectric.buildService(ProxyService.class, proxy).create().startCommand(0, 1));
        proxyUp.countDown();
        // The clip is cast again through the proxy on port 3490.
        MediaInfo info = playing(tv, "http://" + ip + ":3490/media/clip.mp4");
        File vtt = new File(app.getFilesDir(), "subtitle.vtt");
        // The subtitle reaches the device as the converted local file, served through the proxy's
        // local-file path.
        assertEquals("http://" + ip + ":3490/app/file/proxy/local" + vtt.getAbsolutePath(), info.getSubtitleInfo().getUrl());
        // The SRT is turned into WebVTT: a "WEBVTT" header and blank line go in front, and the
        // comma in each timestamp becomes a period, 00:00:01,000 to 00:00:01.000.
        assertTrue(new String(Files.readAllBytes(vtt.toPath())).startsWith("WEBVTT\n\n1\n00:00:01.000 --> 00:00:02.000"));
        // requests and exchanges are indexed alike, so the index of the subtitle request finds its
        // headers; the subtitle is fetched with its own agent, not the device's.
        assertEquals("SubAgent/1", server.exchanges.get(server.requests.indexOf("GET /en.srt")).getRequestHeaders().getFirst("User-Agent"));

        shadowOf(screen).clickMenuItem(R.id.playbackMenu_addSubtitle);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // cast again without subtitle
        // Casting again without a subtitle leaves no subtitle info on the device and deletes the
        // converted file.
        assertNull(playing(tv, "http://" + ip + ":3490/media/clip.mp4").getSubtitleInfo());
        assertFalse(vtt.exists());
    }

    /** Offers one stored subtitle on that TV through the remote screen's menu, as LocalMediaService serves, and picks it. */
    private MediaInfo castWithSubtitle(DeviceService service, String subtitlePath) throws Exception {
        // Stores a single subtitle entry with its own user agent, so item 0 of the menu picks it.
        app.getSharedPreferences("DB", 0).edit().putString("SubtitleList", "[{\"SubtitleName\":\"Deutsch\",\"SubtitleUrl\":\""
                + server.url(subtitlePath) + "\",\"Headers\":\"\",\"UserAgent\":\"SubAgent/1\"}]").commit();
        // Replaces the device connected in setUp with the given service type before casting.
        tv = connect(service);
        running(LocalMediaService.class);
        castAndOpen(server.url("/media/clip.mp4"));
        // The add-subtitle item must be visible for this device type before it is clicked.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.playbackMenu_addSubtitle).isVisible());
        shadowOf(screen).clickMenuItem(R.id.playbackMenu_addSubtitle);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // One-element array so the lambda can keep the media it last read; the wait ends only once
        // that media carries subtitle info.
        MediaInfo[] info = new MediaInfo[1];
        waitFor(() -> (info[0] = media(tv)) != null && info[0].getSubtitleInfo() != null);
        return info[0];
    }

    @Test
    public void hlsSubtitleTrackReachesARokuAsTheJoinedCuesOfItsParts() throws Exception {
        // A subtitle playlist with two VTT parts, for 0-10 s and 10-20 s.
        server.text("/subs/de.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nde0.vtt\n#EXTINF:10.0,\nde1.vtt\n#EXT-X-ENDLIST\n");
        // The first part has an X-TIMESTAMP-MAP line; the joined file expected below has no such
        // line, while the cues keep their times of 1 s and 11 s.
        server.text("/subs/de0.vtt", "text/vtt", "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\n\n00:00:01.000 --> 00:00:02.000\nHallo\n");
        server.text("/subs/de1.vtt", "text/vtt", "WEBVTT\n\n00:00:11.000 --> 00:00:12.000\nWelt\n");
        MediaInfo info = castWithSubtitle(new RokuService(), "/subs/de.m3u8");
        File vtt = new File(app.getFilesDir(), "subtitle.vtt");
        // The joined file is served on port 3489 by its absolute path, without the proxy prefix
        // seen on port 3490.
        assertEquals("http://" + ip + ":3489" + vtt.getAbsolutePath(), info.getSubtitleInfo().getUrl());
        assertEquals("WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nHallo\n\n00:00:11.000 --> 00:00:12.000\nWelt\n",
                new String(Files.readAllBytes(vtt.toPath())));
        // The second part is fetched with the subtitle's own user agent too, not only the
        // playlist.
        assertEquals("SubAgent/1", server.exchanges.get(server.requests.indexOf("GET /subs/de1.vtt")).getRequestHeaders().getFirst("User-Agent"));
    }

    @Test
    public void subtitleOnADlnaTvIsOfferedAndSentAsSrt() throws Exception {
        // A WebVTT cue with short mm:ss.mmm timestamps.
        server.text("/de.vtt", "text/vtt", "WEBVTT\n\n00:01.000 --> 00:02.000\nHallo\n");
        MediaInfo info = castWithSubtitle(new DLNAService(), "/de.vtt");
        assertEquals("application/x-subrip", info.getSubtitleInfo().getMimeType());
        // For this device type the subtitle is rewritten as SRT: a numbered cue with full
        // hh:mm:ss,mmm times, 00:01.000 becoming 00:00:01,000, and a blank line after it.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHallo\n\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "subtitle.srt").toPath())));
    }

    @Test
    public void playInBackgroundHandsTheTvMediaToThePhoneAndASecondTapStopsIt() throws Exception {
        castAndOpen(server.url("/vod/index.m3u8"));
        waitFor(() -> text(R.id.mediaPlayer_durationTextView).equals("0:20"));
        shadowOf(screen).clickMenuItem(R.id.playbackMenu_playInBackground);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent player = started(BackgroundPlayer.class);
        assertEquals(server.url("/vod/index.m3u8"), player.getStringExtra("MediaUrl"));
        // AutoStart is passed as the string "true", not as a boolean extra.
        assertEquals("true", player.getStringExtra("AutoStart"));

        // With BackgroundPlayer running, a second tap on the same item stops it, and it is the
        // only service stopped.
        running(BackgroundPlayer.class);
        shadowOf(screen).clickMenuItem(R.id.playbackMenu_playInBackground);
        assertEquals("[BackgroundPlayer]", stopped());
    }

    @Test
    public void liveStreamOnAChromecastOffersSkipToEndButNoBackgroundPlay() throws Exception {
        // No end tag and no target duration, so the playlist is a live stream.
        server.text("/live/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:10.0,\ns0.ts\n");
        castAndOpen(server.url("/live/index.m3u8"));
        View skip = screen.findViewById(R.id.mediaPlayer_skipEndImageButton);
        // Skip-to-end appears only once the screen has found the stream to be live.
        waitFor(() -> skip.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.style.Base_Widget_AppCompat_Spinner),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A live stream has no fixed length, so the seek bar is disabled.
        assertFalse(((SeekBar) screen.findViewById(R.id.mediaPlayer_seekBar)).isEnabled());
        shadowOf(screen).clickMenuItem(R.id.playbackMenu_playInBackground);
        // Background play is refused with a toast instead of a confirmation dialog.
        assertEquals(app.getString(R.style.Base_Widget_AppCompat_SearchView), ShadowToast.getTextOfLatestToast());
        skip.performClick();
        idle(0);
        // Skipping to the end moves the device to a position of at least 604800000 ms.
        assertTrue(position(tv) >= 604800000L);
    }

    @Test
    public void seekOnTheStreamServerCastsTheStreamAgainFromThatPoint() throws Exception {
        // Segment data for the transcoder to fetch; the playlist from setUp names s0.ts and s1.ts.
        server.text("/vod/s", "video/mp2t", "segment");
        Intent transcode = new Intent(app, TranscodeService.class).putExtra("MediaName", "Clip")
                .putExtra("MediaUrl", server.url("/vod/index.m3u8")).putExtra("Headers", "").putExtra("UserAgent", "");
        // TranscodeService is started by hand on the playlist from setUp, and its stream on port
        // 3491 is what gets cast.
        services.add(Robolectric.buildService(TranscodeService.class, transcode).create().startCommand(0, 1));
        running(TranscodeService.class);
        castAndOpen("http://" + ip + ":3491/stream.mpeg");
        waitFor(() -> text(R.id.mediaPlayer_durationTextView).equals("0:20"));
        // Seeking to 10 s recasts the stream URL with startPosition=10 and sets
        // TranscodeService.position to 10, with a delta of 0.
        drag(10);
        playing(tv, "http://" + ip + ":3491/stream.mpeg?startPosition=10");
        assertEquals(10, TranscodeService.position, 0);
        // 10 s is the start of the second segment (segments cover 0-10 s and 10-20 s), so after
        // the seek s1.ts is fetched after the last s0.ts, and s0.ts is never fetched a second
        // time.
        waitFor(() -> server.requests.lastIndexOf("GET /vod/s0.ts") < server.requests.lastIndexOf("GET /vod/s1.ts")
                && server.requests.indexOf("GET /vod/s0.ts") == server.requests.lastIndexOf("GET /vod/s0.ts"));
    }
}
