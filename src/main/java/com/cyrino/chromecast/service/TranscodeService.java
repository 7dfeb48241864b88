/*
 * Runs an HlsStreamServer on local port 3491 for one media URL as a foreground service and records
 * its progress. onStartCommand reads the name, URL, headers and user agent, shows a minimal
 * ongoing notification, broadcasts showDialog, and releases what an earlier start held. It then
 * takes a partial wake lock and a high-performance Wi-Fi lock, starts the server, and registers
 * the stop receiver. ProgressReceiver copies each progress report into the static duration and
 * position. Tapping the notification sends the stop broadcast; onDestroy then stops the server,
 * releases both locks and removes the notification.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.HlsStreamServer;

public class TranscodeService extends Service {
    /**
     * Static fields, so they can be read without a reference to the service. Duration stays -1
     * until the first progress report, and neither field is reset in onDestroy.
     */
    public static double duration = -1;
    public static double position = 0;
    private HlsStreamServer transcoder;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, TranscodeService.class));
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String mediaName = intent.getStringExtra("MediaName");
            String mediaUrl = intent.getStringExtra("MediaUrl");
            String requestHeaders = intent.getStringExtra("Headers");
            String userAgent = intent.getStringExtra("UserAgent");

            // The tap sends TranscodeServiceStop, which stopReceiver answers by stopping the
            // service.
            PendingIntent pendingStopServiceIntent = PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext().getPackageName() + ".receiver.TranscodeServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "TranscodeService")
                    .setTicker(getString(R.string.transcode_service_notification_ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.transcode_service_notification_content))
                    .setSmallIcon(R.drawable.notification_transcoder16)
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
                    NotificationChannel channel = new NotificationChannel("TranscodeService", "Transcode Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Foreground ID 7; stopForeground(true) in onDestroy removes it.
            startForeground(7, notification);

            Intent showDialogIntent = new Intent();
            showDialogIntent.setAction(getApplicationContext().getPackageName() + ".receiver.showDialog");
            sendBroadcast(showDialogIntent);

            // A new start replaces the server and locks of an earlier one
            if(transcoder != null) {
                transcoder.stop();
            }
            if((wakeLock != null) && (wakeLock.isHeld())) {
                wakeLock.release();
            }
            if((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if(powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TranscodeServiceWakeLock");

                if (!wakeLock.isHeld()) {
                    // Times out after 24 h (86,400,000 ms), so the wake lock ends even if
                    // onDestroy never runs.
                    wakeLock.acquire(24 * 60 * 60 * 1000L);
                }
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TranscodeServiceWifiLock");

                if (!wifiLock.isHeld()) {
                    // A single acquire, matched by the release in onDestroy or at the next start.
                    wifiLock.acquire();
                    wifiLock.setReferenceCounted(true);
                }
            }

            // new Handler() binds to the calling thread's looper, the main thread for
            // onStartCommand, so progress results arrive there. The earlier server is stopped
            // above before this one uses port 3491.
            transcoder = new HlsStreamServer(this, 3491, mediaUrl, requestHeaders, userAgent, new ProgressReceiver(new Handler()));
            transcoder.start();

            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getApplicationContext().getPackageName() + ".receiver.TranscodeServiceStop");
            // Registered on every start; onDestroy unregisters once, inside a try.
            registerReceiver(stopReceiver, stopFilter, AppUtils.broadcastPermission(this), null);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the server before releasing the locks that kept it running and reachable.
        if(transcoder != null) {
            transcoder.stop();
            transcoder = null;
        }

        if((wifiLock != null) && (wifiLock.isHeld())) {
            wifiLock.release();
        }

        if((wakeLock != null) && (wakeLock.isHeld())) {
            wakeLock.release();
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

    /**
     * Receives results from the stream server and stores progress in the service's static fields.
     */
    private class ProgressReceiver extends ResultReceiver {
        ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Only result code 100 carries progress. Its bundle supplies "duration" and "position"
            // as doubles, and any other code is ignored.
            if (resultCode == 100) {
                duration = resultData.getDouble("duration");
                position = resultData.getDouble("position");
            }
        }
    }
}
