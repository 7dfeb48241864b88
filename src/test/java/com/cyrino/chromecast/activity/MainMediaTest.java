/*
 * Tests, under Robolectric, how Main spots media in the requests its WebView makes, builds the
 * stream list from them, and hands a picked entry to a player, a service, another app, the
 * clipboard or a connected TV. Each test serves a page and files from a local TestServer. It feeds
 * requests straight to the WebView client's shouldInterceptRequest through the small Request
 * class, then alternates real sleeps with main-looper runs until the work done off the main thread
 * shows up. Picking a row opens an options dialog, and the item index chosen there selects the
 * action. Results are read back from started activities and services, the "DB" preferences, the
 * clipboard and the server's request log.
 */
package com.cyrino.chromecast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.adapter.DetailEntry;
import com.cyrino.chromecast.adapter.DetailListAdapter;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.MainPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;
import com.cyrino.chromecast.service.CastCommunicationService;
import com.cyrino.chromecast.service.FileDownloadService;
import com.cyrino.chromecast.service.HLSRecordService;
import com.cyrino.chromecast.service.ProxyService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** Finding media on pages in Main and acting on it: detection, reading, the stream list and the options. */
@RunWith(RobolectricTestRunner.class)
public class MainMediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read UseProxy, SubtitleList, the media history and the player hand-off keys back
     * from this same file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);
    private TestServer server;
    private ActivityController<Main> controller;
    private Main main;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Most tests detect, pick and play this file, so it is registered before every test.
        server.text("/clip.mp4", "video/mp4", "0123456789");
        // This is set before the activity is built, because setup() runs onCreate, which reads it.
        prefs.edit().putBoolean("ShowIntro_Main", false).commit();
        Intent start = new Intent(app, Main.class).putExtra("WebUrl", server.url("/page.html"));
        // setup() runs create, start and resume, so the WebView and its client exist before any
        // request is sent.
        controller = Robolectric.buildActivity(Main.class, start).setup();
        main = controller.get();
        web = main.findViewById(R.id.wv);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // connectedDevice is static; castOptionPlaysTheEntryOnTheConnectedTvOrThroughTheProxy sets
        // it, and it would leak into the next test.
        CastCommunicationService.connectedDevice = null;
        server.close();
    }

    @Test
    public void mediaOnPageShowsInCastBarAndPlaysInMainPlayerWithItsHeaders() throws Exception {
        server.text("/subs.vtt", "text/vtt", "WEBVTT");
        // The cookie stored for the clip's address must come back as the Cookie header in the
        // player intent below.
        CookieManager.getInstance().setCookie(server.url("/clip.mp4"), "sid=42");
        // The Referer header sent with the request is expected to travel into the Headers JSON.
        request("/clip.mp4", Collections.singletonMap("Referer", server.url("/page.html")));
        request("/subs.vtt", null);
        View bar = main.findViewById(R.id.cast_bar);
        // Detection finishes off the main thread, so the loop sleeps 20 ms and drains the looper
        // until the bar shows or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; bar.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Two requests were made, but the count is 1: the subtitle file is attached to the stream
        // as a subtitle, not counted as a stream.
        assertEquals("1", ((TextView) main.findViewById(R.id.cast_count)).getText().toString());

        AlertDialog list = streamList(1);
        // R.id.parse is the proxy checkbox; ticking it before the pick is what stores UseProxy as
        // true.
        CheckBox proxy = list.findViewById(R.id.parse);
        assertFalse(proxy.isChecked());
        proxy.setChecked(true);
        pickRow(list, 0);
        assertTrue(prefs.getBoolean("UseProxy", false));
        // Picking the row stores the page's subtitles as a JSON array: the address, the file name
        // taken from its last path segment, and the WebView's user agent.
        JSONObject sub = new JSONArray(prefs.getString("SubtitleList", "")).getJSONObject(0);
        assertEquals(server.url("/subs.vtt"), sub.getString("SubtitleUrl"));
        assertEquals("subs.vtt", sub.getString("SubtitleName"));
        assertEquals(ua(), sub.getString("UserAgent"));

        // Option 0 opens the built-in MainPlayer.
        chooseOption(0);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(server.url("/clip.mp4"), player.getStringExtra("MediaUrl"));
        // No type is passed for a plain mp4; only playlists and manifests get m3u8 or mpd.
        assertNull(player.getStringExtra("MediaType"));
        // The entry is named after the page it was found on, not after the file.
        assertEquals(server.url("/page.html"), player.getStringExtra("MediaName"));
        assertEquals("true", player.getStringExtra("PlayerControl"));
        assertEquals(ua(), player.getStringExtra("UserAgent"));
        JSONObject headers = new JSONObject(player.getStringExtra("Headers"));
        assertEquals("sid=42", headers.getString("Cookie"));
        assertEquals(server.url("/page.html"), headers.getString("Referer"));
        // Playing an entry also records the page in the media history.
        JSONObject history = new JSONArray(prefs.getString("MediaHistoryListJsonData", "[]")).getJSONObject(0);
        assertEquals(server.url("/page.html"), history.getString("WebUrl"));
    }

    @Test
    public void aStreamRowWithoutUserAgentShowsNoneOfTheRowItReuses() {
        // The first entry has the user agent Agent/1 and the second has none.
        DetailListAdapter rows = new DetailListAdapter(main, Arrays.asList(
                new DetailEntry("a", server.url("/a.m3u8"), "", "Agent/1", "Auto", -1, null, ""),
                new DetailEntry("b", server.url("/b.m3u8"), "", null, "Auto", -1, null, "")));
        ListView parent = new ListView(main);
        // Row 1 is drawn into the view recycled from row 0, so a missing agent must clear the text
        // rather than leave Agent/1 showing.
        View row = rows.getView(1, rows.getView(0, null, parent), parent);
        assertEquals("", ((TextView) row.findViewById(R.id.detail_extra)).getText().toString());
    }

    @Test
    public void requestsAreSortedByExtensionContentTypeFirstBytesAndRedirects() throws Exception {
        // The next three are found by different signs: the mp3 extension, the audio content type,
        // and "#EXTM3U" after leading spaces in a text/plain body.
        server.text("/song.mp3", "audio/mpeg", "ID3");
        server.text("/radio", "audio/aac", "aac");
        server.text("/sniff", "text/plain", "  #EXTM3U\n#EXTINF:10,\nseg0.ts\n");
        // An HTML body is fetched and then rejected.
        server.text("/doc", "text/html", "<html></html>");
        server.text("/dest", "video/webm", "webm");
        // These are segments, parts, a bot check, a stylesheet, a script and a site playback
        // address; each must be ignored without being fetched.
        for (String skipped : new String[]{"/seg1.ts", "/part.m4s?n=1", "/areyouhuman", "/style.css", "/app.js",
                "/videoplayback?source=youtube"}) {
            // The route is registered without the query, since the server matches on the path.
            server.text(skipped.replaceAll("\\?.*", ""), "video/mp4", "0");
            assertNull(request(skipped, null));
        }
        // Two redirects, the second given relative: "dest" resolved against /hop2 gives /dest, and
        // the entry is listed under that final address.
        redirect("/hop1", "/hop2");
        redirect("/hop2", "dest");
        for (String path : new String[]{"/doc", "/song.mp3", "/radio", "/sniff", "/hop1"}) {
            request(path, null);
        }
        // Four entries are expected; settledList also waits a little longer so any wrong fifth
        // entry would have time to show.
        Map<String, DetailEntry> found = entries(settledList(4));
        assertEquals(new TreeSet<>(List.of(server.url("/song.mp3"), server.url("/radio"), server.url("/sniff"),
                server.url("/dest"))), found.keySet());
        // The playlist found only by its first bytes gets the m3u8 type, while the audio stream
        // stays untyped.
        assertEquals("m3u8", found.get(server.url("/sniff")).getType());
        assertNull(found.get(server.url("/radio")).getType());
        // The HTML page was requested and read, yet it does not appear in the list above.
        assertTrue(server.requests.contains("GET /doc"));
        for (String r : server.requests) {
            // The log must hold no request for any of the skipped addresses, proving they were
            // dropped before any fetch.
            assertFalse(r, r.matches(".*(seg1|part|areyouhuman|style|app\\.js|videoplayback).*"));
        }
    }

    @Test
    public void siteRulesRewriteAndRateTheirAddresses() throws Exception {
        // Paths that start with a host name stand for site-specific addresses; the rules are
        // expected to rewrite, drop or expand them.
        server.text("/dailymotion.com/", "video/mp4", "0");
        server.text("/vimeo.akamaized.net/", "application/x-mpegURL", "#EXTM3U\n#EXTINF:10,\ns.ts\n");
        server.text("/mycdn.me/", "video/mp4", "0");
        server.text("/x.bp.blogspot.com/", "video/mp4", "0");
        request("/dailymotion.com/cdn/a.mp4", null);
        request("/dailymotion.com/proxy/b.mp4", null);
        request("/vimeo.akamaized.net/v/sep/video/master.json?base64_init=1", null);
        request("/mycdn.me/?type=3&ct=5&id=1", null);
        request("/x.bp.blogspot.com/clip=m22", null);
        // Five requests are expected to yield six entries: the cdn address is dropped and the last
        // address is expanded into three.
        Map<String, DetailEntry> found = entries(streamList(6));
        Map<String, String> quality = new TreeMap<>();
        // The server's base address is cut off, so the map is keyed by path alone.
        found.forEach((url, e) -> quality.put(url.substring(server.url("").length()), e.getStatus()));
        // Expected rewrites: the proxy path is kept as is; master.json loses its query and the
        // "sep" segment and becomes master.m3u8; ct=5 becomes ct=0, rated 720p; clip=m22 gives
        // m37, m22 and m18, rated 1080p, 720p and 360p.
        assertEquals(Map.of("/dailymotion.com/proxy/b.mp4", "", "/vimeo.akamaized.net/v/video/master.m3u8", "",
                "/mycdn.me/?type=3&ct=0&id=1", "720p", "/x.bp.blogspot.com/clip=m37", "1080p",
                "/x.bp.blogspot.com/clip=m22", "720p", "/x.bp.blogspot.com/clip=m18", "360p"), quality);
        // The dropped cdn address is never requested at all.
        assertFalse(server.requests.toString().contains("/cdn/"));
    }

    @Test
    public void hlsAndDashAreReadIntoRatedEntriesWithoutDuplicates() throws Exception {
        String variant = "#EXTM3U\n#EXTINF:10,\nseg0.ts\n";
        // The master playlist declares an English subtitle and five variants. gone.m3u8 has no
        // route, so it is expected to be left out.
        String master = "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",URI=\"subs/en.vtt\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1400000,NAME=\"HD\"\nhd.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,QUALITY=high\nq.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000\nbw.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=320x180\ngone.m3u8\n";
        server.text("/master.m3u8", "application/vnd.apple.mpegurl", master);
        // A master with a single variant; only that variant, one.m3u8, is expected in the list,
        // not single.m3u8 itself.
        server.text("/single.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1920x1080\none.m3u8\n");
        for (String v : new String[]{"/low/index.m3u8", "/hd.m3u8", "/q.m3u8", "/bw.m3u8", "/one.m3u8"}) {
            server.text(v, "application/vnd.apple.mpegurl", variant);
        }
        // The manifest is recognised by its content type and named after the Content-Disposition
        // filename, not the path.
        server.route("/dash", exchange -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"movie.mpd\"");
            TestServer.reply(exchange, 200, "application/dash+xml", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"/>".getBytes());
        });
        // The master is requested twice to check that duplicates are dropped; /missing.mp4 has no
        // route on the server.
        for (String path : new String[]{"/master.m3u8", "/master.m3u8", "/single.m3u8", "/dash", "/missing.mp4"}) {
            request(path, null);
        }
        AlertDialog list = settledList(8);
        Map<String, DetailEntry> found = entries(list);
        Map<String, String> quality = new TreeMap<>();
        found.forEach((url, e) -> quality.put(url.substring(server.url("").length()), e.getStatus()));
        // Expected ratings: the master is "Auto"; a RESOLUTION gives its height, 640x360 becoming
        // "360p"; NAME and QUALITY are used as given; a variant with only a bandwidth shows the
        // raw figure "500000".
        assertEquals(Map.of("/master.m3u8", "Auto", "/low/index.m3u8", "360p", "/hd.m3u8", "HD", "/q.m3u8", "high",
                "/bw.m3u8", "500000", "/one.m3u8", "1080p", "/dash", "", "/missing.mp4", ""), quality);
        DetailEntry m = found.get(server.url("/master.m3u8"));
        assertEquals("m3u8", m.getType());
        // The size is the length of the master body that was read.
        assertEquals(master.length(), m.getSize());
        DetailEntry dash = found.get(server.url("/dash"));
        assertEquals("mpd", dash.getType());
        assertEquals("movie.mpd", dash.getName());
        DetailEntry missing = found.get(server.url("/missing.mp4"));
        // An address the server cannot serve still gets a row, with size -1 and no type.
        assertEquals(-1, missing.getSize());
        assertNull(missing.getType());
        // The duplicate master request was dropped before any fetch, so the server saw it only
        // once.
        assertEquals(1, Collections.frequency(server.requests, "GET /master.m3u8"));

        // Row 0 carries the master's subtitle, and its relative URI "subs/en.vtt" is resolved
        // against the master's address to /subs/en.vtt.
        pickRow(list, 0);
        JSONObject sub = new JSONArray(prefs.getString("SubtitleList", "")).getJSONObject(0);
        assertEquals("English", sub.getString("SubtitleName"));
        assertEquals(server.url("/subs/en.vtt"), sub.getString("SubtitleUrl"));
    }

    @Test
    public void mediaLinkTheUserFollowsIsListedOnce() throws Exception {
        String link = server.url("/clip.mp4");
        // Following the link returns false, so the WebView loads it itself; the request that
        // follows must not add a second row.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new Request(link, null)));
        request("/clip.mp4", null);
        assertEquals(1, settledList(1).<ListView>findViewById(R.id.stream_list).getAdapter().getCount());
    }

    @Test
    public void playerAndDownloadOptionsStartTheirServiceWithTheEntry() throws Exception {
        server.text("/live.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:10,\nseg0.ts\n");
        // Overlay permission is granted, so the popup option goes ahead instead of asking for it.
        ShadowSettings.setCanDrawOverlays(true);
        Map<String, String> ref = Collections.singletonMap("Referer", server.url("/page.html"));
        String headers = new JSONObject(ref).toString();

        // Option indices used below: 4 background player, 3 popup player, 6 record for m3u8 or
        // download for mp4, 1 another app, 5 copy, 2 cast, 0 MainPlayer.
        Intent bg = pickAndChoose("/clip.mp4", ref, 4);
        assertEquals(BackgroundPlayer.class.getName(), bg.getComponent().getClassName());
        assertEntry(bg, "/clip.mp4", headers);
        assertEquals("false", bg.getStringExtra("PlayerControl"));

        Intent popup = pickAndChoose("/live.m3u8", ref, 3);
        assertEquals(PopupPlayer.class.getName(), popup.getComponent().getClassName());
        // The popup player gets the entry through preferences rather than through intent extras.
        assertEquals(server.url("/live.m3u8"), prefs.getString("PopupPlayer_MediaUrl", null));
        assertEquals("m3u8", prefs.getString("PopupPlayer_MediaType", null));
        assertEquals(headers, prefs.getString("PopupPlayer_Headers", null));
        assertEquals(ua(), prefs.getString("PopupPlayer_UserAgent", null));

        Intent record = pickAndChoose("/live.m3u8", ref, 6);
        assertEquals(HLSRecordService.class.getName(), record.getComponent().getClassName());
        assertEquals(server.url("/live.m3u8"), record.getStringExtra("MediaUrl"));
        assertEquals(headers, record.getStringExtra("Headers"));
        assertEquals(ua(), record.getStringExtra("UserAgent"));

        // The same option 6 starts FileDownloadService for an mp4, where it started
        // HLSRecordService for a playlist.
        Intent download = pickAndChoose("/clip.mp4", ref, 6);
        assertEquals(FileDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(server.url("/clip.mp4"), download.getStringExtra("MediaUrl"));
        assertEquals(headers, download.getStringExtra("Headers"));
    }

    @Test
    public void otherAppAndCopyOptionsHandOnTheAddress() throws Exception {
        pickAndChoose("/clip.mp4", null, 1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(server.url("/clip.mp4")), view.getData());
        assertEquals("video/*", view.getType());

        // With activity checking on, Robolectric throws when no app handles the view intent, and
        // Main is expected to fall back to MainPlayer.
        shadowOf(app).checkActivities(true);
        pickAndChoose("/clip.mp4", null, 1);
        Intent fallback = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), fallback.getComponent().getClassName());
        assertEquals(server.url("/clip.mp4"), fallback.getStringExtra("MediaUrl"));

        pickAndChoose("/clip.mp4", null, 5);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.url("/clip.mp4"), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The clip's label is "WebUrl".
        assertEquals("WebUrl", clip.getPrimaryClip().getDescription().getLabel().toString());
    }

    @Test
    public void castOptionPlaysTheEntryOnTheConnectedTvOrThroughTheProxy() throws Exception {
        ConnectableDevice tv = new ConnectableDevice(new RokuService());
        CastCommunicationService.connectedDevice = tv;
        tv.connect();
        idle(0);
        assertTrue(tv.isConnected());
        Map<String, String> ref = Collections.singletonMap("Referer", server.url("/page.html"));
        pickAndChoose("/clip.mp4", ref, 2);
        AtomicReference<MediaInfo> playing = new AtomicReference<>();
        // Casting finishes asynchronously, so the TV's media info is polled every 20 ms for up to
        // 10 s.
        for (long end = System.currentTimeMillis() + 10000; playing.get() == null && System.currentTimeMillis() < end; ) {
            idle(20);
            tv.getCapability(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
                @Override
                public void onSuccess(MediaInfo info) { playing.set(info); }
                @Override
                public void onError(ServiceCommandError error) { }
            });
        }
        assertEquals(server.url("/clip.mp4"), playing.get().getUrl());
        assertEquals(server.url("/page.html"), playing.get().getTitle());
        // The cast player receives the headers and user agent through preferences.
        assertEquals(new JSONObject(ref).toString(), prefs.getString("CastPlayer_Headers", null));
        assertEquals(ua(), prefs.getString("CastPlayer_UserAgent", null));

        shadowOf(app).clearStartedServices();
        AlertDialog list = streamListFor("/clip.mp4", ref);
        // With the proxy box ticked, the same cast option starts ProxyService with the entry
        // instead of sending it to the TV.
        list.<CheckBox>findViewById(R.id.parse).setChecked(true);
        pickRow(list, 0);
        chooseOption(2);
        Intent proxy = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), proxy.getComponent().getClassName());
        assertEquals(server.url("/clip.mp4"), proxy.getStringExtra("MediaUrl"));
        assertEquals(new JSONObject(ref).toString(), proxy.getStringExtra("Headers"));
        assertEquals(ua(), proxy.getStringExtra("UserAgent"));
    }

    private void assertEntry(Intent intent, String path, String headers) {
        assertEquals(server.url(path), intent.getStringExtra("MediaUrl"));
        assertEquals(headers, intent.getStringExtra("Headers"));
        assertEquals(ua(), intent.getStringExtra("UserAgent"));
        assertEquals(server.url("/page.html"), intent.getStringExtra("MediaName"));
    }

    private String ua() {
        // Main passes the WebView's own user agent along with every entry, so the tests compare
        // against it.
        return web.getSettings().getUserAgentString();
    }

    private void redirect(String from, String to) {
        server.route(from, exchange -> {
            // A 302 with an empty body; the Location value is used exactly as given, relative or
            // absolute.
            exchange.getResponseHeaders().set("Location", to);
            TestServer.reply(exchange, 302, null, new byte[0]);
        });
    }

    /** The page asks for path (or a full address) as the WebView would. */
    private WebResourceResponse request(String path, Map<String, String> headers) {
        // A full address is used as it is; a bare path is resolved against the test server.
        String url = path.startsWith("http") ? path : server.url(path);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                new Request(url, headers != null ? headers : new HashMap<>()));
    }

    /** Finds path on the page, picks it from the stream list and chooses option; returns the service started. */
    private Intent pickAndChoose(String path, Map<String, String> headers, int option) throws Exception {
        // Clearing first makes getNextStartedService return the service this action started, not
        // one left over from an earlier action.
        shadowOf(app).clearStartedServices();
        pickRow(streamListFor(path, headers), 0);
        chooseOption(option);
        return shadowOf(app).getNextStartedService();
    }

    private AlertDialog streamListFor(String path, Map<String, String> headers) throws Exception {
        request(path, headers);
        return streamList(1);
    }

    /** Taps the cast bar's button until the stream list holds at least n entries. */
    private AlertDialog streamList(int n) throws Exception {
        // Each pass drains the looper and clicks cast_close to open the list, returning once it
        // holds n rows or 10 s have passed; otherwise it dismisses the dialog and tries again
        // after 20 ms. After a timeout it returns the short list, so the caller's assertion
        // reports the shortfall.
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            idle(0);
            main.findViewById(R.id.cast_close).performClick();
            AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView rows = list.findViewById(R.id.stream_list);
            if (rows.getAdapter().getCount() >= n || System.currentTimeMillis() > end) {
                return list;
            }
            list.dismiss();
            Thread.sleep(20);
        }
    }

    /** The stream list once it holds n entries and a little longer, for any late (wrong) entry to show. */
    private AlertDialog settledList(int n) throws Exception {
        streamList(n).dismiss();
        // The 300 ms pause and looper drain give any late, unexpected entry the chance to arrive
        // before the final list is read.
        idle(300);
        return streamList(n);
    }

    private static Map<String, DetailEntry> entries(AlertDialog list) {
        ListView rows = list.findViewById(R.id.stream_list);
        // A TreeMap keyed by address collapses duplicate addresses and sorts the keys, so tests
        // can compare key sets and printed maps stably.
        Map<String, DetailEntry> found = new TreeMap<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            DetailEntry e = (DetailEntry) rows.getAdapter().getItem(i);
            found.put(e.getUrl(), e);
        }
        return found;
    }

    private static void pickRow(AlertDialog list, int row) {
        ListView rows = list.findViewById(R.id.stream_list);
        // A real row view is built and passed, so click handlers that read the view get one.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
    }

    private void chooseOption(int option) {
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, option);
        // The looper clock is moved ahead 600 ms, so work the option posts with a short delay runs
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * The real sleep gives background threads time to work; the looper run then executes whatever
     * they posted to the main thread.
     */
    private static void idle(long ms) throws InterruptedException {
        if (ms > 0) {
            Thread.sleep(ms);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A minimal request: GET, with a user gesture, not for the main frame, not a redirect, and
     * carrying the given headers.
     */
    private static class Request implements WebResourceRequest {
        private final String url;
        private final Map<String, String> headers;

        Request(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        @Override
        public Uri getUrl() { return Uri.parse(url); }
        @Override
        public boolean isForMainFrame() { return false; }
        @Override
        public boolean isRedirect() { return false; }
        @Override
        public boolean hasGesture() { return true; }
        @Override
        public String getMethod() { return "GET"; }
        @Override
        public Map<String, String> getRequestHeaders() { return headers; }
    }
}
