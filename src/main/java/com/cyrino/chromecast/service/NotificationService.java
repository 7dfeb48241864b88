/*
 * Shows one notification described by the start intent's extras and reports to a feedback endpoint
 * when it is received and when it is opened. onStartCommand builds a tap broadcast tagged with
 * this instance's random key and passes it to loadImageAndNotify, which may fetch the icon image
 * before calling postNotification; it then registers two receivers. A tap fires the handler
 * broadcast, and clickReceiver checks the key, opens the app or the URI, and may send an "opened"
 * report before stopping the service. Dismissing the notification fires the clear broadcast, which
 * stopReceiver answers by stopping the service, and onDestroy unregisters both receivers.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.activity.Splash;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.HttpClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class NotificationService extends Service {

    /**
     * Random key created per service instance and put into the tap broadcast; clickReceiver
     * ignores handler broadcasts that do not carry exactly this string.
     */
    private final String handlerKey = UUID.randomUUID().toString();

    /**
     * Handles the clear broadcast, which is the delete intent built in postNotification and fires
     * when the user dismisses the notification, by stopping this service.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopService(new Intent(context, NotificationService.class));
        }
    };

    /**
     * Handles the tap broadcast built in onStartCommand. If the setUri extra is missing, equals
     * throws before any activity starts. If setNotificationID is missing, it throws after the
     * activity starts. In both cases the outer catch only prints the error, and the service is not
     * stopped on that path.
     */
    BroadcastReceiver clickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(intent != null && handlerKey.equals(intent.getStringExtra("setHandlerKey"))) {
                try {
                    final String notificationId = intent.getStringExtra("setNotificationID");
                    String uri = intent.getStringExtra("setUri");

                    Intent openIntent;

                    // The literal "startApp" opens the Splash activity; any other value is parsed
                    // as a URI and sent as ACTION_VIEW. Both branches add FLAG_ACTIVITY_NEW_TASK
                    // because startActivity is called from a receiver context, not from an
                    // activity.
                    if(uri.equals("startApp")) {
                        openIntent = new Intent(context, Splash.class);
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        openIntent = new Intent(Intent.ACTION_VIEW);
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openIntent.setData(Uri.parse(uri));
                    }

                    context.startActivity(openIntent);

                    // The opened report is sent only when the ID is non-empty and the start intent
                    // asked for it. It runs on a new thread because onReceive runs on the main
                    // thread, where network calls are not allowed. Both branches end by stopping
                    // the service: in the thread's finally block, or right away in the else
                    // branch.
                    if(!notificationId.equals("") && intent.getBooleanExtra("openedReport", false)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HashMap<String, String> params = new HashMap<>();

                                    params.put("Action", "opened");
                                    params.put("NotificationID", notificationId);
                                    params.put("Locale", Locale.getDefault().toString());
                                    // Unix time in whole seconds; for example, 1500000000123 ms
                                    // becomes "1500000000".
                                    params.put("Time", String.valueOf((System.currentTimeMillis() / 1000)));
                                    params.put("TimeZone", AppUtils.getTimeZone());
                                    params.put("Token", AppUtils.getToken(context));
                                    params.put("UserID", AppUtils.getUserId(context));

                                    HttpClient httpClient = new HttpClient();

                                    // The endpoint is two string resources joined and followed by
                                    // "/feedback.php". The returned text is compared with "error"
                                    // to decide whether to retry.
                                    String response = httpClient.fetchText(context.getString(R.style.Base_ThemeOverlay_AppCompat_ActionBar) + context.getString(R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar) + "/feedback.php", params, null, null);

                                    // Retry on the fallback host when the primary one fails
                                    if(response.equals("error")) {
                                        // The retry replaces only the first resource and keeps the
                                        // second part and the path. Its result is not checked.
                                        new HttpClient().fetchText( context.getString(R.style.Base_ThemeOverlay_AppCompat) + context.getString(R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar) + "/feedback.php", params, null, null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs whether the report succeeded, returned "error" or
                                    // threw, so the service stops once the tap has been handled.
                                    stopService(new Intent(context, NotificationService.class));
                                }
                            }
                        }).start();
                    } else {
                        stopService(new Intent(context, NotificationService.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For a null intent nothing is shown and no receiver is registered.
        if(intent != null) {
            String notificationId = intent.getStringExtra("setNotificationID");
            String ticker = intent.getStringExtra("setTicker");
            String contentIcon = intent.getStringExtra("setContentIcon");
            String contentTitle = intent.getStringExtra("setContentTitle");
            String contentText = intent.getStringExtra("setContentText");
            Boolean noClearEnabled = intent.getBooleanExtra("NoClearEnabled", false);
            Boolean isSoundEnabled = intent.getBooleanExtra("SoundEnabled", false);
            Boolean isVibrationEnabled = intent.getBooleanExtra("VibrationEnabled", false);
            Boolean openedReport = intent.getBooleanExtra("openedReport", false);
            Boolean receivedReport = intent.getBooleanExtra("receivedReport", false);
            String uri = intent.getStringExtra("setUri");

            // The action is the package name plus ".receiver.NotificationHandler", the same action
            // clickReceiver registers for. setPackage limits delivery to this app.
            Intent handleIntent = new Intent(getPackageName() + ".receiver.NotificationHandler");
            handleIntent.setPackage(getPackageName());
            handleIntent.putExtra("setHandlerKey", handlerKey);
            handleIntent.putExtra("setNotificationID", notificationId);
            handleIntent.putExtra("setUri", uri);
            handleIntent.putExtra("openedReport", openedReport);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts and
            // overwrites its extras. A tap on an older notification therefore carries the ID and
            // URI of the latest start.
            PendingIntent pendingHandleIntent = PendingIntent.getBroadcast(this, 0, handleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // When an icon is given, posting happens later in the image loader callback, after the
            // receivers below are registered.
            loadImageAndNotify(notificationId, ticker, contentIcon, contentTitle, contentText, pendingHandleIntent, noClearEnabled, isSoundEnabled, isVibrationEnabled, receivedReport);

            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName() + ".receiver.NotificationClear");
            // Both receivers require the permission returned by AppUtils.broadcastPermission, so
            // only senders holding it reach them. Each start registers the same receiver objects
            // again.
            registerReceiver(stopReceiver, stopFilter, AppUtils.broadcastPermission(this), null);

            IntentFilter handlerFilter = new IntentFilter();
            handlerFilter.addAction(getPackageName() + ".receiver.NotificationHandler");
            registerReceiver(clickReceiver, handlerFilter, AppUtils.broadcastPermission(this), null);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws when the receiver was never registered, for example after a
        // null-intent start. Separate try blocks keep one failure from skipping the other call.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(clickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadImageAndNotify(final String notificationId, final String ticker, String contentIcon, final String contentTitle, final String contentText, final PendingIntent contentIntent, final Boolean noClearEnabled, final Boolean isSoundEnabled, final Boolean isVibrationEnabled, final Boolean receivedReport) {
        // contentIcon must not be null. An empty string skips the fetch and posts without a large
        // icon.
        if(!contentIcon.equals("")) {
            // Priority 1 is the lowest Java thread priority, and LIFO runs the most recently
            // queued load first. The shared singleton is initialised with this configuration on
            // every call.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(1)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();

            ImageLoader.getInstance().init(config);

            // A failed load posts with a null image and a finished one with the loaded image, so the
            // notification is posted whether the load fails or succeeds.
            ImageLoader.getInstance().loadImage(contentIcon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    postNotification(notificationId, ticker, null, contentTitle, contentText, contentIntent, noClearEnabled, isSoundEnabled, isVibrationEnabled, receivedReport);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    postNotification(notificationId, ticker, loadedImage, contentTitle, contentText, contentIntent, noClearEnabled, isSoundEnabled, isVibrationEnabled, receivedReport);
                }
            });
        } else {
            postNotification(notificationId,ticker, null, contentTitle, contentText, contentIntent, noClearEnabled, isSoundEnabled, isVibrationEnabled, receivedReport);
        }
    }

    private void postNotification(final String notificationId, String ticker, Bitmap loadedImage, String contentTitle, String contentText, PendingIntent contentIntent, Boolean noClearEnabled, Boolean isSoundEnabled, Boolean isVibrationEnabled,  final Boolean receivedReport) {
        // Vibration timings in milliseconds, alternating off and on: wait 500, vibrate 500, wait
        // 500, vibrate 500.
        long[] pattern = {500,500,500,500};

        // When expanded, the big text style shows the whole title and text instead of the single
        // collapsed line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(contentText);
        bigTextStyle.setBigContentTitle(contentTitle);

        // Fires the clear broadcast that stopReceiver handles when the notification is swiped
        // away.
        Intent deleteIntent = new Intent(getPackageName() + ".receiver.NotificationClear");

        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel ID "MessagingService" must match the channel created below on Android O and
        // later, or the notification is not shown there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MessagingService")
                .setStyle(bigTextStyle)
                .setTicker(ticker)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(pendingDeleteIntent)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());

        // VISIBILITY_PUBLIC shows the full content on the lock screen. The API exists only from
        // Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if (loadedImage != null) {
            builder.setLargeIcon(loadedImage);
        }

        if (isVibrationEnabled) {
            builder.setVibrate(pattern);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            // The channel must exist before notify on O and later. Creating an existing ID again
            // changes only its name, not its importance.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("MessagingService", "Messaging Service", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = builder.build();

            // Flags and defaults are OR-ed straight into the built Notification's fields, so they
            // are set after build.
            if(noClearEnabled) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            if(isSoundEnabled) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            // The fixed ID 10 means each notification from this service replaces the previous one.
            notificationManager.notify(10, notification);

            // The received report follows notify on its own thread. It does not stop the service,
            // which keeps running until the notification is tapped or dismissed.
            if(notificationId != null && !notificationId.equals("") && receivedReport) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HashMap<String, String> params = new HashMap<>();

                            params.put("Action", "received");
                            params.put("NotificationID", notificationId);
                            params.put("Locale", Locale.getDefault().toString());
                            params.put("Time", String.valueOf((System.currentTimeMillis() / 1000)));
                            params.put("TimeZone", AppUtils.getTimeZone());
                            params.put("Token", AppUtils.getToken(NotificationService.this));
                            params.put("UserID", AppUtils.getUserId(NotificationService.this));

                            HttpClient httpClient = new HttpClient();

                            // Same endpoint and parameters as the opened report, with the Action
                            // "received".
                            String response = httpClient.fetchText(getString(R.style.Base_ThemeOverlay_AppCompat_ActionBar) + getString(R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar) + "/feedback.php", params, null, null);

                            // Retry on the fallback host when the primary one fails
                            if(response.equals("error")) {
                                // The retry keeps the second resource and the path and swaps only
                                // the first. Its result is ignored, and any exception is only
                                // printed.
                                new HttpClient().fetchText(getString(R.style.Base_ThemeOverlay_AppCompat) + getString(R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar) + "/feedback.php", params, null, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns null, so no client can bind.
        return null;
    }
}
