/*
 * Checks Main's cast bar against a TV connected through a DLNAService with the statically imported
 * connect, playing, state, mp4, idle and waitFor helpers, playing a clip from a TestServer. The
 * bar shows the clip title, toggles play and pause, opens PlaybackController, turns the showDialog
 * broadcast into a battery-optimization prompt, and hides when playback ends or the TV
 * disconnects. tearDown destroys Main and clears the static connectedDevice so no device carries
 * into later tests.
 */
package com.cyrino.chromecast.fragment;

import static com.cyrino.chromecast.StandInTv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;
import com.connectsdk.core.*;
import com.connectsdk.device.*;
import com.connectsdk.discovery.*;
import com.connectsdk.service.*;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.MediaPlayer;
import com.cyrino.chromecast.*;
import com.cyrino.chromecast.activity.*;
import com.cyrino.chromecast.service.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** The cast bar in Main's layout. */
@RunWith(RobolectricTestRunner.class)
public class CastControllerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> main;

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        CastCommunicationService.connectedDevice = null;
    }

    @Test
    public void barShowsWhatTheTvPlaysControlsItAndHidesWhenTheTvIsGone() throws Exception {
        // Clears discovery state left by earlier tests before the TV is connected.
        DiscoveryManager.destroy();
        app.getSharedPreferences("DB", 0).edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false)
                .putBoolean("AdMobInterstitialAds", false).commit();
        ConnectableDevice tv = connect(new DLNAService());
        try (TestServer server = new TestServer().route("/clip.mp4", ex -> TestServer.reply(ex, 200, "video/mp4", mp4(60)))) {
            tv.getCapability(MediaPlayer.class).playMedia(new MediaInfo.Builder(server.url("/clip.mp4"), "video/mp4")
                    .setTitle("Clip").build(), false, null);
            // Waits until the TV reports playing this address; the server closes after the block,
            // once the TV has the clip.
            playing(tv, server.url("/clip.mp4"));
        }
        main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("WebUrl", "http://127.0.0.1:9/"));
        View bar = main.setup().get().findViewById(R.id.castControllerRelativeLayout);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Clip", ((TextView) bar.findViewById(R.id.mediaName)).getText().toString());
        ImageButton button = bar.findViewById(R.id.playButton);
        // Drawables are compared by constant state, since each getDrawable call returns a new
        // object; pause shows while the TV plays.
        assertEquals(app.getDrawable(R.drawable.ic_pause_black_24dp).getConstantState(), button.getDrawable().getConstantState());
        button.performClick();
        // idle(0) runs pending tasks without moving the clock.
        idle(0);
        assertEquals(PlayStateStatus.Paused, state(tv));
        assertEquals(app.getDrawable(R.drawable.ic_play_arrow_black_24dp).getConstantState(), button.getDrawable().getConstantState());
        button.performClick();
        idle(0);
        assertEquals(PlayStateStatus.Playing, state(tv));
        bar.performClick();
        // A tap on the bar itself, rather than on its button, opens PlaybackController.
        assertEquals(PlaybackController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A local server asks, through this bar, to lift the battery optimization.
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.showDialog"));
        idle(0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.style.RtlOverlay_DialogWindowTitle_AppCompat), shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(BatteryOptimization.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        idle(60000); // the clip plays to its end: the bar goes, and comes back when the TV plays it again
        // Each pause and resume comes before the wait for the bar's new visibility, after the clip
        // ends, after play resumes and after the TV disconnects.
        main.pause().resume();
        waitFor(() -> bar.getVisibility() == View.GONE);
        tv.getCapability(MediaControl.class).play(null);
        main.pause().resume();
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        tv.disconnect();
        main.pause().resume();
        waitFor(() -> bar.getVisibility() == View.GONE);
    }
}
