/*
 * Exercises the cast session service against a connected DLNA device from the StandInTv helpers,
 * which setUp leaves playing a clip served by the test server. Tests start the service the way
 * Main does, then read its foreground notification, its media session's volume provider and
 * private fields to check control, cleanup and shutdown. tearDown clears the static
 * connectedDevice so one test's device never reaches the next.
 */
package com.cyrino.chromecast.service;

import static com.cyrino.chromecast.StandInTv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.PowerManager;
import android.view.*;
import android.widget.*;
import com.connectsdk.core.*;
import com.connectsdk.device.*;
import com.connectsdk.service.*;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.MediaPlayer;
import com.cyrino.chromecast.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.util.ReflectionHelpers;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class CastCommunicationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ConnectableDevice tv;
    private ServiceController<CastCommunicationService> session;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.text("/clip.mp4", "video/mp4", "movie bytes");
        tv = connect(new DLNAService());
        // The device already plays the clip before the service starts, so the notification should
        // open in the playing state.
        tv.getCapability(MediaPlayer.class).playMedia(new MediaInfo.Builder(server.url("/clip.mp4"), "video/mp4").build(), false, null);
        playing(tv, server.url("/clip.mp4"));
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.destroy();
        }
        // connectedDevice is static and would otherwise survive into the next test.
        CastCommunicationService.connectedDevice = null;
        server.close();
    }

    /** Started as Main.initCastSession starts it. */
    private void startSession() {
        session = Robolectric.buildService(CastCommunicationService.class, new Intent(app, CastCommunicationService.class))
                .create().startCommand(0, 1);
        idle(0);
    }

    private View notification() {
        // The notification's RemoteViews are inflated into a real view tree so buttons can be read
        // and clicked.
        return shadowOf(session.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void assertButton(int drawable, View notification) {
        // Two loads of one drawable are separate objects, so their constant states are compared
        // instead.
        assertEquals(app.getDrawable(drawable).getConstantState(),
                ((ImageButton) notification.findViewById(R.id.play_pause)).getDrawable().getConstantState());
    }

    @Test
    public void notificationNamesTheTvAndItsButtonsPauseAndStop() throws Exception {
        startSession();
        View view = notification();
        assertEquals(app.getString(R.style.Base_Widget_AppCompat_RatingBar, "DLNA"),
                ((TextView) view.findViewById(R.id.device_name)).getText().toString());
        assertButton(R.drawable.ic_notification_pause, view);
        // Each click goes to the TV; after idling, both the device state and the rebuilt
        // notification's icon must have flipped.
        view.findViewById(R.id.play_pause).performClick();
        idle(0);
        assertEquals(PlayStateStatus.Paused, state(tv));
        view = notification();
        assertButton(R.drawable.ic_notification_play, view);
        view.findViewById(R.id.play_pause).performClick();
        idle(0);
        assertEquals(PlayStateStatus.Playing, state(tv));

        view.findViewById(R.id.stop).performClick();
        idle(0);
        // Stop clears the media, disconnects the device and stops the service itself.
        assertNull(media(tv));
        assertFalse(tv.isConnected());
        assertEquals("[CastCommunicationService]", stopped());
    }

    @Test
    public void aSecondStartLetsGoOfWhatTheFirstHeld() {
        startSession();
        // The first start's timer and wake lock are read by reflection before the second start
        // replaces them.
        Timer poll = ReflectionHelpers.getField(session.get(), "pollTimer");
        PowerManager.WakeLock lock = ReflectionHelpers.getField(session.get(), "wakeLock");
        session.startCommand(0, 2);
        assertFalse(lock.isHeld());
        // Timer.schedule throws IllegalStateException once a timer is cancelled, which proves the
        // old poll timer was cancelled.
        assertThrows(IllegalStateException.class, () -> poll.schedule(new TimerTask() {
            public void run() { }
        }, 0));
    }

    @Test
    public void volumeKeysMoveTheTvVolumeInTwentyFifthSteps() {
        startSession();
        Object compat = ReflectionHelpers.getField(session.get(), "mediaSession");
        // What the system calls on a hardware volume key while the media session plays to the remote TV.
        VolumeProvider keys = ReflectionHelpers.getField(ReflectionHelpers.getField(compat, "session"), "mVolumeProvider");
        keys.onAdjustVolume(1);
        idle(0);
        // One step up gives 13/25 and one step down 12/25, so each key press moves the volume by
        // 1/25; setting 25 maps to full volume 1.0.
        assertEquals(13 / 25f, volume(tv), 1e-6);
        keys.onAdjustVolume(-1);
        idle(0);
        assertEquals(12 / 25f, volume(tv), 1e-6);
        keys.onSetVolumeTo(25);
        idle(0);
        assertEquals(1f, volume(tv), 1e-6);
    }

    @Test
    public void endingTheSessionStopsTheTvAndItsServersAndALostTvEndsIt() throws Exception {
        startSession();
        session.destroy();
        session = null;
        idle(0);
        assertNull(media(tv));
        assertFalse(tv.isConnected());
        // Destroying the session also stops the transcode, proxy, local media and FFmpeg services,
        // in this order.
        assertEquals("[TranscodeService, ProxyService, LocalMediaService, FFmpegTranscodeService, CastCommunicationService]",
                stopped());

        // Without a connected TV nothing starts.
        startSession();
        assertNull(shadowOf(session.get()).getLastForegroundNotification());
        session.destroy();
        // Drains the stop record so the next check sees only new stops.
        stopped();

        // A TV lost while the session runs ends it at the next look (every 2.5 s).
        tv = connect(new DLNAService());
        startSession();
        tv.disconnect();
        waitFor(() -> stopped().contains("CastCommunicationService"));
    }
}
