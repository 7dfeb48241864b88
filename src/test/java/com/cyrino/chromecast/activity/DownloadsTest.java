/*
 * Robolectric tests of the Downloads activity, which lists record folders under the storage
 * directory's Records folder. record() writes each folder as the tests expect to find it: an
 * info.txt JSON, a media file holding a short HLS playlist, and a backdated folder time that sets
 * the order. Tests tap a row to open its options dialog and pick an item by index: 0 is the main
 * player, 1 another app, 2 cast, 3 popup, 5 rename, 6 delete. Results are read from started
 * activities and services, toasts, the "DB" preferences and the files. tearDown clears the static
 * connected device that the cast test sets, so it cannot leak into later tests.
 */
package com.cyrino.chromecast.activity;

import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.RecordItem;
import com.cyrino.chromecast.functions.StorageUtils;
import com.cyrino.chromecast.playertype.MainPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;
import com.cyrino.chromecast.service.CastCommunicationService;
import com.cyrino.chromecast.service.FileDownloadService;
import com.cyrino.chromecast.service.HLSRecordService;
import com.cyrino.chromecast.service.LocalMediaService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);

    @After
    public void tearDown() {
        // connectedDevice is static, so it is reset after each test.
        CastCommunicationService.connectedDevice = null;
    }

    /** A record folder as the recorders leave it: info.txt, the media file, the folder's time. */
    private File record(String no, String name, String file, long age) throws Exception {
        // The folder is the storage directory plus "Records/" plus the record number. PlaylistFile
        // is stored relative to the storage directory: number "100" and file "video.mp4" give
        // "/Records/100/video.mp4".
        File dir = new File(StorageUtils.getStorageDirectory(app), "Records/" + no);
        dir.mkdirs();
        JSONObject info = new JSONObject().put("RecordNo", no).put("RecordName", name).put("Description", "d")
                .put("RecordDate", "01 May 2024 10:00:00").put("PlaylistFile", "/Records/" + no + "/" + file);
        StorageUtils.writeToFile(dir + "/info.txt", info.toString());
        // The playlist has no end tag; the first test expects one to be added after listing.
        StorageUtils.writeToFile(dir + "/" + file, "#EXTM3U\n#EXTINF:2,\nmedia_10000.ts\n");
        // age is in milliseconds. 60000 makes the folder a minute older, so it sorts after a
        // folder with age 0.
        dir.setLastModified(System.currentTimeMillis() - age);
        return new File(dir, file);
    }

    private Downloads start() {
        return Robolectric.buildActivity(Downloads.class, new Intent(app, Downloads.class)).setup().get();
    }

    private static ListView list(Downloads downloads) {
        return downloads.findViewById(R.id.recordsListView);
    }

    /** Taps a row and returns the options dialog it opens. */
    private static AlertDialog tap(Downloads downloads, int row) {
        // Fires the list's item click at that adapter position.
        shadowOf(list(downloads)).performItemClick(row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listsRecordsNewestFirstAndOpensOneInTheMainPlayer() throws Exception {
        File old = record("100", "Old show", "playlist.m3u8", 60000);
        record("200", "New show", "playlist.m3u8", 0);
        // Folder 300 has no info.txt. The test expects it to be left out of the list, giving a
        // count of 2, and to be removed.
        File broken = new File(StorageUtils.getStorageDirectory(app), "Records/300");
        broken.mkdirs();
        Downloads downloads = start();
        ListView list = list(downloads);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New show", ((RecordItem) list.getAdapter().getItem(0)).getRecordName());
        assertFalse(broken.exists());

        // Row 1 is the older record, because the list puts the newest first.
        AlertDialog options = tap(downloads, 1);
        assertEquals("Old show", shadowOf(options).getTitle().toString());
        // Listing appended "#EXT-X-ENDLIST" to the unfinished playlist.
        assertTrue(StorageUtils.readFile(old.getPath()).endsWith("#EXT-X-ENDLIST\n"));
        shadowOf(options).clickOnItem(0);
        Intent player = nextActivity();
        assertEquals(MainPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(old.getAbsolutePath(), player.getStringExtra("MediaUrl"));
        assertEquals("Old show", player.getStringExtra("MediaName"));
    }

    @Test
    public void afterASearchTheShownRecordIsOpenedAndDeletedWithItsRecording() throws Exception {
        File cooking = record("100", "Cooking", "video.mp4", 60000);
        File travel = record("200", "Travel", "video.mp4", 0);
        // These preferences mark record 100 as the current recording. Deleting it is then expected
        // to clear RecordMediaNo and to stop the file download and HLS record services.
        prefs.edit().putString("RecordMediaPath", "/Records/100").putString("RecordMediaNo", "100")
                .putString("RecordMediaUrl", cooking.getAbsolutePath()).commit();
        Downloads downloads = start();
        SearchView search = (SearchView) shadowOf(downloads).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // "COOK" matches "Cooking", so the search ignores case. waitFor polls because the list
        // filters asynchronously.
        search.setQuery("COOK", false);
        waitFor(() -> list(downloads).getAdapter().getCount() == 1);

        // Row 0 now maps to the filtered record, not to the first row of the full list.
        AlertDialog options = tap(downloads, 0);
        assertEquals("Cooking", shadowOf(options).getTitle().toString());
        shadowOf(options).clickOnItem(0);
        assertEquals(cooking.getAbsolutePath(), nextActivity().getStringExtra("MediaUrl"));

        // Option 6 asks for confirmation, and the positive button deletes.
        shadowOf(tap(downloads, 0)).clickOnItem(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("RecordMediaNo", null));
        List<String> stopped = new ArrayList<>();
        // Drains Robolectric's queue of stopped services into a list of class names.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; stopped.add(i.getComponent().getClassName()));
        assertTrue(stopped.contains(FileDownloadService.class.getName()));
        assertTrue(stopped.contains(HLSRecordService.class.getName()));
        // Only the searched record's folder goes, and Downloads is started again afterwards.
        waitFor(() -> !cooking.getParentFile().exists());
        assertTrue(travel.exists());
        assertEquals(Downloads.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void renameRewritesInfoTxt() throws Exception {
        File media = record("100", "Old name", "video.mp4", 0);
        Downloads downloads = start();
        shadowOf(tap(downloads, 0)).clickOnItem(5);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's field starts with the current name, and the saved name is trimmed: "
        // New name " becomes "New name".
        EditText field = rename.findViewById(R.id.message);
        assertEquals("Old name", field.getText().toString());
        field.setText("  New name ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("New name", ((RecordItem) list(downloads).getAdapter().getItem(0)).getRecordName());
        JSONObject info = new JSONObject(StorageUtils.readFile(media.getParent() + "/info.txt"));
        assertEquals("New name", info.getString("RecordName"));
        // The rewrite keeps the other info.txt fields, such as PlaylistFile.
        assertEquals("/Records/100/video.mp4", info.getString("PlaylistFile"));
    }

    @Test
    public void optionsHandTheRecordToAnotherAppAndThePopup() throws Exception {
        File media = record("100", "Show", "video.mp4", 0);
        // With overlay permission granted, option 3 stores PopupPlayer_MediaUrl and starts
        // PopupPlayer; that happens after a delay, hence the 500 ms idle.
        ShadowSettings.setCanDrawOverlays(true);
        Downloads downloads = start();

        shadowOf(tap(downloads, 0)).clickOnItem(1);
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(media.getAbsolutePath(), view.getData().toString());
        assertEquals("video/*", view.getType());

        shadowOf(tap(downloads, 0)).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(media.getAbsolutePath(), prefs.getString("PopupPlayer_MediaUrl", null));
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void castsTheRecordWithItsSubtitlesThroughTheLocalMediaServer() throws Exception {
        File media = record("100", "Show", "video.mp4", 0);
        // A subtitle file written beside the media, which the cast is expected to pick up.
        StorageUtils.writeToFile(media.getParent() + "/show.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
        Downloads downloads = start();
        // With no connected device, cast shows a toast and starts no service.
        shadowOf(tap(downloads, 0)).clickOnItem(2);
        assertEquals(app.getString(R.style.ThemeOverlay_AppCompat_Dialog_Alert), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // The subscription captures whatever media the connected device is told to play.
        CastService service = new CastService();
        AtomicReference<MediaInfo> playing = new AtomicReference<>();
        service.subscribeMediaInfo(new MediaPlayer.MediaInfoListener() {
            public void onSuccess(MediaInfo info) { playing.set(info); }
            public void onError(ServiceCommandError error) { }
        });
        ConnectableDevice tv = new ConnectableDevice(service);
        tv.connect();
        shadowOf(Looper.getMainLooper()).idle();
        CastCommunicationService.connectedDevice = tv;
        shadowOf(tap(downloads, 0)).clickOnItem(2);
        Intent local = shadowOf(app).getNextStartedService();
        assertEquals(LocalMediaService.class.getName(), local.getComponent().getClassName());
        Dialog progress = ShadowDialog.getLatestDialog();
        // Robolectric only records started services, so the LocalMediaService intent is built and
        // run here. The progress dialog closes once it is up, and only then is the cast sent.
        ServiceController<LocalMediaService> server = Robolectric.buildService(LocalMediaService.class, local).create().startCommand(0, 1);
        try {
            waitFor(() -> !progress.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            waitFor(() -> playing.get() != null);
        } finally {
            server.destroy();
        }
        String url = playing.get().getUrl();
        assertTrue(url, url.matches("http://[0-9.]+:3489" + media.getAbsolutePath()));
        assertEquals("Show", playing.get().getTitle());
        assertEquals(url.replace("video.mp4", "thumb.jpg"), prefs.getString("CastPlayer_ThumbUrl", null));
        JSONObject subtitle = new JSONArray(prefs.getString("CastPlayer_SubtitleFiles", "")).getJSONObject(0);
        assertEquals(media.getParent() + "/show.srt", subtitle.getString("SubtitleUrl"));
    }
}
