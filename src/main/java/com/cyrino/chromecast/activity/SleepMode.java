package com.cyrino.chromecast.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cyrino.chromecast.R;

/**
 * The plain screen shown once the sleep timer has stopped all playback and casting, or after the
 * app's data was cleared. It is the only activity of its task.
 */
public class SleepMode extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        setContentView(R.layout.activity_sleep_mode);
    }
}
