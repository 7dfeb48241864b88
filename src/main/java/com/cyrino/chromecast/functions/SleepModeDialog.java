/*
 * Shows a dialog where the user starts or cancels a sleep timer given in minutes, passing the
 * number to SleepModeService. The dialog is kept in a static field so that the button listeners,
 * created inside the show method, can dismiss it later.
 */
package com.cyrino.chromecast.functions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.service.SleepModeService;

public class SleepModeDialog {

    /**
     * Holds the most recently shown dialog; both listeners dismiss whatever this field holds at
     * the moment of the click.
     */
    private static AlertDialog sleepDialog = null;

    public static void showSleepDialog(final Context context, boolean useDialogButtonsBorderless) {
        sleepDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.sleep_title))
                .setView(R.layout.sleep_dialog)
                .create();
        sleepDialog.show();
        // The layout given to setView is only inflated once the dialog is shown, so these lookups
        // have to follow show(). If any of the three views is missing, the dialog stays open with
        // no button handlers.
        Button start = sleepDialog.findViewById(R.id.btnStart);
        Button stop = sleepDialog.findViewById(R.id.btnStop);
        final EditText time = sleepDialog.findViewById(R.id.etxMinutes);
        if (start != null && stop != null && time != null) {
            if (useDialogButtonsBorderless) {
                start.setBackground(ContextCompat.getDrawable(context, R.id.message));
                stop.setBackground(ContextCompat.getDrawable(context, R.id.message));
                time.setBackground(ContextCompat.getDrawable(context, R.id.message));
            }
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any running timer is stopped before the input is checked, so even an invalid
                    // entry cancels it.
                    context.stopService(new Intent(context, SleepModeService.class));
                    int sleep = 0;
                    try {
                        // Text that is not a whole number, such as "abc" or "1.5", leaves sleep at
                        // 0 and is reported as invalid, just like "0" or "-5". An entry of "15"
                        // sends the int extra Time = 15.
                        sleep = Integer.parseInt(time.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (sleep > 0) {
                        Intent msgIntent = new Intent(context, SleepModeService.class);
                        msgIntent.putExtra("Time", sleep);
                        NetworkUtils.startServiceCompat(context, msgIntent);
                        Toast.makeText(context, context.getString(R.string.sleep_alert, String.valueOf(sleep)), Toast.LENGTH_SHORT).show();
                        SleepModeDialog.sleepDialog.dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.sleep_invalid), Toast.LENGTH_SHORT).show();
                        SleepModeDialog.sleepDialog.dismiss();
                    }
                }
            });
            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop cancels the timer in the same way Start does, without reading the
                    // minutes field.
                    context.stopService(new Intent(context, SleepModeService.class));
                    Toast.makeText(context, context.getString(R.string.sleep_invalid), Toast.LENGTH_SHORT).show();
                    SleepModeDialog.sleepDialog.dismiss();
                }
            });
        }
    }

}
