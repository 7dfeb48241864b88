/*
 * Sleep timer that waits the number of minutes in the "Time" extra, then gives a one-minute
 * warning with toasts every ten seconds. After that it stops the app's playback, transcode, proxy,
 * local media and cast services, stops itself, and opens the SleepMode activity. onStartCommand
 * shows an ongoing notification whose tap stops the timer, then schedules minuteTimer; when the
 * minutes run out it calls startCountdown, which runs countdownTimer. Both timers run on their own
 * background threads and write the shared counters, and onDestroy cancels both.
 */
package com.cyrino.chromecast.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.activity.SleepMode;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class SleepModeService extends Service {
    private Timer minuteTimer;
    private Timer countdownTimer;
    /**
     * Written from the timer threads. remainingMinutes counts down once a minute, and
     * countdownSeconds counts down by 10 during the final minute.
     */
    private int remainingMinutes, countdownSeconds;

    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, SleepModeService.class));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            remainingMinutes = intent.getIntExtra("Time", 0);

            // The tap sends SleepModeServiceStop, which stopReceiver answers by stopping the
            // service and so cancelling the timer.
            PendingIntent pendingStopServiceIntent = PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext().getPackageName() + ".receiver.SleepModeServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SleepModeService")
                    .setTicker(getString(2131558814))
                    .setContentTitle(getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge))
                    .setContentText(getString(R.string.sleep_mode_service_notification_content))
                    .setSmallIcon(R.drawable.notification_alarm16)
                    .setAutoCancel(true)
                    .setContentIntent(pendingStopServiceIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if(notificationManager != null) {
                    // IMPORTANCE_MIN keeps the ongoing notification silent and collapsed.
                    NotificationChannel channel = new NotificationChannel("SleepModeService", "Sleep Mode Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Foreground ID 8; stopForeground(true) in onDestroy removes the notification.
            startForeground(8, notification);

            // Setting the timer again replaces the one set before, countdown included
            if(minuteTimer != null) {
                minuteTimer.cancel();
            }
            if(countdownTimer != null) {
                countdownTimer.cancel();
            }
            minuteTimer = new Timer();
            // The first tick runs at once, so with Time = 5 the count goes 4, 3, 2, 1, 0 at 0, 60,
            // 120, 180 and 240 s. The countdown starts at 240 s and ends at 300 s, so the total is
            // exactly Time minutes.
            minuteTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    remainingMinutes--;

                    // Using <= 0 also covers Time of 0 or 1, or a missing extra, which start the
                    // countdown on the first tick.
                    if(remainingMinutes <= 0){
                        if(minuteTimer != null) {
                            minuteTimer.cancel();
                            minuteTimer = null;
                        }

                        startCountdown();
                    }
                }
            }, 0, 60 * 1000);

            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getApplicationContext().getPackageName() + ".receiver.SleepModeServiceStop");
            registerReceiver(stopReceiver, stopFilter, AppUtils.broadcastPermission(this), null);
        }

        return START_NOT_STICKY;
    }

    @SuppressLint("ObsoleteSdkInt")
    private void startCountdown() {
        // With 10-second ticks, toasts show 50, 40, 30, 20 and 10, and the stop happens on the
        // sixth tick at 60 s.
        countdownSeconds = 60;

        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                countdownSeconds -= 10;

                if(countdownSeconds <= 0){
                    if(countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    // Stopping a service that is not running has no effect, so each service is
                    // stopped without checking whether it runs.
                    stopService(new Intent(SleepModeService.this, BackgroundPlayer.class));
                    stopService(new Intent(SleepModeService.this, PopupPlayer.class));
                    stopService(new Intent(SleepModeService.this, TranscodeService.class));
                    stopService(new Intent(SleepModeService.this, ProxyService.class));
                    stopService(new Intent(SleepModeService.this, LocalMediaService.class));
                    stopService(new Intent(SleepModeService.this, FFmpegTranscodeService.class));
                    stopService(new Intent(SleepModeService.this, CastCommunicationService.class));
                    // Stopping itself triggers onDestroy, which finds both timers already null or
                    // cancelled.
                    stopService(new Intent(SleepModeService.this, SleepModeService.class));

                    // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb. NEW_TASK is needed
                    // because this starts the activity from a service.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Intent intent = new Intent(SleepModeService.this, SleepMode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } else {
                    // Timer threads have no Looper, so the toast is posted to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SleepModeService.this, getString(R.string.sleep_mode_service_toast_will_end, String.valueOf(countdownSeconds)), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, 10 * 1000, 10 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling both timers stops any pending tick from decrementing or stopping services
        // after destruction.
        if(minuteTimer != null) {
            minuteTimer.cancel();
            minuteTimer = null;
        }

        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
