/*
 * Robolectric tests of the Gallery activity, opened the way Main's "more" menu item opens it.
 * Before each test: create the files on external storage, register MediaStoreStandIn as the
 * "media" content provider and insert one video row and one audio row, turn off the intro and ad
 * flags, build Main, click "more", and build Gallery from the activity that click started. A test
 * picks a list row and then an option by index; for video, 0 is the main player, 1 another app, 2
 * cast, 3 popup and 4 background. It then checks the started activities and services, the
 * preferences and the file browser's listing. After each test, the static connected device is
 * cleared and Main is taken down.
 */
package com.cyrino.chromecast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.StandInTv;
import com.cyrino.chromecast.adapter.FileEntry;
import com.cyrino.chromecast.adapter.MediaEntry;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.MainPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;
import com.cyrino.chromecast.service.CastCommunicationService;
import com.cyrino.chromecast.service.LocalMediaService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The gallery as Main's menu opens it: videos and audio from the media store, and a file browser. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    /**
     * External storage as Robolectric provides it; clip, song and the other test files are created
     * under it.
     */
    private final File sd = Environment.getExternalStorageDirectory();
    private final String clip = new File(sd, "Movies/clip.mp4").getAbsolutePath();
    private final String song = new File(sd, "Music/song.mp3").getAbsolutePath();
    private ActivityController<Main> main;
    private Gallery act;

    /** The system's media store: rows inserted through the ContentResolver and queried back. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by content URI. Each insert appends the row's DATA value, and each query returns
         * only a DATA column with those paths in insertion order, ignoring projection, selection
         * and sort order. A URI with no inserts gives an empty cursor.
         */
        private final Map<Uri, List<String>> rows = new HashMap<>();

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            rows.computeIfAbsent(uri, u -> new ArrayList<>()).add(values.getAsString(MediaStore.MediaColumns.DATA));
            return uri;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            rows.getOrDefault(uri, new ArrayList<>()).forEach(path -> cursor.addRow(new Object[]{path}));
            return cursor;
        }

        public String getType(Uri uri) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void openFromMainsMenu() throws Exception {
        for (String f : new String[]{clip, song, sd + "/Movies/clip.srt", sd + "/b.txt"}) {
            // The non-short-circuit | runs both calls. mkdirs is false when the folder already
            // exists (Movies is used twice), so the assert holds as long as either the folder or
            // the file is newly made.
            assertTrue(new File(f).getParentFile().mkdirs() | new File(f).createNewFile());
        }
        // "media" is the authority of the MediaStore URIs, so the app's media queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, data(clip));
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, data(song));
        // The intro and both ad flags are off before Main is built.
        prefs.edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false)
                .putBoolean("AdMobInterstitialAds", false).commit();
        main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("WebUrl", "http://127.0.0.1:8090/")).setup();
        shadowOf(main.get()).clickMenuItem(R.id.more);
        // The Gallery is built from the intent Main actually started, so its extras are the ones
        // Main sends.
        act = Robolectric.buildActivity(Gallery.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle(100);
    }

    @After
    public void closeAll() {
        CastCommunicationService.connectedDevice = null;
        // Only Main is taken down here.
        main.pause().stop().destroy();
    }

    private static ContentValues data(String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, path);
        return v;
    }

    /** Taps row `row` of the list and then `option` in the dialog it opens. */
    private void pick(ListView list, int row, int option) {
        // A 10 ms idle lets the options dialog appear, and 600 ms after the pick lets delayed
        // work, such as the popup start, run.
        shadowOf(list).performItemClick(row);
        idle(10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle(600);
    }

    /** Makes the shown page's view again on the same fragment, as a return from the back stack does. */
    private void remakePageView() {
        // commitNow detaches and reattaches the same fragment synchronously, so its view is
        // rebuilt. The tests then expect the lists to be filled again.
        android.app.Fragment page = act.getFragmentManager().getFragments().get(0);
        act.getFragmentManager().beginTransaction().detach(page).commitNow();
        act.getFragmentManager().beginTransaction().attach(page).commitNow();
        idle(100);
    }

    private String files() {
        StringBuilder s = new StringBuilder();
        ListView list = act.findViewById(R.id.file_browser_list);
        for (int i = 0; i < list.getCount(); i++) {
            FileEntry e = (FileEntry) list.getAdapter().getItem(i);
            // Each entry is written as type:name, except "Up" entries, which show their path: for
            // example "Up:/parent/ Directory:Movies File:b.txt".
            s.append(e.getType()).append(':').append(e.getType().equals("Up") ? e.getPath() : e.getName()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void aVideoFromTheMediaStoreOpensInThePlayersOrAnotherApp() {
        remakePageView();
        ListView videos = act.findViewById(R.id.video_list);
        assertEquals(1, videos.getCount());
        assertEquals("clip.mp4", ((MediaEntry) videos.getAdapter().getItem(0)).getName());
        pick(videos, 0, 0);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(clip, player.getStringExtra("MediaUrl"));
        pick(videos, 0, 1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(clip, view.getData().toString());
        assertEquals("video/*", view.getType());
        // After this, startActivity fails when no activity resolves the intent, and "another app"
        // is expected to fall back to the main player.
        shadowOf(app).checkActivities(true);
        pick(videos, 0, 1);
        assertEquals("no app for it: the main player", MainPlayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        pick(videos, 0, 4);
        Intent background = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), background.getComponent().getClassName());
        assertEquals(clip, background.getStringExtra("MediaUrl"));
        ShadowSettings.setCanDrawOverlays(true);
        pick(videos, 0, 3);
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(clip, prefs.getString("PopupPlayer_MediaUrl", null));
    }

    @Test
    public void castSendsTheVideoWithTheSubtitlesBesideItAndItsCoverThroughTheLocalServer() throws Exception {
        ListView videos = act.findViewById(R.id.video_list);
        pick(videos, 0, 2);
        // With no connected device, cast shows a toast and starts no service.
        assertEquals("no TV yet", act.getString(R.style.ThemeOverlay_AppCompat_Dialog_Alert), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());

        ConnectableDevice tv = new ConnectableDevice(new CastService());
        tv.connect();
        idle(10);
        CastCommunicationService.connectedDevice = tv;
        // With a device connected, the same pick starts LocalMediaService, which is run here as in
        // the Downloads cast test.
        shadowOf(videos).performItemClick(0);
        idle(10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent local = shadowOf(app).getNextStartedService();
        assertEquals(LocalMediaService.class.getName(), local.getComponent().getClassName());
        Dialog progress = ShadowDialog.getLatestDialog();
        ServiceController<LocalMediaService> server = Robolectric.buildService(LocalMediaService.class, local).create().startCommand(0, 1);
        try {
            // The local server is reached on the device's IP at port 3489. The expected cover is
            // the app's files dir Cache/<AppUtils.toKey(clip)>.jpg, served through it.
            String base = "http://" + NetworkUtils.getLocalIpAddress() + ":3489";
            MediaInfo media = StandInTv.playing(tv, base + clip);
            assertEquals("clip.mp4", media.getTitle());
            assertEquals(base + app.getFilesDir() + "/Cache/" + AppUtils.toKey(clip) + ".jpg", media.getImages().get(0).getUrl());
        } finally {
            server.destroy();
        }
        assertFalse(progress.isShowing());
        // clip.srt shares the video's base name and sits in the same folder; it is expected in
        // both SubtitleList and CastPlayer_SubtitleFiles.
        assertEquals(sd + "/Movies/clip.srt", new JSONArray(prefs.getString("SubtitleList", "")).getJSONObject(0).getString("SubtitleUrl"));
        assertTrue(prefs.getString("CastPlayer_SubtitleFiles", "").contains("clip.srt"));
    }

    @Test
    public void audioPlaysInTheBackgroundAndTheFileBrowserListsUpThenFoldersThenFiles() {
        // Selecting the audio tab marks it selected; the page view is then rebuilt before the
        // audio list is read.
        act.findViewById(R.id.gallery_tab_audio).performClick();
        idle(100);
        assertTrue(act.findViewById(R.id.gallery_tab_audio).isSelected());
        remakePageView();
        ListView audio = act.findViewById(R.id.audio_list);
        assertEquals(1, audio.getCount());
        assertEquals("song.mp3", ((MediaEntry) audio.getAdapter().getItem(0)).getName());
        // For audio, option 1 starts the background player.
        pick(audio, 0, 1);
        Intent background = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), background.getComponent().getClassName());
        assertEquals(song, background.getStringExtra("MediaUrl"));

        act.findViewById(R.id.gallery_tab_files).performClick();
        idle(100);
        // At the storage root the list holds an Up entry for the parent path with a trailing
        // slash, then directories, then files.
        assertEquals("Up:" + sd.getParent() + "/ Directory:Movies Directory:Music File:b.txt", files());
        ListView list = act.findViewById(R.id.file_browser_list);
        // Row 1 is Movies, because the Up entry takes row 0. Inside it, Up points back to the
        // storage root.
        shadowOf(list).performItemClick(1);
        idle(100);
        assertEquals("Up:" + sd + "/ File:clip.mp4 File:clip.srt", files());
        pick(list, 1, 0);
        assertEquals(clip, shadowOf(app).getNextStartedActivity().getStringExtra("MediaUrl"));
        // Tapping Up, row 0, returns to the root listing.
        shadowOf(list).performItemClick(0);
        idle(100);
        assertEquals("Up:" + sd.getParent() + "/ Directory:Movies Directory:Music File:b.txt", files());
    }
}
