/*
 * On the first start command it reads the media values from the preferences once, posts the
 * foreground notification, inflates the popup layout, builds the player with a listener and adds
 * the view as its own window, then prepares the media through NetworkUtils.preparePlayer. The
 * listener keeps the play/pause icon and the loading view in step with the player, stops the
 * service on a playback error, and at the end of the media either reloads or stops. Stopping,
 * whether from the close button, an error or the end, leads to onDestroy, which winds down the
 * player, removes the window and drops the notification.
 */
package com.cyrino.chromecast.playertype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.d.a;
import com.google.android.exoplayer2.d.c;
import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.v;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.NetworkUtils;

/**
 * Foreground service that plays the media stored under the "PopupPlayer_" keys of the "DB"
 * preferences in a small window over other apps, with only play/pause and close. It needs the
 * overlay permission, which its callers ask for before starting it.
 */
public class PopupPlayer extends Service {
    private ac player;
    private WindowManager windowManager;
    private View popupView;
    private ImageButton playPauseButton;
    /**
     * Media values read from the preferences in onStartCommand, kept so the end-of-media reload
     * can pass the same ones to NetworkUtils.preparePlayer again.
     */
    private String mediaUrl, mediaType, headers, userAgent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callers stop the service before starting it again, so one start shows one window.
        if (player != null) {
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        String mediaName = prefs.getString("PopupPlayer_MediaName", "");
        mediaUrl = prefs.getString("PopupPlayer_MediaUrl", "");
        mediaType = prefs.getString("PopupPlayer_MediaType", null);
        headers = prefs.getString("PopupPlayer_Headers", null);
        userAgent = prefs.getString("PopupPlayer_UserAgent", null);

        // From Android O a notification needs a channel whose id matches the one given to the
        // builder below; IMPORTANCE_MIN keeps it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN));
            }
        }
        Notification notification = new NotificationCompat.Builder(this, "PopupPlayer")
                .setTicker(getString(R.string.popup_player_starting))
                .setContentTitle(mediaName)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(R.drawable.icon_notification)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The id given to startForeground must not be zero; FLAG_NO_CLEAR above keeps the user
        // from swiping the notification away while the popup runs.
        startForeground(2, notification);

        // No parent is given because the view becomes the root of its own window; its size comes
        // from the layout params built below.
        popupView = LayoutInflater.from(this).inflate(R.layout.popup_player, null);
        playPauseButton = popupView.findViewById(R.id.popup_play_pause);
        final View loading = popupView.findViewById(R.id.popup_loading);

        player = com.google.android.exoplayer2.i.a(this, new c(new a.a_2(new i())));
        // The listener is attached before the media is prepared at the end of this method, so no
        // state change from the first load is missed.
        player.a(new v.b() {
            @Override
            public void a() {
            }

            @Override
            public void a(boolean isLoading) {
            }

            @Override
            public void b(boolean shuffle) {
            }

            @Override
            public void a_(int reason) {
            }

            @Override
            public void b(int repeatMode) {
            }

            @Override
            public void a(ad timeline, Object manifest, int reason) {
            }

            @Override
            public void a(com.google.android.exoplayer2.source.v trackGroups, g trackSelections) {
            }

            @Override
            public void a(t playbackParameters) {
            }

            @Override
            public void a(ExoPlaybackException error) {
                stopSelf();
            }

            @Override
            public void a(boolean playWhenReady, int state) {
                // The icon shows pause while playWhenReady is true and play otherwise, so it
                // always offers the opposite of the current intent.
                playPauseButton.setImageResource(playWhenReady ? R.drawable.ic_pause : R.drawable.ic_play);
                loading.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
                // At the end a stream without a file name (".bin") or a ".ts" segment is reloaded,
                // as in BackgroundPlayer; any other file closes the popup.
                if (state == 4) {
                    // No content disposition or MIME type is given, so the name comes from the
                    // address alone: a path ending in /live/seg.ts gives seg.ts and reloads, one
                    // ending in /movie.mp4 gives movie.mp4 and stops.
                    String filename = URLUtil.guessFileName(mediaUrl, null, null);
                    if (filename.endsWith(".bin") || filename.endsWith(".ts")) {
                        NetworkUtils.preparePlayer(PopupPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                    } else {
                        stopSelf();
                    }
                }
            }
        });
        ((PlayerView) popupView.findViewById(R.id.popup_player_view)).setPlayer(player);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.a(!player.e());
            }
        });
        popupView.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSelf();
            }
        });

        // Dp are converted to pixels and truncated: at density 2.0 the window is 480 by 270
        // pixels, a 16:9 shape.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, getResources().getDisplayMetrics());
        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, so the popup does not take
        // the keyboard or the back key; TYPE_APPLICATION_OVERLAY is required from Android O, and
        // older versions use TYPE_PHONE.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(popupView, params);

        NetworkUtils.preparePlayer(this, player, mediaUrl, mediaType, headers, userAgent, "true");
        // With START_NOT_STICKY the system does not recreate the service after killing it, so the
        // popup does not come back by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.a(false);
            player.j();
            player.i();
        }
        // The view is removed only while attached: it is null if onStartCommand never ran, and
        // removing a view the window manager does not hold would throw, for example when addView
        // failed.
        if (popupView != null && popupView.isAttachedToWindow()) {
            windowManager.removeView(popupView);
        }
        stopForeground(true);
    }
}
