/*
 * Runs media playback as an Android foreground service, driven by the extras of the intent that
 * starts it. Each start broadcasts a "started" status, posts a notification whose tap sends the
 * stop broadcast, and builds a new player through the ExoPlayer library before handing it to
 * NetworkUtils.preparePlayer. If CastCommunicationService has a connected device and the HeadSet
 * extra is "true", the service follows that device's play state and checks its position once a
 * second on the main thread. Otherwise it polls the media URL's page title every 10 s. onDestroy
 * releases the player, timers, subscription and receivers, then broadcasts "stopped".
 */
package com.cyrino.chromecast.playertype;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.d.a;
import com.google.android.exoplayer2.d.c;
import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.v;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.cyrino.chromecast.functions.PageTitleFetcher;
import com.cyrino.chromecast.service.CastCommunicationService;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundPlayer extends Service {
    /**
     * Static, so it is readable without a service reference and shared by every instance; each
     * start overwrites it, with null when the MediaName extra is absent.
     */
    public static String mediaName = "";
    /**
     * Starts as a resource text on each start, then is replaced from the title worker thread by
     * each fetched and re-decoded page title.
     */
    public static String fullTitle = "";
    /**
     * Last telephony state the phone receiver acted on; it acts only when a broadcast carries a
     * different state. Being static, it outlives an instance until onDestroy resets it.
     */
    private static String phoneState;
    /**
     * Replaced on each start; the previous player first gets j() and then i(), the same pair
     * onDestroy calls.
     */
    private ac player;

    private String mediaNo, mediaUrl, mediaType, headers, userAgent;

    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * positionTimer is created once per instance and becomes null in onDestroy; titleTimer is
     * replaced by every fetchTitle call.
     */
    private Timer positionTimer = new Timer(), titleTimer = new Timer();
    /**
     * -1 until the cast device reports, then the ordinal of its PlayStateStatus; syncPosition acts
     * only on ordinals 2, 3 and 4.
     */
    private int playState = -1;
    /**
     * isReady is set by player state 3 and cleared only in onDestroy, so delayed callbacks can
     * check it. skipNextPause makes the first tick with ordinal 3 after a nudge skip its
     * player.a(false). titleFetching stops ticks from starting a second fetch thread.
     */
    private boolean isReady = false, skipNextPause = false, titleFetching = false;
    /**
     * Kept so onDestroy can unsubscribe from the device's play-state updates.
     */
    private ServiceSubscription<MediaControl.PlayStateListener> playStateSubscription;

    /**
     * Registered for the same stop action the notification's PendingIntent sends, so tapping the
     * notification stops the service and triggers onDestroy.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, BackgroundPlayer.class));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start and stop the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all setup and just returns START_NOT_STICKY.
        if (intent != null) {
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            String autoStart = intent.getStringExtra("AutoStart");
            // Flags arrive as strings; a missing AutoStart defaults to "false" and is passed on
            // unchanged to preparePlayer.
            if (autoStart == null)
                autoStart = "false";

            String isBluetooth = intent.getStringExtra("HeadSet");
            // Only the exact string "true" enables the cast-sync branch below.
            if (isBluetooth == null)
                isBluetooth = "false";

            fullTitle = getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge);

            // Listeners match the action built from the package name; the same four extras are
            // sent again with "playing" and "stopped".
            Intent statusIntent = new Intent();
            statusIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            statusIntent.putExtra("MediaNo", mediaNo);
            statusIntent.putExtra("MediaName", mediaName);
            statusIntent.putExtra("FullTitle", fullTitle);
            statusIntent.putExtra("Status", "started");
            sendBroadcast(statusIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(getPackageName() + ".receiver.BackgroundPlayerStop"),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id "BackgroundPlayer" must equal the one created below on Android O and
            // later, or the notification has no channel there.
            notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer")
                    .setTicker(getString(R.style.Widget_AppCompat_Spinner))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.style.Widget_AppCompat_SeekBar))
                    .setSmallIcon(R.drawable.icon_notification)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Creating a channel that already exists with this id does nothing, so
                    // repeating it on each start is harmless.
                    notificationManager.createNotificationChannel(new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN));
                }
            }
            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being cleared while the service runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 1 is reused by fetchTitle, so each repost replaces this notification instead of
            // adding one.
            startForeground(1, notification);


            // The three objects are chained, each built from the one before; the last is passed
            // with this context to create the player.
            final i bandwidthMeter = new i();

            final a.a_2 videoTrackSelectionFactory =
                    new a.a_2(
                            bandwidthMeter);
            final c trackSelector =
                    new c(
                            videoTrackSelectionFactory);
            // A new start replaces the player of an earlier one
            if (player != null) {
                player.j();
                player.i();
            }
            player = com.google.android.exoplayer2.i.a(this, trackSelector);

            // Of the listener's callbacks only the state callback and the error callback act; the
            // rest are empty.
            player.a(new v.b() {
                @Override
                public void b(boolean shuffleModeEnabled) {

                }

                @Override
                public void a(boolean isLoading) {

                }


                @Override
                public void a(boolean playWhenReady, int state) {
                    String filename;
                    switch (state) {
                        case 3:
                            isReady = true;
                            break;
                        case 4:
                            filename = URLUtil.guessFileName(mediaUrl, null, null);
                            if (filename.endsWith(".bin") || filename.endsWith(".ts")) {
                                NetworkUtils.preparePlayer(BackgroundPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                            } else {
                                stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                            }
                            break;
                    }
                }

                @Override
                public void a_(int reason) {

                }

                @Override
                public void b(int repeatMode) {

                }

                @Override
                public void a(t playbackParameters) {

                }

                @Override
                public void a(ExoPlaybackException exoPlaybackException) {
                    // Any playback error stops the service, which runs onDestroy.
                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                }

                @Override
                public void a(com.google.android.exoplayer2.source.v arg0, g arg1) {

                }

                @Override
                public void a(ad arg0, Object arg1, int arg2) {

                }

                @Override
                public void a() {
                }
            });

            // Runs on both branches below, before any cast sync or title polling starts.
            NetworkUtils.preparePlayer(this, player, mediaUrl, mediaType, headers, userAgent, autoStart);

            // All three conditions are needed; otherwise the service only polls the title.
            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() && isBluetooth.equals("true")) {
                final MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                if (mediaControl != null) {
                    // The one-off read seeds playState and the subscription keeps it current; on
                    // error playState keeps its last value, -1 if never set.
                    mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus object) {
                            updatePlayState(object);
                        }

                        @SuppressWarnings("UnusedParameters")
                        public void updatePlayState(MediaControl.PlayStateStatus newState) {
                            playState = newState.ordinal();
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });
                    playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {

                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus object) {
                            updatePlayState(object);
                        }

                        @SuppressWarnings("UnusedParameters")
                        public void updatePlayState(MediaControl.PlayStateStatus newState) {
                            playState = newState.ordinal();
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });

                    // Polls once a second after a 1 s delay. The Timer's thread hands each poll to
                    // the main thread, which alone drives the player.
                    positionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    syncPosition(mediaControl);
                                }
                            });
                        }
                    }, 1000, 1000);
                }
            } else {
                // Title polling runs only when the cast-sync branch is not taken.
                fetchTitle();
            }

            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");
            // Only broadcasters holding the permission from AppUtils.broadcastPermission are
            // delivered to this receiver.
            registerReceiver(stopReceiver, stopFilter, AppUtils.broadcastPermission(this), null);

            // Phone call state
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // Registered without a permission; phone-state broadcasts reach it on each change.
            registerReceiver(phoneStateReceiver, intentFilter);
        }
        // After the system kills the service it is not recreated until something starts it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs on the main thread once a second and branches on the cast device's play-state ordinal.
     * Ordinal 2 compares positions, 3 calls player.a(false), and 4 realigns. Every other value,
     * including the initial -1, does nothing.
     */
    private void syncPosition(final MediaControl mediaControl) {
        switch (playState) {
            case 2:
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(Long object) {
                        setPosition(object);
                    }

                    @SuppressWarnings("UnusedParameters")
                    public void setPosition(final Long position) {
                        if (isReady) {
                            // difference is the device's reported position minus player.o(). With
                            // device 10000 and player.o() 6000 it is 4000, above 3000, so the
                            // large-gap branch runs.
                            long difference = position - player.o();
                            if (Math.abs(difference) > 3000) {
                                // After the device pause succeeds, a 1 s delay passes and then
                                // player.a(position + 1000), 11000 in the example, and
                                // player.a(false) are called. new Handler() uses the callback
                                // thread's looper, so that thread must have one.
                                mediaControl.pause(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Rechecked after the delay because onDestroy may
                                                // have cleared isReady in the meantime.
                                                if (isReady) {
                                                    player.a(position + 1000);
                                                    player.a(false);
                                                }
                                            }
                                        }, 1000);
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {
                                    }
                                });
                            } else if (difference >= 500) {
                                skipNextPause = true;
                                mediaControl.pause(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        player.a(true);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mediaControl.play(null);
                                            }
                                        }, difference);
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {
                                    }
                                });
                            } else if (difference < 100) {
                                player.a(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isReady) {
                                            player.a(true);
                                        }
                                    }
                                }, Math.abs(200 - difference));
                            }
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
                break;
            case 3:
                // The flag is cleared once, so only the first tick after a nudge skips the call.
                if (skipNextPause) {
                    skipNextPause = false;
                } else {
                    if (isReady) {
                        // player.a(false) is called only while player.e() returns true.
                        if (player.e()) {
                            player.a(false);
                        }
                    }
                }
                break;
            // Compares the unboxed position with player.o(). If they differ and player.e() is
            // true, a position of 20000 gives player.a(21000). player.a(false) follows whenever
            // the player is ready.
            case 4:
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(Long object) {
                        setPosition(object);
                    }

                    @SuppressWarnings("UnusedParameters")
                    public void setPosition(final Long position) {
                        if (isReady) {
                            if (player.o() != position) {
                                if (player.e()) {
                                    player.a(position + 1000);
                                }
                            }
                            player.a(false);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Polling needs both checks: URLUtil.isHttpUrl accepts only http: URLs, so https media gets no
     * title, and Patterns.WEB_URL must match the whole string.
     */
    private void fetchTitle() {
        if (URLUtil.isValidUrl(mediaUrl) && URLUtil.isHttpUrl(mediaUrl)) {
            if (Patterns.WEB_URL.matcher(mediaUrl).matches()) {
                final PageTitleFetcher fetcher = new PageTitleFetcher(mediaUrl);
                // Retries every 10 s from time 0 until a failure cancels the timer or the service
                // is destroyed. A new start replaces the polling of an earlier one, also after a
                // failure cleared it.
                if (titleTimer != null) {
                    titleTimer.cancel();
                }
                titleTimer = new Timer();
                titleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!titleFetching) {
                            titleFetching = true;
                            // The network fetch runs on its own thread. Ticks that arrive while it
                            // runs see titleFetching and skip, so at most one fetch runs at a
                            // time.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        fetcher.fetch();

                                        fullTitle = fetcher.getTitle();

                                        if (!fullTitle.equals("")) {
                                            // The title's characters are turned back into
                                            // ISO-8859-1 bytes and decoded two ways. "Ã©" gives
                                            // bytes C3 A9, which as UTF-8 become the single "é".
                                            // Characters outside ISO-8859-1 turn into '?' bytes
                                            // first.
                                            String asUtf8 = new String(fullTitle.getBytes("ISO-8859-1"), "UTF-8");
                                            String asIso88599 = new String(fullTitle.getBytes("ISO-8859-1"), "ISO-8859-9");
                                            // A shorter UTF-8 result means multibyte sequences
                                            // were merged, so it is kept; otherwise the ISO-8859-9
                                            // decoding is used.
                                            if (asUtf8.length() < fullTitle.length())
                                                fullTitle = asUtf8;
                                            else
                                                fullTitle = asIso88599;
                                        } else {
                                            // An empty title is replaced by a resource text, so
                                            // "playing" is still broadcast with a value.
                                            fullTitle = getString(R.style.Widget_AppCompat_SeekBar_Discrete);
                                        }
                                        Intent statusIntent = new Intent();
                                        statusIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
                                        statusIntent.putExtra("MediaNo", mediaNo);
                                        statusIntent.putExtra("MediaName", mediaName);
                                        statusIntent.putExtra("FullTitle", fullTitle);
                                        // Sent after every successful fetch, so listeners get
                                        // "playing" every 10 s while polling lasts.
                                        statusIntent.putExtra("Status", "playing");
                                        sendBroadcast(statusIntent);
                                    } catch (Exception | OutOfMemoryError ignored) {
                                        if (titleTimer != null) {
                                            titleTimer.cancel();
                                            titleTimer = null;
                                        }
                                    } finally {
                                        // Runs after success and failure alike. It reposts
                                        // notification id 1 with the original content text and
                                        // releases titleFetching for the next tick.
                                        notificationBuilder.setContentText(getString(R.style.Widget_AppCompat_SeekBar));
                                        notification = notificationBuilder.build();
                                        notification.flags |= Notification.FLAG_NO_CLEAR;
                                        startForeground(1, notification);
                                        titleFetching = false;
                                    }
                                }
                            }).start();
                        }
                    }
                }, 0, 10000);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            // Cleared before the player is released so delayed handler callbacks that check
            // isReady skip the player.
            isReady = false;
            player.j();
            player.i();
        }

        if (positionTimer != null) {
            positionTimer.cancel();
            // Nulling both timers keeps a repeated onDestroy from cancelling twice.
            positionTimer = null;
        }

        if (titleTimer != null) {
            titleTimer.cancel();
            titleTimer = null;
        }

        if (playStateSubscription != null)
            playStateSubscription.unsubscribe();

        if (phoneState != null && !phoneState.equals("")) {
            // Reset so a later instance reacts to the first phone state it receives.
            phoneState = "";
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as after a start with a null intent; the catch keeps teardown going.
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // true also removes the notification posted under id 1.
        stopForeground(true);
        Intent statusIntent = new Intent();
        statusIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        statusIntent.putExtra("MediaNo", mediaNo);
        statusIntent.putExtra("MediaName", mediaName);
        // The title is sent empty here, unlike the "started" and "playing" broadcasts.
        statusIntent.putExtra("FullTitle", "");
        statusIntent.putExtra("Status", "stopped");
        sendBroadcast(statusIntent);
    }

    /**
     * Acts only on a change of state. RINGING calls player.a(false) and IDLE calls player.a(true);
     * OFFHOOK is only recorded. So RINGING, then OFFHOOK, then IDLE gives a(false), then a(true).
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    if (state != null && !state.equals(phoneState)) {
                        phoneState = state;

                        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            if (player != null) {
                                player.a(false);
                            }
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            if (player != null) {
                                player.a(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are only printed, so a bad broadcast leaves the service and phoneState
                // as they were.
                e.printStackTrace();
            }
        }
    };
}
