/*
 * Runs a local HttpServer on port 3489 as a foreground service, holding a partial wake lock and a
 * high-performance Wi-Fi lock while it runs. Each start stops FFmpegTranscodeService, posts the
 * notification and broadcasts a showDialog action. It then replaces any earlier server and locks,
 * starts a new server and registers stopReceiver. onDestroy, reached through the notification tap,
 * the stop broadcast or stopService, stops the server and releases both locks.
 */
package com.cyrino.chromecast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.HttpServer;

public class LocalMediaService extends Service {
    /**
     * Both locks are replaced on each start and released in onDestroy; they stay null when the
     * matching system service is unavailable.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    private HttpServer server;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The transcoding service is stopped before this server starts.
            this.stopService(new Intent(this, FFmpegTranscodeService.class));

            // Tapping the notification broadcasts the stop action that stopReceiver turns into
            // stopService.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this.getPackageName() + ".receiver.LocalMediaServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "LocalMediaService")
                    .setTicker(this.getString(R.string.content_title))
                    .setContentTitle(this.getString(R.string.notification_title))
                    .setContentText(this.getString(R.string.content_text))
                    .setSmallIcon(R.drawable.ic_cast_white_24dp)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel("LocalMediaService", "Local Media Service", NotificationManager.IMPORTANCE_MIN);

                    notificationManager.createNotificationChannel(channel);
                }
            }

            Notification notification = notificationBuilder.build();

            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 5 is separate from the download service's id 3, so both notifications can be
            // shown at once.
            this.startForeground(5, notification);

            Intent showDialogIntent = new Intent();

            showDialogIntent.setAction(this.getPackageName() + ".receiver.showDialog");

            this.sendBroadcast(showDialogIntent);

            // A new start replaces the server and locks of an earlier one
            if (this.server != null) {
                this.server.stop();
            }
            // Each lock is released only when held, because releasing an unheld lock throws.
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            if (this.wifiLock != null && this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocalMediaServiceWakeLock");

                if (!this.wakeLock.isHeld()) {
                    // The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, so the wake lock lapses
                    // after 24 hours even if the service is still running.
                    this.wakeLock.acquire(24 * 60 * 60 * 1000);
                }
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LocalMediaServiceWifiLock");

                if (!this.wifiLock.isHeld()) {
                    // The Wi-Fi lock has no timeout and is held until onDestroy releases it.
                    this.wifiLock.acquire();

                    this.wifiLock.setReferenceCounted(true);
                }
            }

            // A new server is created on every start, after any earlier one has been stopped
            // above, so the port is freed first.
            this.server = new HttpServer(this, 3489, "/");
            this.server.start();

            IntentFilter filter = new IntentFilter();

            filter.addAction(this.getPackageName() + ".receiver.LocalMediaServiceStop");

            registerReceiver(this.stopReceiver, filter, AppUtils.broadcastPermission(this), null);
        }

        // START_NOT_STICKY: once the service is killed, the server stays down until a new start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting server to null after stop lets a later start skip stopping it again.
        if (this.server != null) {
            this.server.stop();

            this.server = null;
        }

        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }

        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        try {
            // Wrapped in try/catch because a service started only with null intents never
            // registered the receiver.
            this.unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.stopForeground(true);
    }

    /**
     * Handles the stop action sent by the notification tap or any permitted broadcaster.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, LocalMediaService.class));
        }
    };
}
