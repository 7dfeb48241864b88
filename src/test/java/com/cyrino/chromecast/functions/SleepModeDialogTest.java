/*
 * Shows SleepModeDialog in dark mode, types a minute count and presses a button. Two cases end the
 * timer the same way: an entry of 0 minutes on start, and any press of stop. In both, the dialog
 * closes, the sleep_invalid toast shows, no service starts and SleepModeService is stopped.
 */
package com.cyrino.chromecast.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.service.SleepModeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SleepModeDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Shows the dialog in dark mode (as Main and MainPlayer do with their dark flag) and presses a button. */
    private AlertDialog press(String minutes, int button) {
        // A new activity for each press, so each call gets its own dialog.
        SleepModeDialog.showSleepDialog(Robolectric.buildActivity(Activity.class).setup().get(), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etxMinutes)).setText(minutes);
        dialog.findViewById(button).performClick();
        return dialog;
    }

    private void assertTimerOff(AlertDialog dialog) {
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.sleep_invalid), ShadowToast.getTextOfLatestToast());
        // Reading the service start and stop consumes them; each press's dialog is checked once,
        // right after it.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(SleepModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wrongEntryOrStopEndsTheTimerWithItsMessage() {
        assertTimerOff(press("0", R.id.btnStart));
        assertTimerOff(press("5", R.id.btnStop));
    }
}
