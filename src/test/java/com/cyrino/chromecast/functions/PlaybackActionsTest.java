/*
 * Calls PlaybackActions.dispatchAction with the action names mainplayer, openbrowser, applaunch
 * and downloadservice. It checks the result through the next activity the test activity started,
 * the latest toast and the latest alert dialog. run fixes every argument except the action and
 * address, so every case sends the cookie header JSON and the TestAgent user agent.
 */
package com.cyrino.chromecast.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.playertype.WebPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActionsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void run(String action, String url) {
        // The header JSON holds only a cookie, and the type argument is null.
        PlaybackActions.dispatchAction(activity, action, "true", "7", "Film", url, null, "{\"Cookie\":\"a=1\"}", "TestAgent");
    }

    private Intent next() {
        // Consumes the recorded start, so a second call gives the following one, or null when
        // nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainPlayerChoiceGoesToMxPlayerWhenThatSettingIsOn() {
        // commit writes at once, so the setting is in place before dispatchAction reads it.
        activity.getSharedPreferences("DB", 0).edit().putBoolean("UseMXPlayer", true).commit();
        run("mainplayer", "http://127.0.0.1:8090/v.mp4");
        Intent mx = next();
        assertEquals(Intent.ACTION_VIEW, mx.getAction());
        assertEquals("com.mxtech.videoplayer.pro", mx.getPackage());
        assertEquals("http://127.0.0.1:8090/v.mp4", mx.getDataString());
        // Headers go to MX Player as a flat name, value array: the user agent first, then each
        // entry of the header JSON.
        assertArrayEquals(new String[]{"User-Agent", "TestAgent", "Cookie", "a=1"}, mx.getStringArrayExtra("headers"));
    }

    @Test
    public void openBrowserViewsTheAddressOrFallsBackToTheWebPlayer() {
        run("openbrowser", "https://127.0.0.1/page");
        assertEquals("https://127.0.0.1/page", next().getDataString());

        // From here on, starting an intent no installed activity can handle fails. The fb: and
        // vnd.youtube: addresses therefore fall back to WebPlayer.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Each pair is an app scheme address and the web address WebPlayer is expected to receive
        // for it.
        String[][] cases = {{"fb://page/123", "https://www.facebook.com/123"},
                {"vnd.youtube://v/abc", "https://www.youtube.com/watch?v=abc"}};
        for (String[] c : cases) {
            run("openbrowser", c[0]);
            Intent web = next();
            assertEquals(WebPlayer.class.getName(), web.getComponent().getClassName());
            assertEquals(c[1], web.getStringExtra("MediaUrl"));
            assertEquals("TestAgent", web.getStringExtra("UserAgent"));
        }
        String refused = activity.getString(R.style.Widget_AppCompat_TextView_SpinnerItem);
        // Neither an ftp address nor plain text starts anything; both give the same refusal toast.
        for (String url : new String[]{"ftp://host/file", "no address"}) {
            // Reset so each loop pass sees only its own toast.
            ShadowToast.reset();
            run("openbrowser", url);
            assertNull(next());
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLaunchOpensTheAddressWhenInstalledElseOffersTheStore() {
        PackageInfo tv = new PackageInfo();
        tv.packageName = "com.example.tv";
        tv.applicationInfo = new ApplicationInfo();
        tv.applicationInfo.packageName = tv.packageName;
        shadowOf(activity.getPackageManager()).installPackage(tv);
        // The address for applaunch is a package name and a target address joined by '#'.
        run("applaunch", "com.example.tv#https://127.0.0.1/show");
        assertEquals("https://127.0.0.1/show", next().getDataString());

        // The package is not installed, so no activity starts and a dialog offers the store.
        run("applaunch", "com.example.missing#https://127.0.0.1/show");
        assertNull(next());
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.style.Widget_Compat_NotificationActionText), shadowOf(store).getTitle().toString());
        store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the click posted run before the store intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.missing", next().getDataString());

        // Text with no '#' gives the refusal toast.
        run("applaunch", "no package");
        assertEquals(activity.getString(R.style.Widget_AppCompat_TextView_SpinnerItem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadOfALocalFileOnlySaysItNeedsConverting() {
        run("downloadservice", "/sdcard/Movies/clip.mkv");
        // Advances the looper 500 ms so a delayed service start would have been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(activity.getString(R.string.media_need_decoding), ShadowToast.getTextOfLatestToast());
    }
}
