/*
 * Plays one media item named by the launching intent's extras and drives its screen: play/pause,
 * 30-second skips, and a seek bar refreshed once a second by a timer that runs only between
 * onResume and onPause. Vertical drags on the left third of the screen step the window brightness
 * and on the right third step the music stream volume, while a double tap shows or hides the top
 * and bottom bars together with the system bars. Recording hands the current URL to one of two
 * services, picked by whether it looks like an HTTP(S) m3u8 stream, and the nested
 * RecordResultReceiver updates the record state and may switch playback to the playlist file a
 * service reports. At creation the record item and URL are read from the "DB" shared preferences
 * so the screen can reattach to a service that is still running. A phone-state receiver is
 * registered in onCreate and unregistered in onDestroy, and it reacts when the call state changes
 * to ringing.
 */
package com.cyrino.chromecast.playertype;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.d.c;
import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.v;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.SleepModeDialog;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.cyrino.chromecast.service.FileDownloadService;
import com.cyrino.chromecast.service.HLSRecordService;

import java.util.Timer;
import java.util.TimerTask;

public class MainPlayer extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    private PlayerView playerView;
    private ac player;
    /**
     * Counts player errors since the last time the player reached state 3 with playWhenReady set,
     * which resets it to 0. The error callback re-prepares the source on the first and second
     * error and only shows a toast from the third one on.
     */
    private int errorCount = 0;
    /**
     * Set the first time the player reaches state 3 with playWhenReady set, and never cleared
     * here; MenuScreenMode and onConfigurationChanged do nothing until then.
     */
    private boolean isReady = false;
    /**
     * Toggled only by MenuMute; volume gestures change the stream level without touching it.
     */
    private boolean muted = false;
    private boolean useDarkTheme;
    private String userAgent;
    private String headers;
    private String mediaUrl;
    private String mediaType;
    private String mediaNo;
    private String mediaName;
    private String playerControl;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private ImageButton recordButton;
    private ProgressBar loadingProgress;
    private TextView gestureHintText;
    /**
     * Accumulated system UI flags. setFullscreen only adds or removes the fullscreen and
     * hide-navigation bits, so any other bit kept here survives both calls.
     */
    private int systemUiFlags;
    private GestureDetectorCompat gestureDetector;
    private AudioManager audioManager;
    private WindowManager.LayoutParams windowParams;
    /**
     * The three volume fields are in STREAM_MUSIC steps. targetVolume is the level MenuMute
     * restores on unmute, and it is kept within 0..maxVolume.
     */
    private int currentVolume;
    private int targetVolume;
    private int maxVolume;
    /**
     * Raw Y of the point where the last brightness or volume step was applied. onDown seeds it and
     * onScroll moves it after each step, so every further step needs a new travel of one line
     * height.
     */
    private float lastTouchY;
    /**
     * True when the player reached state 3 while not set to play. onResume then calls
     * player.a(true). It is cleared on error, on state 4, on state 3 while playing, and when
     * recording starts.
     */
    private boolean resumeWhenReady = false;
    /**
     * An empty string in either record field means no recording is known. recordMediaUrl is filled
     * later from the "PlaylistFile" value a service sends with result code 99 or 100.
     */
    private String recordMediaNo;
    private String recordMediaUrl;
    private boolean isRecording = false;
    /**
     * Cycles through 0..4 in MenuScreenMode and is passed unchanged to setResizeMode;
     * onConfigurationChanged sets it back to 0.
     */
    private int screenMode = 0;
    /**
     * Percentage that onScroll keeps between 10 and 100 in steps of 10. The window is not changed
     * until the first brightness gesture, so the starting value of 100 has no effect on its own.
     */
    private float brightness = 100;


    // Playback control components
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView seekTimeText;
    private Timer progressTimer;
    /**
     * True from the start to the end of a seek-bar drag. While it is set, updateProgress leaves
     * positionSeconds, the bar's progress and the time texts alone, so the dragged value is what
     * gets sought on release.
     */
    private boolean isSeeking = false;
    /**
     * Both values are whole seconds. positionSeconds is written by updateProgress and also by
     * onProgressChanged, so it follows whichever of the timer or the user last moved the bar.
     */
    private long durationSeconds = 0;
    private long positionSeconds = 0;


    /**
     * Applies the given resize mode to the player view.
     *
     * @param resizeMode the player view's resize mode
     */
    private void applyResizeMode(int resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    /**
     * Has no effect below API 16. For example, hiding the controls calls setFullscreen(true),
     * which ORs both bits into systemUiFlags and applies the result to the player view; showing
     * them masks those bits out again.
     */
    private void setFullscreen(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (fullscreen) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                playerView.setSystemUiVisibility(systemUiFlags);
            } else {
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                playerView.setSystemUiVisibility(systemUiFlags);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared with MenuPopup, which writes the PopupPlayer_ keys into the same "DB" file.
        SharedPreferences sharedPref = getSharedPreferences("DB", Context.MODE_PRIVATE);
        useDarkTheme = sharedPref.getBoolean("UseDarkTheme", false);
        // The theme is set before setContentView so that it applies while the layout is inflated.
        if (useDarkTheme)
            this.setTheme(R.style.AppTheme_Red_Night);

        setContentView(R.layout.main_player);
        AppUtils.applyWindowStyle(true, this.getWindow());

        // Setup 30-second forward button
        findViewById(R.id.mediaforward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips ahead only if a full 30 seconds remain. At 100 s of 120 s, 130 > 120, so
                // nothing happens. While the duration is unknown, durationSeconds is 0 and the
                // button does nothing.
                if ((positionSeconds + 30) <= durationSeconds)
                    seekTo(positionSeconds + 30);
            }
        });

        // Setup play/pause button
        playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        // Setup 30-second backward button
        findViewById(R.id.mediabackward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 50 s this seeks to 20 s. At 20 s, 20 - 30 is negative, so it falls back to
                // seekTo(0).
                if ((positionSeconds - 30) >= 0 && positionSeconds <= durationSeconds)
                    seekTo(positionSeconds - 30);
                else
                    seekTo(0);
            }
        });

        // Setup SeekBar
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                // positionSeconds holds the last dragged progress, because onProgressChanged wrote
                // it while isSeeking blocked the timer from overwriting it.
                seekTo(positionSeconds);
                currentTimeText.setVisibility(View.GONE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
                currentTimeText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires when updateProgress calls setProgress, so a timer tick updates
                // positionSeconds here as well as during a drag. The text views used below are
                // assigned after this listener, but they are only read once callbacks start
                // arriving.
                positionSeconds = progress;
                if (isSeeking) {
                    // The seconds value is multiplied by 1000, the same unit updateProgress passes
                    // to formatTime.
                    currentTimeText.setText(NetworkUtils.formatTime(progress * 1000));
                    seekTimeText.setText(NetworkUtils.formatTime(progress * 1000));
                }
            }
        });

        // Setup time text views
        currentTimeText = findViewById(R.id.current_time);
        durationText = findViewById(R.id.duration);
        seekTimeText = findViewById(R.id.seek_time);


        // Volume & Gesture
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If the audio service is missing, the volume fields stay 0 and both the volume gesture
        // and MenuMute skip their work, since each checks audioManager first.
        if (audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            targetVolume = currentVolume;
            // Clamps the start level so that restoring targetVolume on unmute never passes the
            // stream maximum.
            if (targetVolume > maxVolume)
                targetVolume = maxVolume;
        }
        // Kept as a field so that each brightness step changes screenBrightness on the same
        // attribute object and reapplies it to the window.
        windowParams = this.getWindow().getAttributes();

        // Any of these extras may be absent and then null. mediaUrl is later dereferenced with
        // startsWith and contains in MenuRecordMode.
        Intent intent = getIntent();
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        mediaUrl = intent.getStringExtra("MediaUrl");
        mediaType = intent.getStringExtra("MediaType");
        playerControl = intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        topBar = findViewById(R.id.topbar);
        bottomBar = findViewById(R.id.bottombar);
        loadingProgress = findViewById(R.id.player_loading);
        gestureHintText = findViewById(R.id.gesture_hint);
        playerView = findViewById(R.id.player_view);
        playerView.requestFocus();

        i bandwidthMeter = new i();
        com.google.android.exoplayer2.d.a.a_2 trackSelectionFactory = new com.google.android.exoplayer2.d.a.a_2(
                bandwidthMeter);
        c trackSelector = new c(trackSelectionFactory);
        // The player is created once per activity. Every other method reaches it through this
        // field, and onDestroy calls j() and then i() on it.
        player = com.google.android.exoplayer2.i.a(this, trackSelector);
        // Of the listener's callbacks, only the error callback and the two-argument state callback
        // do any work.
        player.a(new v.b() {
            @Override
            public void a() {
            }

            @Override
            public void a(boolean b) {
            }

            @Override
            public void a_(int i) {
            }

            @Override
            public void b(int i) {
            }

            @Override
            public void b(boolean b) {
            }

            @Override
            public void a(ad ad, Object o, int i) {
            }

            @Override
            public void a(com.google.android.exoplayer2.source.v v, g g) {
            }

            @Override
            public void a(t t) {

            }

            @Override
            public void a(ExoPlaybackException exoPlaybackException) {
                // Example of the retry count: the first error moves errorCount from 0 to 1 and
                // re-prepares, the second moves it to 2 and re-prepares, and the third reaches 3
                // and only shows the toast. Each re-prepare uses the same URL, type, headers and
                // user agent.
                resumeWhenReady = false;
                playPauseButton.setImageResource(R.drawable.ic_play);

                errorCount++;
                if (errorCount >= 3) {
                    Toast.makeText(MainPlayer.this, getString(R.style.Widget_AppCompat_RatingBar_Small), Toast.LENGTH_LONG).show();
                } else {
                    NetworkUtils.preparePlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                }
            }

            @Override
            public void a(boolean playWhenReady, int playbackState) {

                // Any state other than 3 or 4 falls to the default case, which shows the spinner.
                // Only state 3 with playWhenReady set hides the spinner again.
                switch (playbackState) {
                    // ready
                    case 3: {
                        if (playWhenReady) {
                            errorCount = 0;
                            isReady = true;
                            resumeWhenReady = false;
                            playPauseButton.setImageResource(R.drawable.ic_pause);
                            loadingProgress.setVisibility(View.GONE);
                        } else {
                            // The player is ready but not set to play, so the flag is set here and
                            // onResume starts it.
                            resumeWhenReady = true;
                            playPauseButton.setImageResource(R.drawable.ic_play);
                        }
                        break;
                    }

                    // ended
                    case 4: {
                        resumeWhenReady = false;
                        playPauseButton.setImageResource(R.drawable.ic_play);
                        break;
                    }

                    default: {
                        playPauseButton.setImageResource(R.drawable.ic_play);
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        });
        playerView.setPlayer(player);

        recordButton = findViewById(R.id.player_record);

        // Record state is restored only if one of the two record services is still running.
        // Otherwise both fields are cleared, so stale preference values are ignored.
        recordMediaNo = sharedPref.getString("RecordMediaNo", "");
        recordMediaUrl = sharedPref.getString("RecordMediaUrl", "");
        if (recordMediaNo.equals("") || recordMediaUrl.equals("")) {
            isRecording = false;
            recordMediaNo = "";
            recordMediaUrl = "";
        } else {
            if (AppUtils.isServiceRunning(this, HLSRecordService.class)) {
                isRecording = true;
                recordButton.setImageResource(R.drawable.ic_action_record_on);
                // Hands the running service a new receiver bound to a Handler created on this
                // thread, so its results reach this instance and run where the views can be
                // touched.
                HLSRecordService.setProgressReceiver(new RecordResultReceiver(new Handler()));
            } else if (AppUtils.isServiceRunning(this, FileDownloadService.class)) {
                isRecording = true;
                recordButton.setImageResource(R.drawable.ic_action_record_on);
                FileDownloadService.setRecordReceiver(new RecordResultReceiver(new Handler()));
            } else {
                isRecording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
            }
        }
        // When the item being recorded is the one just opened, playback starts from the recorded
        // playlist instead of the source URL. mediaType is cleared so that the source's type is
        // not applied to the playlist.
        if (recordMediaNo.equals(mediaNo) && !recordMediaUrl.equals("")) {
            if (isRecording) {
                mediaUrl = recordMediaUrl;
                mediaType = null;
            }
        }
        NetworkUtils.preparePlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");

        // This activity acts as both the gesture and the double-tap listener; onTouchEvent feeds
        // every touch into the detector.
        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);
        setFullscreen(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(phoneStateReceiver, intentFilter);
    }

    /**
     * Resumes playback only when the state callback set resumeWhenReady. The timer then fires
     * immediately and every 1000 ms after that.
     */
    protected void onResume() {
        super.onResume();
        if (player != null) {
            if (resumeWhenReady) {
                player.a(true);
            }
        }

        // Start progress timer
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so updateProgress is posted to the UI
                // thread because it changes views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            if (player.e()) {
                player.a(false);
            }

        }

        // Stop progress timer
        if (progressTimer != null) {
            // Cancelled here and recreated in onResume, so at most one progress timer exists while
            // the activity is in the foreground.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.j();
            player.i();
        }

        // Detaches this instance's receivers from both services so they no longer call back into a
        // destroyed activity.
        if (isRecording) {
            FileDownloadService.setRecordReceiver(null);
            HLSRecordService.setProgressReceiver(null);
            if (recordMediaNo.equals("") || recordMediaUrl.equals("")) {
                recordMediaNo = "";
                recordMediaUrl = "";
                stopService(new Intent(MainPlayer.this, FileDownloadService.class));
                stopService(new Intent(MainPlayer.this, HLSRecordService.class));
            }
        }

        // lastCallState is static and outlives this instance. Resetting it means the next instance
        // treats the first phone state it receives as a change.
        if (lastCallState != null) {
            if (!lastCallState.equals("")) {
                lastCallState = "";
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the failure is caught and logged.
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * The detector runs first; then the gesture hint appears on finger down and is hidden and
     * cleared on finger up.
     */
    public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                gestureHintText.setVisibility(View.INVISIBLE);
                gestureHintText.setText("");
                break;
            case MotionEvent.ACTION_DOWN:
                gestureHintText.setVisibility(View.VISIBLE);
                break;
        }
        return super.onTouchEvent(event);
    }

    public boolean onDown(MotionEvent event) {
        // Starting point for onScroll's step counting.
        lastTouchY = event.getRawY();
        return true;
    }

    /**
     * The dominant axis decides the swipe, and it fires only with more than 100 px of travel and
     * more than 100 px/s on that axis. For example, diffX = 150, diffY = 40 and velocityX = 300
     * calls onSwipeRight. The method returns true whenever no exception occurs, even when no
     * threshold was met.
     */
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if (event1 == null || event2 == null)
            return false;
        boolean handled = false;
        try {
            float diffY = event2.getY() - event1.getY();
            float diffX = event2.getX() - event1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100.0f && Math.abs(velocityX) > 100.0f) {
                    if (diffX > 0.0f)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                }
            } else if (Math.abs(diffY) > 100.0f && Math.abs(velocityY) > 100.0f) {
                if (diffY > 0.0f)
                    onSwipeDown();
                else
                    onSwipeUp();
            }
            handled = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return handled;
    }

    /**
     * Drags are ignored while the control bars are shown, and also when the drag starts inside the
     * top twentieth of the screen. With a height of 1920 px, line is 96 px, so a drag that starts
     * at y = 50 is ignored.
     */
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (event1 == null || event2 == null) {
            return false;
        }

        if (topBar.getVisibility() == View.VISIBLE) {
            return false;
        }

        boolean handled = false;
        try {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // heightPixels / 20 is integer division, so Math.round receives an already truncated
            // value.
            int line = Math.round(dm.heightPixels / 20);
            if (event1.getRawY() < line) {
                return false;
            }
            float dY = lastTouchY - event2.getRawY();
            // Axis dominance is measured from the start of the gesture, while step distance is
            // measured from lastTouchY.
            if (Math.abs(event1.getRawY() - event2.getRawY()) > Math.abs(event1.getRawX() - event2.getRawX())) {
                // A positive value means the finger moved up from where it started.
                if ((event1.getRawY() - event2.getRawY()) > 0) {
                    // Each step resets lastTouchY to the current point. A steady 300 px upward
                    // drag with a 96 px line therefore gives about three steps.
                    if (dY > line) {
                        lastTouchY = event2.getRawY();
                        // Only the left third changes brightness and only the right third changes
                        // volume; drags in the middle third change nothing but are still counted
                        // as handled.
                        if (event1.getRawX() < (dm.widthPixels / 3)) {
                            brightness += 10;
                            if (brightness > 100) {
                                brightness = 100;
                            }
                            gestureHintText.setText(this.getString(R.style.Widget_AppCompat_RatingBar_Indicator, String.valueOf(brightness)));
                            // brightness is a float, so 70 becomes 0.7, within the 0..1 range the
                            // window attribute uses.
                            windowParams.screenBrightness = brightness / 100;
                            this.getWindow().setAttributes(windowParams);
                        } else if (audioManager != null && event1.getRawX() > (dm.widthPixels / 3) * 2) {
                            // The stream level is re-read at every step, so changes made
                            // elsewhere, such as with the hardware keys, are picked up before
                            // adding 1 and capping at maxVolume.
                            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            targetVolume = currentVolume;
                            targetVolume++;
                            if (targetVolume > maxVolume) {
                                targetVolume = maxVolume;
                            }
                            try {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            gestureHintText.setText(this.getString(R.style.Widget_AppCompat_SearchView_ActionBar, String.valueOf(targetVolume)));
                        }
                    }
                } else {
                    // Same step rule as above, for downward movement.
                    if ((dY * -1) > line) {
                        lastTouchY = event2.getRawY();
                        if (event1.getRawX() < (dm.widthPixels / 3)) {
                            brightness -= 10;
                            // The floor is 10, so the window never drops below 0.1. At that floor
                            // the hint shows 0.0 instead of the stored value.
                            if (brightness < 10) {
                                brightness = 10;
                                gestureHintText.setText(this.getString(R.style.Widget_AppCompat_RatingBar_Indicator, String.valueOf(0.0)));
                            } else {
                                gestureHintText.setText(this.getString(R.style.Widget_AppCompat_RatingBar_Indicator, String.valueOf(brightness)));
                            }
                            windowParams.screenBrightness = brightness / 100;
                            this.getWindow().setAttributes(windowParams);
                        } else if (audioManager != null && event1.getRawX() > (dm.widthPixels / 3) * 2) {
                            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            targetVolume = currentVolume;
                            targetVolume--;
                            // Volume steps down by 1 and stops at 0.
                            if (targetVolume < 0) {
                                targetVolume = 0;
                            }
                            try {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            gestureHintText.setText(this.getString(R.style.Widget_AppCompat_SearchView_ActionBar,
                                    String.valueOf(targetVolume)));
                        }
                    }
                }
                // Set for any drag where vertical movement dominates, whether or not a step was
                // applied.
                handled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    private void onSwipeRight() {
    }

    private void onSwipeLeft() {
    }

    private void onSwipeUp() {
    }

    private void onSwipeDown() {
    }

    /**
     * A double tap is the only tap that changes anything; the single-tap callbacks just consume
     * the event.
     */
    public boolean onDoubleTap(MotionEvent event) {
        toggleControls();
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        return true;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    public void onLongPress(MotionEvent event) {
    }

    public void onShowPress(MotionEvent event) {
    }

    private void showControls() {
        // Showing the controls also brings back the status and navigation bars, and hiding them
        // reverses this.
        setFullscreen(false);
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        setFullscreen(true);
        topBar.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
    }

    public void toggleControls() {
        // Only topBar is checked; the two bars are always shown and hidden together.
        if (topBar.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Uses the View-argument form of a layout click handler. Muting sets the stream to 0 and
     * leaves targetVolume as it was, so unmuting can restore it.
     */
    public void MenuMute(View view) {
        if (audioManager != null) {
            if (muted) {
                muted = false;
                try {
                    // Unmuting restores targetVolume, which is the last level set by gesture or
                    // read at startup, not the level at the time of muting. FLAG_SHOW_UI shows
                    // the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                muted = true;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void MenuSleepMode(View view) {
        // Passes the theme choice so that the dialog matches the activity.
        SleepModeDialog.showSleepDialog(this, useDarkTheme);
    }

    /**
     * Each press advances 1, 2, 3, 4, then back to 0. For example, at 4 the value becomes 5, wraps
     * to 0, shows the default toast and calls applyResizeMode(0).
     */
    public void MenuScreenMode(View view) {
        if (isReady) {
            screenMode++;
            if (screenMode >= 5) {
                screenMode = 0;
            }
            switch (screenMode) {
                case 1:
                    Toast.makeText(this, getString(2131558777), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, getString(2131558779), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, getString(2131558778), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(this, getString(2131558779), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, getString(2131558776), Toast.LENGTH_SHORT).show();
                    break;
            }
            applyResizeMode(screenMode);
        }
    }


    /**
     * Calls a(false), stops any popup service, then waits 500 ms so that the stop can take effect
     * before checking whether the service is still running.
     */
    public void MenuPopup(View view) {
        player.a(false);

        stopService(new Intent(MainPlayer.this, PopupPlayer.class));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the popup service is still running after the delay, nothing else happens.
                if (!AppUtils.isServiceRunning(MainPlayer.this, PopupPlayer.class)) {
                    boolean overlaySettingsOk = true;
                    // On API 23 and later, a missing overlay permission leads to a dialog whose OK
                    // button opens the system settings screen for this package, and the hand-off
                    // is abandoned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(MainPlayer.this)) {
                            final Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startActivity(overlayIntent);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            AppUtils.showAlertDialog(MainPlayer.this, getString(R.string.draw_overlay_title),
                                    getString(R.string.draw_overlay_message), getString(android.R.string.ok), buttonListener,
                                    getString(android.R.string.cancel), null);
                            overlaySettingsOk = false;
                        }
                    }
                    if (overlaySettingsOk) {
                        Toast.makeText(MainPlayer.this, MainPlayer.this.getString(2131558825), Toast.LENGTH_LONG).show();
                        // Saves the current item for the popup service. mediaUrl and mediaType may
                        // already point at a recorded playlist if playback was switched to one.
                        SharedPreferences sharedPref = getSharedPreferences("DB", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("PopupPlayer_MediaNo", mediaNo);
                        editor.putString("PopupPlayer_MediaName", mediaName);
                        editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                        editor.putString("PopupPlayer_MediaType", mediaType);
                        editor.putString("PopupPlayer_PlayerControl", playerControl);
                        editor.putString("PopupPlayer_Headers", headers);
                        editor.putString("PopupPlayer_UserAgent", userAgent);
                        // commit writes synchronously and reports success, so the service starts
                        // and the activity finishes only after the values are stored.
                        if (editor.commit()) {
                            player.j();
                            NetworkUtils.startServiceCompat(MainPlayer.this, new Intent(MainPlayer.this, PopupPlayer.class));
                            finish();
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Pressing while recording clears the record state and stops both services. Otherwise
     * recording starts only when player.e() is true, and the URL decides which service records it.
     */
    public void MenuRecordMode(View view) {
        if (isRecording) {
            isRecording = false;
            recordMediaNo = "";
            recordMediaUrl = "";
            recordButton.setImageResource(R.drawable.ic_action_record_off);
            stopService(new Intent(MainPlayer.this, FileDownloadService.class));
            stopService(new Intent(MainPlayer.this, HLSRecordService.class));
        } else {
            if (!player.e()) {
                Toast.makeText(this, getString(2131558761), Toast.LENGTH_SHORT).show();
            } else {
                if ((mediaUrl.startsWith("http://") || (mediaUrl.startsWith("https://")))
                        && (mediaUrl.contains(".m3u8") || ((mediaType != null) && mediaType.equals("m3u8")))) {
                    isRecording = true;
                    recordMediaNo = mediaNo;
                    recordMediaUrl = "";
                    recordButton.setImageResource(R.drawable.ic_action_record_on);
                    loadingProgress.setVisibility(View.VISIBLE);
                    player.a(false);
                    player.j();
                    // Playback is left stopped while the service starts, and resumeWhenReady is
                    // cleared so that onResume does not restart the player.
                    resumeWhenReady = false;
                    stopService(new Intent(MainPlayer.this, HLSRecordService.class));
                    // The service is stopped first and started again 500 ms later, so the new
                    // intent, with its fresh receiver, reaches a newly started instance.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainPlayer.this, HLSRecordService.class);
                            intent.putExtra("MediaNo", mediaNo);
                            intent.putExtra("MediaName", mediaName);
                            intent.putExtra("MediaUrl", mediaUrl);
                            intent.putExtra("PlayerControl", playerControl);
                            intent.putExtra("Headers", headers);
                            intent.putExtra("UserAgent", userAgent);
                            // ResultReceiver is Parcelable, which lets it travel in the intent;
                            // the service reports back through it on this activity's handler.
                            intent.putExtra("RecordReceiver", new RecordResultReceiver(new Handler()));
                            NetworkUtils.startServiceCompat(MainPlayer.this, intent);
                        }
                    }, 500);
                } else {
                    if (!mediaUrl.startsWith("/")) {
                        AppUtils.showAlertDialog(this, getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon1),
                                getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown), getString(android.R.string.ok), null, null, null);
                        isRecording = true;
                        recordMediaNo = mediaNo;
                        recordMediaUrl = "";
                        recordButton.setImageResource(R.drawable.ic_action_record_on);
                        loadingProgress.setVisibility(View.VISIBLE);
                        player.a(false);
                        player.j();
                        resumeWhenReady = false;
                        // Same stop, delay and start sequence as the HLS branch, but with
                        // FileDownloadService.
                        stopService(new Intent(MainPlayer.this, FileDownloadService.class));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainPlayer.this, FileDownloadService.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", mediaUrl);
                                intent.putExtra("PlayerControl", playerControl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                intent.putExtra("RecordReceiver", new RecordResultReceiver(new Handler()));
                                NetworkUtils.startServiceCompat(MainPlayer.this, intent);
                            }
                        }, 500);
                    } else {
                        Toast.makeText(this, getString(2131558762), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After the player first becomes ready, any orientation change puts the resize mode back
        // to 0.
        if (isReady) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenMode = 0;
                applyResizeMode(screenMode);
            } else {
                screenMode = 0;
                applyResizeMode(screenMode);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the bars are shown, Back hides them and consumes the key; otherwise the default
            // handling runs.
            if (topBar.getVisibility() == View.VISIBLE) {
                hideControls();
                return true;
            }else if (event == null) {
                hideControls();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The player's values are divided by 1000 into whole seconds. A duration of 0 or less leaves
     * the bar full and disabled, and the duration text then depends on whether the position has
     * passed 0.
     */
    private void updateProgress() {
        if (player != null) {
            long duration = player.n() / 1000;
            long position = player.o() / 1000;
            durationSeconds = duration;
            // While the user drags, positionSeconds keeps the dragged value for the release.
            if (!isSeeking) {
                positionSeconds = position;
            }
            if (duration > 0) {
                // setProgress also triggers onProgressChanged, which writes the same position back
                // into positionSeconds.
                seekBar.setMax((int) duration);
                if (!isSeeking) {
                    seekBar.setProgress((int) position);
                }
                seekBar.setEnabled(true);
                durationText.setText(NetworkUtils.formatTime((int)(duration * 1000)));
            } else {
                seekBar.setMax(100);
                seekBar.setProgress(100);
                seekBar.setEnabled(false);
				if (position > 0) {
					durationText.setText(getString(R.style.Widget_AppCompat_ActionBar_Solid));
				} else {
					durationText.setText(NetworkUtils.formatTime(0));
				}

            }

            if (!isSeeking) {
                currentTimeText.setText(NetworkUtils.formatTime((int)(position * 1000)));
                seekTimeText.setText(NetworkUtils.formatTime((int)(position * 1000)));
            }
        }
    }

    /**
     * If e() is true, this calls a(false). Otherwise, when the whole-second position equals the
     * duration, it seeks to 0 first and then calls a(true). For example, at 120 of 120 s, playback
     * restarts from the beginning.
     */
    private void togglePlayPause() {
        if (player != null) {
            if (player.e()) {
                player.a(false);
            } else {
                if (positionSeconds == durationSeconds) {
                    seekTo(0);
				}
				
                player.a(true);
                
            }
        }
    }

    /**
     * The parameter hides the field of the same name. Seconds are converted to milliseconds for
     * the player, so 45 becomes 45000.
     */
    private void seekTo(long positionSeconds) {
        if (player != null) {
            long positionMs = positionSeconds * 1000;
            player.a(positionMs);
        }
    }



    /**
     * Static, so every instance shares it. Only a change of state triggers any action, which means
     * repeated ringing broadcasts act once.
     */
    private static String lastCallState;
    /**
     * When the state changes to ringing and e() is true, this calls a(false) and shows a toast.
     * Any exception from the extras or the player is caught and logged.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String state = extras.getString(TelephonyManager.EXTRA_STATE);
                    if (state != null) {
                        if (!state.equals(lastCallState)) {
                            lastCallState = state;
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                if (player != null && player.e()) {
                                    player.a(false);
                                    Toast.makeText(context, context.getString(R.style.Widget_AppCompat_SearchView), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Created with a Handler made on the UI thread, so onReceiveResult runs there and can update
     * views. Codes 0, 99 and 100 are handled; any other code is ignored.
     */
    private class RecordResultReceiver extends ResultReceiver {
        RecordResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Code 0 clears the record state. If the player is neither running nor waiting to
            // resume, it is prepared again from mediaUrl, which may be the playlist path switched
            // to earlier.
            if (resultCode == 0) {
                isRecording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
                recordButton.setImageResource(R.drawable.ic_action_record_off);
                if (!player.e() && !resumeWhenReady) NetworkUtils.preparePlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
            } else if ((resultCode == 99)) {
                if (isRecording) {
                    // Code 99 only stores the reported playlist path while recording, without
                    // changing playback.
                    recordMediaUrl = resultData.getString("PlaylistFile");

                }
            } else if ((resultCode == 100)) {
                // Code 100 switches playback to the reported playlist, but only for the item being
                // recorded and only while the player is neither running nor waiting to resume.
                if (isRecording && recordMediaNo.equals(mediaNo)) {
                    if (!player.e() && !resumeWhenReady) {
                        recordMediaUrl = resultData.getString("PlaylistFile");

                        mediaUrl = recordMediaUrl;
                        mediaType = null;
                        NetworkUtils.preparePlayer(MainPlayer.this, player, mediaUrl, null, headers, userAgent, "true");
                    }
                }
            }
        }
    }

}
