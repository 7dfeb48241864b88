/*
 * Tests the MainPlayer activity, opened as the options dialogs open it, through PlaybackActions,
 * and playing from a local TestServer. The playlist is two 50 s segments, 1:40 in all. A waitFor
 * on the pause icon marks playback as started, and idleFor advances looper time so the shown times
 * move. The tests cover playback errors, seeking, touch gestures, the five top-bar buttons,
 * recording and a ringing call. idleFor and next are also used by BackgroundPlayerTest. Every
 * opened player is kept, then paused, stopped and destroyed in tearDown.
 */
package com.cyrino.chromecast.playertype;

import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.cyrino.chromecast.functions.StorageUtils;
import com.cyrino.chromecast.service.FileDownloadService;
import com.cyrino.chromecast.service.HLSRecordService;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {
    /**
     * Two 50 s segments give the 1:40 duration the tests wait for.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:50.0,\na.ts\n#EXTINF:50.0,\nb.ts\n#EXT-X-ENDLIST\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each opened controller is kept so tearDown can end its lifecycle.
     */
    private final List<ActivityController<?>> players = new ArrayList<>();
    private final TestServer server;

    public MainPlayerTest() throws Exception {
        // /v.mp4 is ten text bytes, and /gone answers 404 to every request.
        server = new TestServer().text("/v.m3u8", "application/x-mpegURL", PLAYLIST).text("/v.mp4", "video/mp4", "0123456789")
                .route("/gone", e -> TestServer.reply(e, 404, null, new byte[0]));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : players) {
            c.pause().stop().destroy();
        }
        server.close();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int icon(View v) {
        // Identifies a button's current icon by the drawable resource it was created from.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the player the way the options dialogs do, through PlaybackActions. */
    private MainPlayer open(String url, String type) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackActions.dispatchAction(from, "mainplayer", "true", "7", "Film", url, type, "{\"Cookie\":\"a=1\"}", "TestAgent");
        // The activity dispatchAction started becomes MainPlayer's launch intent.
        ActivityController<MainPlayer> c = Robolectric.buildActivity(MainPlayer.class, shadowOf(from).getNextStartedActivity()).setup();
        players.add(c);
        return c.get();
    }

    private MainPlayer playing(String url, String type) throws InterruptedException {
        MainPlayer p = open(url, type);
        // The pause icon appears once playback is running.
        waitFor(() -> icon(p.findViewById(R.id.play_pause_button)) == R.drawable.ic_pause);
        return p;
    }

    private static View topButton(Activity p, int i) {
        // The topbar's first child holds the buttons: 0 record, 1 popup, 2 screen mode, 3 sleep
        // timer and 4 mute, as the tests use them.
        return ((ViewGroup) ((ViewGroup) p.findViewById(R.id.topbar)).getChildAt(0)).getChildAt(i);
    }

    private static void touch(Activity p, int action, float x, float y, long time) {
        // downTime 0 and no modifier keys; only the action, position and event time matter.
        p.onTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** The next recorded start (or stop) of a service of that type. */
    static Intent next(boolean started, Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Searching consumes records of other services too; the result is null when none of the
        // wanted type remains.
        for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    @Test
    public void playsMediaWithItsHeadersAndUserAgentWithTimesAndPlayPause() throws Exception {
        MainPlayer p = playing(server.url("/v.m3u8"), "m3u8");
        // The first request to the server carries the page cookie and user agent.
        Headers sent = server.exchanges.get(0).getRequestHeaders();
        assertEquals("TestAgent", sent.getFirst("User-Agent"));
        assertEquals("a=1", sent.getFirst("Cookie"));
        assertEquals(View.GONE, p.findViewById(R.id.player_loading).getVisibility());
        waitFor(() -> text(p, R.id.duration).equals("1:40"));
        idleFor(10000);
        // 10 s of looper time moves the shown position from 0:00 to 0:10.
        waitFor(() -> text(p, R.id.seek_time).equals("0:10"));
        View button = p.findViewById(R.id.play_pause_button);
        button.performClick();
        assertEquals(R.drawable.ic_play, icon(button));
        button.performClick();
        assertEquals(R.drawable.ic_pause, icon(button));
    }

    @Test
    public void playbackErrorsRetryTwiceThenShowAMessage() throws Exception {
        MainPlayer p = open(server.url("/gone"), null);
        waitFor(() -> p.getString(R.style.Widget_AppCompat_RatingBar_Small).equals(ShadowToast.getTextOfLatestToast()));
        // Three requests to /gone: the first try and two retries, then the error toast and the
        // play icon.
        assertEquals(3, server.requests.size());
        assertEquals(R.drawable.ic_play, icon(p.findViewById(R.id.play_pause_button)));
    }

    @Test
    public void seekButtonsAndSeekBarMoveWithinTheMedia() throws Exception {
        MainPlayer p = playing(server.url("/v.m3u8"), "m3u8");
        waitFor(() -> text(p, R.id.duration).equals("1:40"));
        // The forward button moves from 0:00 to 0:30, and 50 s more of play gives 1:20.
        p.findViewById(R.id.mediaforward).performClick();
        waitFor(() -> text(p, R.id.seek_time).equals("0:30"));
        idleFor(50000);
        waitFor(() -> text(p, R.id.seek_time).equals("1:20"));
        p.findViewById(R.id.mediaforward).performClick();
        p.findViewById(R.id.mediabackward).performClick();
        waitFor(() -> text(p, R.id.seek_time).equals("0:50"));

        SeekBar bar = p.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // The current time shows only while the thumb is held.
        assertEquals(View.VISIBLE, p.findViewById(R.id.current_time).getVisibility());
        bar.setProgress(10);
        // Progress 10 is shown as 0:10.
        assertEquals("0:10", text(p, R.id.current_time));
        Thread.sleep(1200); // the thumb is held while the progress timer ticks
        shadowOf(Looper.getMainLooper()).idle();
        drag.onStopTrackingTouch(bar);
        assertEquals(View.GONE, p.findViewById(R.id.current_time).getVisibility());
        idleFor(5000);
        // Released at 0:10, then 5 s of play gives 0:15.
        waitFor(() -> text(p, R.id.seek_time).equals("0:15"));
        p.findViewById(R.id.mediabackward).performClick();
        // Going back from 0:15 stops at 0:00 instead of a negative time.
        waitFor(() -> text(p, R.id.seek_time).equals("0:00"));
    }

    @Test
    public void dragsSetBrightnessAndVolumeWithHintsOnceTheBarsAreHidden() throws Exception {
        MainPlayer p = open(server.url("/v.mp4"), null);
        DisplayMetrics dm = p.getResources().getDisplayMetrics();
        // Brightness drags are made at one sixth of the width and volume drags at five sixths.
        // Each drag moves one eighth of the screen height.
        float left = dm.widthPixels / 6f, right = dm.widthPixels * 5 / 6f, y = dm.heightPixels / 2f, step = dm.heightPixels / 8f;
        AudioManager audio = (AudioManager) p.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        long t = SystemClock.uptimeMillis();
        touch(p, MotionEvent.ACTION_DOWN, left, y, t);
        touch(p, MotionEvent.ACTION_MOVE, left, y + step, t + 50);
        // While the bars are shown, the drag leaves brightness at -1, the window's default.
        assertEquals(-1f, p.getWindow().getAttributes().screenBrightness, 0f);
        for (int i = 0; i < 4; i++) {
            // Alternating down and up taps that leave the bars hidden.
            touch(p, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, left, y, t + 200 + i * 50);
        }
        assertEquals(View.INVISIBLE, p.findViewById(R.id.topbar).getVisibility());
        touch(p, MotionEvent.ACTION_DOWN, left, y, t + 1000);
        touch(p, MotionEvent.ACTION_MOVE, left, y + step, t + 1050);
        // With the bars hidden, a drag down by one step sets brightness 0.9, shown in the hint as
        // "90.0".
        assertEquals(0.9f, p.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(p.getString(R.style.Widget_AppCompat_RatingBar_Indicator, "90.0"), text(p, R.id.gesture_hint));
        touch(p, MotionEvent.ACTION_UP, left, y + step, t + 1060);
        // Lifting the finger clears the hint.
        assertEquals("", text(p, R.id.gesture_hint));
        touch(p, MotionEvent.ACTION_DOWN, right, y, t + 2000);
        touch(p, MotionEvent.ACTION_MOVE, right, y - step, t + 2050);
        // A drag up by one step on the right raises the music volume from 5 to 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(p.getString(R.style.Widget_AppCompat_SearchView_ActionBar, "6"), text(p, R.id.gesture_hint));

        topButton(p, 4).performClick();
        // The mute button sets volume 0; a second press restores the 6 from before.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        topButton(p, 4).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        p.toggleControls();
        // Back while the controls show is consumed and only hides them.
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.topbar).getVisibility());
    }

    @Test
    public void screenModesCycleAndSleepButtonOpensTheTimer() throws Exception {
        MainPlayer p = playing(server.url("/v.mp4"), null);
        topButton(p, 2).performClick();
        assertEquals(p.getString(2131558777), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) {
            topButton(p, 2).performClick();
        }
        assertEquals(p.getString(2131558776), ShadowToast.getTextOfLatestToast());

        // The sleep button opens the sleep timer dialog with its minutes field.
        topButton(p, 3).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.etxMinutes));
    }

    @Test
    public void popupButtonHandsTheMediaToThePopupPlayer() throws Exception {
        // Overlay permission granted, so the popup button can hand off at once.
        ShadowSettings.setCanDrawOverlays(true);
        String url = server.url("/v.m3u8");
        MainPlayer p = playing(url, "m3u8");
        topButton(p, 1).performClick();
        // PopupPlayer is first stopped, then started 500 ms later, after the address and user
        // agent are stored in the "DB" preferences. MainPlayer then finishes.
        assertNotNull(next(false, PopupPlayer.class));
        idleFor(500);
        SharedPreferences db = app.getSharedPreferences("DB", 0);
        assertEquals(url, db.getString("PopupPlayer_MediaUrl", null));
        assertEquals("TestAgent", db.getString("PopupPlayer_UserAgent", null));
        assertNotNull(next(true, PopupPlayer.class));
        assertTrue(p.isFinishing());
    }

    @Test
    public void popupWithoutOverlayPermissionAsksForItAndLeavesThePlayerPlayable() throws Exception {
        // Without overlay permission, the popup button asks first.
        ShadowSettings.setCanDrawOverlays(false);
        MainPlayer p = playing(server.url("/v.m3u8"), "m3u8");
        topButton(p, 1).performClick();
        idleFor(500);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.draw_overlay_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for this package through a "package:" address.
        assertEquals("package:" + p.getPackageName(), settings.getDataString());
        assertFalse(p.isFinishing());
        assertNull(next(true, PopupPlayer.class));
        // Nothing was handed off, and play still works in MainPlayer.
        p.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> icon(p.findViewById(R.id.play_pause_button)) == R.drawable.ic_pause);
    }

    @Test
    public void recordSendsHlsToTheRecorderAndPlaysTheRecordingOnProgress() throws Exception {
        String url = server.url("/v.m3u8");
        MainPlayer p = playing(url, null);
        View record = topButton(p, 0);
        record.performClick();
        // Recording shows the record-on icon and the loading view while HLSRecordService is first
        // stopped, then started 500 ms later.
        assertEquals(R.drawable.ic_action_record_on, icon(record));
        assertEquals(View.VISIBLE, p.findViewById(R.id.player_loading).getVisibility());
        assertNotNull(next(false, HLSRecordService.class));
        idleFor(500);
        Intent start = next(true, HLSRecordService.class);
        assertEquals(url, start.getStringExtra("MediaUrl"));
        assertEquals("TestAgent", start.getStringExtra("UserAgent"));
        ResultReceiver receiver = start.getParcelableExtra("RecordReceiver");
        File recorded = new File(p.getFilesDir(), "playlist.m3u8");
        StorageUtils.writeToFile(recorded.getPath(), "#EXTM3U\n#EXTINF:4.0,\ns1.ts\n");
        Bundle progress = new Bundle();
        progress.putString("PlaylistFile", recorded.getPath());
        // Result code 100 with a PlaylistFile makes the player play the recorded playlist. Only
        // one server request is recorded, so the recording is not fetched from the server.
        receiver.send(100, progress);
        waitFor(() -> icon(p.findViewById(R.id.play_pause_button)) == R.drawable.ic_pause);
        assertEquals(1, server.requests.size());
        // Result code 0 turns the record icon off.
        receiver.send(0, null);
        waitFor(() -> icon(record) == R.drawable.ic_action_record_off);
    }

    @Test
    public void recordingStoppedBeforeAnyProgressResumesPlayback() throws Exception {
        MainPlayer p = playing(server.url("/v.m3u8"), null);
        View record = topButton(p, 0);
        View play = p.findViewById(R.id.play_pause_button);
        record.performClick();
        assertNotNull(next(false, HLSRecordService.class));
        idleFor(500);
        ResultReceiver receiver = next(true, HLSRecordService.class).getParcelableExtra("RecordReceiver");
        // Stopping the recording before any progress turns the icon off and stops the recorder.
        record.performClick();
        assertEquals(R.drawable.ic_action_record_off, icon(record));
        assertNotNull(next(false, HLSRecordService.class));
        receiver.send(0, null);
        waitFor(() -> icon(play) == R.drawable.ic_pause);
        // Code 0 with no progress resumes the stream from the server, which makes the second
        // request.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void recordRefusesWhenPausedOrLocalAndSendsOtherFilesToTheDownloader() throws Exception {
        MainPlayer p = playing(server.url("/v.mp4"), null);
        View record = topButton(p, 0);
        p.findViewById(R.id.play_pause_button).performClick();
        // Recording while paused is refused with a toast.
        record.performClick();
        assertEquals(p.getString(2131558761), ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.play_pause_button).performClick();
        // A non-HLS address opens a dialog and sends the address to FileDownloadService 500 ms
        // later.
        record.performClick();
        assertEquals(p.getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(R.drawable.ic_action_record_on, icon(record));
        idleFor(500);
        assertEquals(server.url("/v.mp4"), next(true, FileDownloadService.class).getStringExtra("MediaUrl"));

        File local = new File(p.getFilesDir(), "clip.mp4");
        StorageUtils.writeToFile(local.getPath(), "0123456789");
        MainPlayer q = playing(local.getPath(), null);
        // Recording a local file is refused with a toast.
        topButton(q, 0).performClick();
        assertEquals(q.getString(2131558762), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringingCallPausesPlayback() throws Exception {
        MainPlayer p = playing(server.url("/v.m3u8"), "m3u8");
        // A PHONE_STATE broadcast with the ringing state pauses playback and shows a toast.
        p.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        waitFor(() -> icon(p.findViewById(R.id.play_pause_button)) == R.drawable.ic_play);
        assertEquals(p.getString(R.style.Widget_AppCompat_SearchView), ShadowToast.getTextOfLatestToast());
    }
}
