/*
 * Serves one media URL through an HlsProxyServer on local port 3490 while running as a foreground
 * service. onStartCommand reads the name, URL, headers and user agent, shows a minimal ongoing
 * notification, broadcasts showDialog, and releases whatever an earlier start held. It then takes
 * a partial wake lock and a high-performance Wi-Fi lock, starts the proxy, and registers the stop
 * receiver. Tapping the notification sends the stop broadcast; onDestroy then stops the proxy,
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
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.HlsProxyServer;

public class ProxyService extends Service {
    /**
     * Running proxy; replaced on each start and stopped and cleared in onDestroy.
     */
    private HlsProxyServer proxy;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Stops the service on the ProxyServiceStop broadcast, which is also the notification's tap
     * action.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, ProxyService.class));
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String mediaName = intent.getStringExtra("MediaName");
            String mediaUrl = intent.getStringExtra("MediaUrl");
            String requestHeaders = intent.getStringExtra("Headers");
            String userAgent = intent.getStringExtra("UserAgent");

            // The tap sends the stop broadcast instead of opening a screen, so tapping ends the
            // stream.
            PendingIntent pendingStopServiceIntent = PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext().getPackageName() + ".receiver.ProxyServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ProxyService")
                    .setTicker(getString(R.string.proxy_service_notification_ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.proxy_service_notification_content))
                    .setSmallIcon(R.drawable.notification_stream16)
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
                    NotificationChannel channel = new NotificationChannel("ProxyService", "Proxy Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Foreground ID 6 ties the notification to the service; stopForeground(true) in
            // onDestroy removes it.
            startForeground(6, notification);

            Intent showDialogIntent = new Intent();
            // Broadcasts the package-prefixed showDialog action before the proxy is set up.
            showDialogIntent.setAction(getApplicationContext().getPackageName() + ".receiver.showDialog");
            sendBroadcast(showDialogIntent);

            // A new start replaces the proxy and locks of an earlier one
            if(proxy != null) {
                proxy.stop();
            }
            if((wakeLock != null) && (wakeLock.isHeld())) {
                wakeLock.release();
            }
            if((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if(powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ProxyServiceWakeLock");

                if (!wakeLock.isHeld()) {
                    // Times out after 24 h (24*60*60*1000 = 86,400,000 ms). After that the system
                    // drops the wake lock even if onDestroy never runs.
                    wakeLock.acquire(24 * 60 * 60 * 1000L);
                }
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ProxyServiceWifiLock");

                if (!wifiLock.isHeld()) {
                    // A single acquire, matched by the release in onDestroy or at the next start.
                    wifiLock.acquire();
                    wifiLock.setReferenceCounted(true);
                }
            }

            // The earlier proxy is stopped above before this one is created on the same port.
            proxy = new HlsProxyServer(this, 3490, mediaUrl, requestHeaders, userAgent);
            proxy.start();

            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getApplicationContext().getPackageName() + ".receiver.ProxyServiceStop");
            // Registered on every start with the permission from AppUtils.broadcastPermission.
            // onDestroy unregisters once, inside a try.
            registerReceiver(stopReceiver, stopFilter, AppUtils.broadcastPermission(this), null);
        }

        // Not restarted with a null intent after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the proxy before releasing the Wi-Fi and wake locks that kept it reachable.
        if(proxy != null){
            proxy.stop();
            proxy = null;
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
}
