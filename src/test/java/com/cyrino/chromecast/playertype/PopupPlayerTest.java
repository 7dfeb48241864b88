/*
 * Checks the popup player end to end: a helper dispatches the popup option the way the lists do,
 * and the tests then run the service Robolectric was asked to start. The test server serves a
 * one-segment HLS playlist and a path that answers 404, so both success and failure can be driven.
 * Each test first sets the overlay permission through ShadowSettings, because that decides whether
 * a service is started or a permission dialog is shown. The floating window is found by scanning
 * the shadow window manager, and tearDown destroys any service a test left running before closing
 * the server.
 */
package com.cyrino.chromecast.playertype;

import static com.cyrino.chromecast.playertype.MainPlayerTest.icon;
import static com.cyrino.chromecast.playertype.MainPlayerTest.idleFor;
import static com.cyrino.chromecast.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.TestServer;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;


@RunWith(RobolectricTestRunner.class)
public class PopupPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server;
    private ServiceController<PopupPlayer> popup;

    /**
     * The playlist declares one 4.0-second segment and an end tag, so playback has a short, known
     * length; "/gone" answers 404 with an empty body so the player can be made to fail.
     */
    public PopupPlayerTest() throws Exception {
        server = new TestServer().text("/v.m3u8", "application/x-mpegURL", "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXT-X-ENDLIST\n")
                .route("/gone", e -> TestServer.reply(e, 404, null, new byte[0]));
    }

    @After
    public void tearDown() {
        // Left non-null only when a test ends with the service still alive; destroying it here
        // removes its window before the next test.
        if (popup != null) popup.destroy();
        server.close();
    }

    /** Chooses the popup option as the lists do and returns the start it makes, if any. */
    private Intent choose(String url) {
        // A throwaway activity serves as the context the dispatch starts from; the "true", "7",
        // "Film" arguments, the cookie JSON and the user agent are what later assertions read
        // back.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackActions.dispatchAction(from, "popupplayer", "true", "7", "Film", url, null, "{\"Cookie\":\"a=1\"}", "TestAgent");
        // Lets the main looper run the posted work behind the dispatch before the started-service
        // queue is read.
        idleFor(500);
        return shadowOf(app).getNextStartedService();
    }

    /** The popup's floating window, or null when none is shown. */
    private View window() {
        // Every view added to the window manager is scanned; the popup is recognised by holding
        // the play/pause button, so other windows are ignored.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.popup_play_pause) != null) return v;
        }
        return null;
    }

    @Test
    public void playsTheStoredMediaInAFloatingWindowUntilClosed() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent start = choose(server.url("/v.m3u8"));
        // Choosing the popup first stops any popup that is already running, which shows up as a
        // stop request for PopupPlayer.
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.playing_playlist), ShadowToast.getTextOfLatestToast());
        // The service is built from the exact intent the dispatch produced, so the URL, headers
        // and title travel the real path.
        popup = Robolectric.buildService(PopupPlayer.class, start).create().startCommand(0, 1);
        View window = window();
        View button = window.findViewById(R.id.popup_play_pause);
        // Loading runs off the main thread, so the test polls until the spinner is hidden.
        waitFor(() -> window.findViewById(R.id.popup_loading).getVisibility() == View.GONE);
        // The first request the server saw is the playlist fetch, which must carry the dispatched
        // user agent and cookie.
        Headers sent = server.exchanges.get(0).getRequestHeaders();
        assertEquals("TestAgent", sent.getFirst("User-Agent"));
        assertEquals("a=1", sent.getFirst("Cookie"));
        assertEquals("Film", shadowOf(popup.get()).getLastForegroundNotification().extras.getString("android.title"));
        // A playing player shows the pause icon; one click pauses it and swaps the icon to play.
        assertEquals(R.drawable.ic_pause, icon(button));
        button.performClick();
        assertEquals(R.drawable.ic_play, icon(button));

        window.findViewById(R.id.popup_close).performClick();
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
        popup.destroy();
        popup = null;
        // After destroy the window must be gone from the window manager, so window() finds
        // nothing.
        assertNull(window());
    }

    @Test
    public void withoutOverlayPermissionItAsksForItAndStartsNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission no service start is queued; a dialog asks for the permission
        // instead.
        assertNull(choose(server.url("/v.m3u8")));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popup_permission_required_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings activity is started from a posted task, so the looper is idled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Nothing may be stored for the popup while the permission is missing.
        assertFalse(app.getSharedPreferences("DB", 0).contains("PopupPlayer_MediaUrl"));
    }

    @Test
    public void closesItselfWhenTheMediaFailsOrEnds() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        popup = Robolectric.buildService(PopupPlayer.class, choose(server.url("/gone"))).create().startCommand(0, 1);
        // The 404 playlist makes the player fail, and the service is expected to stop itself.
        waitFor(() -> shadowOf(popup.get()).isStoppedBySelf());
        popup.destroy();

        popup = Robolectric.buildService(PopupPlayer.class, choose(server.url("/v.m3u8"))).create().startCommand(0, 1);
        View loading = window().findViewById(R.id.popup_loading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertFalse(shadowOf(popup.get()).isStoppedBySelf());
        // Advancing past the single 4-second segment lets playback reach its end, which must also
        // stop the service.
        idleFor(4000);
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
    }
}
