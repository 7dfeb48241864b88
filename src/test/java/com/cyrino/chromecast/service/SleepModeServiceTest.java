/*
 * Tests SleepModeService partly through reflection. field() reads its private timer fields, and
 * countdownTick() builds its countdown TimerTask so ticks can be run by hand instead of waiting on
 * the Timer. The first test goes from the sleep dialog in Main through the minute timer and the
 * 60-second countdown to the stopping of the playback services and the SleepMode screen. The
 * second shows a restart replacing the minute timer and a notification tap cancelling everything
 * before any countdown.
 */
package com.cyrino.chromecast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.activity.Main;
import com.cyrino.chromecast.activity.SleepMode;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class SleepModeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Object field(SleepModeService service, String name) throws Exception {
        Field field = SleepModeService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    /** The countdown's 10-second tick, as its Timer would run it. */
    private static TimerTask countdownTick(SleepModeService service) throws Exception {
        // Tries SleepModeService$1, $2 and so on in order until one is a TimerTask declared in
        // startCountdown; if none exists, Class.forName throws when the numbering runs out, which
        // ends the loop.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(SleepModeService.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(type) && type.getEnclosingMethod().getName().equals("startCountdown")) {
                // The first declared constructor is called with the service as its only argument,
                // the enclosing instance the anonymous class captures, so the task acts on this
                // service.
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                return (TimerTask) constructor.newInstance(service);
            }
        }
    }

    @Test
    public void timerSetInTheDialogCountsDownThenStopsPlaybackAndShowsSleepMode() throws Exception {
        // Turns off the intro screen and both kinds of ads before Main is built.
        app.getSharedPreferences("DB", 0).edit().putBoolean("ShowIntro_Main", false).putBoolean("AdMobBannerAds", false)
                .putBoolean("AdMobInterstitialAds", false).commit();
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("WebUrl", "http://127.0.0.1:9/")).setup().get();
        // Drains the services Main started during setup, so the next started service is the one
        // the dialog launches.
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(main).clickMenuItem(R.id.sleep);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etxMinutes)).setText("1");
        dialog.findViewById(R.id.btnStart).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.sleep_alert, "1"), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SleepModeService.class.getName(), start.getComponent().getClassName());

        ServiceController<SleepModeService> controller = Robolectric.buildService(SleepModeService.class, start).create().startCommand(0, 1);
        SleepModeService service = controller.get();
        // The service runs in the foreground under notification id 8.
        assertEquals(8, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.sleep_mode_service_notification_content), shadowOf(notification).getContentText());
        // One minute: the first tick at once ends it and starts the 60-second countdown.
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds for the countdown Timer to appear, then cancels it so only
        // the hand-run ticks below count down.
        while (field(service, "countdownTimer") == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        ((Timer) field(service, "countdownTimer")).cancel();
        TimerTask tick = countdownTick(service);
        List<String> toasts = new ArrayList<>();
        // Each tick takes 10 seconds off 60 and toasts what is left: five ticks give 50, 40, 30,
        // 20 and 10, and no activity has been started yet.
        for (int i = 0; i < 5; i++) {
            tick.run();
            shadowOf(Looper.getMainLooper()).idle();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("50", "40", "30", "20", "10").stream()
                .map(s -> app.getString(R.string.sleep_mode_service_toast_will_end, s)).toList(), toasts);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Drains earlier stop entries so only the final tick's stops are collected.
        while (shadowOf(app).getNextStoppedService() != null) { }
        // The sixth tick reaches zero: it stops the players and media services in the listed
        // order, SleepModeService last, and starts SleepMode as a new, cleared task.
        tick.run();
        List<String> stopped = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(next.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(BackgroundPlayer.class.getName(), PopupPlayer.class.getName(), TranscodeService.class.getName(),
                ProxyService.class.getName(), LocalMediaService.class.getName(), FFmpegTranscodeService.class.getName(),
                CastCommunicationService.class.getName(), SleepModeService.class.getName()), stopped);
        Intent sleep = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepMode.class.getName(), sleep.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, sleep.getFlags());
        controller.destroy();
        // The SleepMode screen is expected to run full screen.
        SleepMode screen = Robolectric.buildActivity(SleepMode.class, sleep).setup().get();
        assertTrue("a full screen", (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void tappingTheNotificationCancelsSleepModeBeforeTheCountdown() throws Exception {
        // Started directly with a Time extra of 5, then restarted below with 10.
        ServiceController<SleepModeService> controller = Robolectric.buildService(SleepModeService.class,
                new Intent(app, SleepModeService.class).putExtra("Time", 5)).create().startCommand(0, 1);
        SleepModeService service = controller.get();
        Timer first = (Timer) field(service, "minuteTimer");
        controller.withIntent(new Intent(app, SleepModeService.class).putExtra("Time", 10)).startCommand(0, 2);
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this proves the
        // restart cancelled the first minute timer.
        assertThrows("a timer set again replaces the first", IllegalStateException.class, () -> first.schedule(countdownTick(service), 0));
        Timer minutes = (Timer) field(service, "minuteTimer");
        // Sending the content intent stands in for a tap and stops the service; destroying it then
        // clears minuteTimer, cancels the timer it held and leaves the foreground.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SleepModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(field(service, "minuteTimer"));
        assertThrows("the countdown can no longer come", IllegalStateException.class, () -> minutes.schedule(countdownTick(service), 0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
