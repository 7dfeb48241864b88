package com.cyrino.chromecast.activity;

import static com.cyrino.chromecast.StandInTv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.widget.*;
import com.connectsdk.device.*;
import com.connectsdk.discovery.*;
import com.connectsdk.service.*;
import com.connectsdk.service.command.*;
import com.cyrino.chromecast.*;
import com.cyrino.chromecast.functions.*;
import com.cyrino.chromecast.service.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Main's cast devices: discovery, the cast icon, the picker, pairing, the session and losing the TV. */
@RunWith(RobolectricTestRunner.class)
public class MainCastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        // Destroying the library singleton makes each test's Main start a fresh discovery, not
        // reuse the devices a previous test found.
        DiscoveryManager.destroy();
        // connectedDevice is static, so it outlives the activity and must be cleared by hand on
        // both sides of a test.
        CastCommunicationService.connectedDevice = null;
        // commit() writes synchronously, so these flags are already stored when setup() runs
        // Main's onCreate.
        prefs.edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false)
                .putBoolean("AdMobInterstitialAds", false).commit();
    }

    @After
    public void tearDown() {
        // lastTvIsConnectedAgainOnlyWhileAutoConnectIsOn also calls this in the middle of the
        // test, before start() replaces controller with a new one.
        controller.pause().stop().destroy();
        CastCommunicationService.connectedDevice = null;
    }

    /** Main as Splash opens it; 2 s later discovery finds the four stand-in TVs (Chromecast, DLNA, FireTV, Roku). */
    private void start(boolean discover) {
        controller = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("WebUrl", "http://127.0.0.1:9/"));
        main = controller.setup().get();
        if (discover) {
            idle(2000);
        }
    }

    private void assertIcon(int drawable) {
        // Drawables are new objects on each load, so the icons are compared by their constant
        // state, not by reference.
        assertEquals(app.getDrawable(drawable).getConstantState(),
                shadowOf(main).getOptionsMenu().findItem(R.id.cast).getIcon().getConstantState());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the cast button: the picker lists the TVs found. */
    private ListView picker() {
        shadowOf(main).clickMenuItem(R.id.cast);
        // The picker dialog only shows once the main looper has run the click's work.
        idle(0);
        return (ListView) shadowOf(dialog()).getView();
    }

    /** Picks the TV at that row; the connection goes on when the looper runs. */
    private ConnectableDevice pick(int row) {
        // No row view is passed; the row index serves as both the position and the id.
        picker().performItemClick(null, row, row);
        return CastCommunicationService.connectedDevice;
    }

    @Test
    public void discoveryPickerAndReceiverAppStartTheCastSession() throws Exception {
        // A user agent already stored under this TV's key marks it as known, which is why
        // media(tv) is expected to be null at the end.
        prefs.edit().putString("CastUserAgent-" + AppUtils.toKey("Chromecast"), "KnownAgent").commit();
        start(false);
        assertIcon(R.drawable.placeholder_cast_none);
        idle(2000);
        assertIcon(R.drawable.placeholder_cast_available);
        assertEquals(4, picker().getCount());
        ConnectableDevice tv = pick(0);
        idle(0);
        assertTrue(tv.isConnected());
        assertEquals(app.getString(R.style.Base_ThemeOverlay_AppCompat_Light), CastService.getApplicationID());
        started(CastCommunicationService.class);
        assertIcon(R.drawable.placeholder_cast_connected);
        // The saved ID is what lets a later launch reconnect to this TV, as
        // lastTvIsConnectedAgainOnlyWhileAutoConnectIsOn shows.
        assertEquals(tv.getId(), prefs.getString("lastDeviceID", ""));
        assertNull(media(tv)); // a TV whose user agent is known is not shown the check page
    }

    @Test
    public void newTvIsShownTheCheckPageAndItsUserAgentIsKept() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave the process
        // running.
        Process server = TestServer.startAppWebServer();
        try {
            start(true);
            ConnectableDevice tv = pick(1);
            // The check page address carries this phone's device ID as its id parameter.
            playing(tv, "http://localhost:8090/index.php?id=" + AppUtils.getDeviceId(app));
            String key = "CastUserAgent-" + AppUtils.toKey("DLNA");
            waitFor(() -> app.getString(R.string.cast_started_successfully).equals(ShadowToast.getTextOfLatestToast()));
            // The kept agent must be the one the DLNA service reports, stored under the key made
            // from that service name.
            assertEquals(((DeviceService) tv.getServiceByName("DLNA")).getUserAgent(), prefs.getString(key, null));
        } finally {
            TestServer.stopAppWebServer(server);
        }
    }

    @Test
    public void lastTvIsConnectedAgainOnlyWhileAutoConnectIsOn() throws Exception {
        // A fresh device built from the same service type yields the same ID as the discovered TV,
        // so storing it looks like a previous session.
        String fireTv = new ConnectableDevice(new FireTVService()).getId();
        prefs.edit().putString("lastDeviceID", fireTv).commit();
        start(true);
        idle(0);
        assertEquals(fireTv, CastCommunicationService.connectedDevice.getId());
        assertTrue(CastCommunicationService.connectedDevice.isConnected());
        started(CastCommunicationService.class);
        tearDown();

        // With AutoConnect off, the saved lastDeviceID is still present but must not be used.
        prefs.edit().putBoolean("AutoConnect", false).commit();
        start(true);
        assertNull(CastCommunicationService.connectedDevice);
        assertIcon(R.drawable.placeholder_cast_available);
    }

    @Test
    public void pairingAsksForTheCodeOrOnTheTvAndCancelReopensThePicker() throws Exception {
        start(true);
        ConnectableDevice tv = pick(3);
        // The pairing type is set after the pick, so the connect that runs on the next looper pass
        // asks for pairing.
        tv.setPairingType(DeviceService.PairingType.PIN_CODE); // the TV asks for pairing
        idle(0);
        AlertDialog code = dialog();
        assertEquals("Enter Pairing Code on TV", shadowOf(code).getTitle());
        ((EditText) shadowOf(code).getView()).setText(" 1234 ");
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(tv.isConnected());
        assertEquals("the code as the TV shows it", "1234", ReflectionHelpers.getField(tv, "pairingKey"));
        assertFalse(code.isShowing());
        tv.disconnect();
        idle(0);

        // First-screen pairing asks for no code; pressing its negative button leaves the TV
        // disconnected and brings the picker back.
        tv = pick(2);
        tv.setPairingType(DeviceService.PairingType.FIRST_SCREEN);
        idle(0);
        assertEquals("Pairing with TV", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(tv.isConnected());
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.style.Platform_V25_AppCompat), shadowOf(dialog()).getTitle());
    }

    @Test
    public void castButtonEndsTheSessionAndTheTvIsLetGo() throws Exception {
        start(false);
        // Before discovery has found anything, the cast button shows a "none found" dialog instead
        // of the picker.
        shadowOf(main).clickMenuItem(R.id.cast); // no TV found yet: it says so and looks again
        assertEquals(app.getString(R.style.RtlOverlay_Widget_AppCompat_DialogTitle_Icon), shadowOf(dialog()).getTitle());
        idle(2000);
        assertIcon(R.drawable.placeholder_cast_available);

        ConnectableDevice tv = pick(1);
        idle(0);
        // The service is built from the intent Main started, then created and given a start
        // command, so it runs as it would on a device.
        ServiceController<CastCommunicationService> session = Robolectric.buildService(CastCommunicationService.class,
                started(CastCommunicationService.class)).create().startCommand(0, 1);
        running(CastCommunicationService.class);
        shadowOf(main).clickMenuItem(R.id.cast);
        // A second click on the cast button while connected stops the session service and blanks
        // lastDeviceID rather than removing it.
        assertEquals("[CastCommunicationService]", stopped());
        assertEquals("", prefs.getString("lastDeviceID", null));
        running();
        // Destroying the service is what lets the device go; waitFor polls until the static field
        // is cleared.
        session.destroy();
        waitFor(() -> CastCommunicationService.connectedDevice == null);
        assertFalse(tv.isConnected());
        assertIcon(R.drawable.placeholder_cast_available);
    }

    @Test
    public void failedConnectionAndRemovedTvDropTheDevice() throws Exception {
        start(true);
        ConnectableDevice tv = pick(1);
        idle(0);
        // A failure is simulated by calling every listener registered on the TV, Main's listener
        // among them.
        for (ConnectableDeviceListener l : tv.getListeners()) {
            l.onConnectionFailed(tv, new ServiceCommandError("lost"));
        }
        assertNull(CastCommunicationService.connectedDevice);
        assertFalse(tv.isConnected());
        assertIcon(R.drawable.placeholder_cast_available);

        tv = pick(1);
        idle(0);
        // Its result is unused here, so the final stopped() check covers only what the removal
        // below stops.
        stopped();
        // The private listener is fetched by reflection, so removing the connected TV goes through
        // Main's own handling.
        DiscoveryManagerListener discovery = ReflectionHelpers.getField(main, "discoveryListener");
        discovery.onDeviceRemoved(DiscoveryManager.getInstance(), tv);
        assertNull(CastCommunicationService.connectedDevice);
        assertFalse(tv.isConnected());
        assertEquals("[CastCommunicationService]", stopped());
    }
}
