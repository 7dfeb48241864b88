/*
 * Keeps a connected cast device under control from a foreground service while media plays on it.
 * Each start with a connected device replaces any earlier wake and Wi-Fi locks, media session,
 * subscriptions and poll timer. It then tracks the device's play state through a subscription and
 * a 2.5-second poll, and mirrors that state into a notification whose buttons broadcast play/pause
 * and stop back to this service. System volume requests go through a remote media session and map
 * the device's 0–1 volume onto a 25-step scale. The poll stops the service once the device
 * disconnects, and onDestroy releases everything and stops the companion media services.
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
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.activity.Splash;

import java.util.Timer;
import java.util.TimerTask;

public class CastCommunicationService extends Service {
    /**
     * Set while a poll's getPlayState request is outstanding, so a slow device gets at most one
     * query at a time; both callbacks clear it.
     */
    private boolean playStateQueryPending = false;
    // -1 = unknown, 10 = the device cannot report its play state
    private int playState = -1;
    /**
     * Held from a start until the next start or onDestroy; the wake lock keeps the CPU running and
     * the Wi-Fi lock keeps the radio at full performance while the screen is off.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Kept so that a later start or onDestroy can unsubscribe; it stays null when the device lacks
     * the matching subscribe capability.
     */
    private ServiceSubscription playStateSubscription;
    private ServiceSubscription volumeSubscription;

    /**
     * Static and public, so it must be assigned from outside before the service starts; every
     * handler re-checks it for null and connection, because the device can drop at any time.
     */
    public static ConnectableDevice connectedDevice;
    /**
     * Runs the play state poll on its own thread; it is cancelled on a restart and in onDestroy.
     */
    private Timer pollTimer;
    /**
     * Created only on Lollipop and later; it routes system volume requests to the volume provider
     * instead of a local stream.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Binding is not supported; the service is driven only through start intents and its two
     * broadcast receivers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unless the intent is non-null and connectedDevice is connected, nothing is set up and the
     * method only returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!= null && connectedDevice!=null && connectedDevice.isConnected()) {
            // Goes foreground first with the current play state; on a first start that is -1, so
            // the play/pause button stays hidden until a state arrives.
            startForeground(100, buildNotification(playState));

            // A new start replaces the poller, locks, session and subscriptions of an earlier one
            if(pollTimer != null) pollTimer.cancel();
            // Releasing before replacing keeps the old session, locks and subscriptions from
            // staying active alongside the new ones.
            if(mediaSession != null) mediaSession.release();
            if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if(playStateSubscription != null) playStateSubscription.unsubscribe();
            if(volumeSubscription != null) volumeSubscription.unsubscribe();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(pm != null) {
                // The timeout of 86400000 ms (24 hours) bounds the wake lock if onDestroy never
                // runs.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CastCommunicationServiceWakeLock");
                if(!wakeLock.isHeld()) wakeLock.acquire(86400000);
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "CastCommunicationServiceWifiLock");
                if(!wifiLock.isHeld()) { wifiLock.acquire();
                    wifiLock.setReferenceCounted(true); }
            }

            // A push subscription is preferred; without one, playState becomes 10 at once and the
            // notification shows play/pause in that mode.
            boolean hasPlayStateSubscribe = connectedDevice.hasCapability("MediaControl.PlayState.Subscribe");
            final MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
            if(mediaControl != null) {
                if(hasPlayStateSubscribe)
                    playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
                        @Override
                        public void onError(ServiceCommandError error) {}

                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus object) {
                            handlePlayState(object);
                        }

                        public void handlePlayState(MediaControl.PlayStateStatus playStateStatus) {

                            // Compares the enum ordinal with the stored int: a report of ordinal 2
                            // while playState is 2 does nothing, while ordinal 3 stores 3 and
                            // redraws the notification.
                            if(playState != playStateStatus.ordinal()) {
                                playState = playStateStatus.ordinal();
                                updateNotification(playState);
                            }
                        }
                    });
                else { // no play state subscription, mark the play state as unsupported
                    playState = 10;
                    updateNotification(playState);
                }
            }

            // Absolute control with a maximum of 25 steps, starting at 3 until the device's real
            // volume arrives; the device works in 0.0–1.0, so every conversion multiplies or
            // divides by 25.
            final VolumeProviderCompat volumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25, 3) {
                @Override
                public void onAdjustVolume(final int direction) {
                    if (connectedDevice != null && connectedDevice.isConnected()) {
                        boolean hasVolumeGet = connectedDevice.hasCapability("VolumeControl.Get");
                        boolean hasVolumeSet = connectedDevice.hasCapability("VolumeControl.Set");
                        final VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
                        if (volumeControl != null && hasVolumeGet && hasVolumeSet) {
                            volumeControl.getVolume(new VolumeControl.VolumeListener() {
                                @Override
                                public void onError(ServiceCommandError error) {}

                                @Override
                                public void onSuccess(Float object) {
                                    handleVolume(object);
                                }

                                public void handleVolume(Float volume) {
                                    // Example: a device volume of 0.5 gives step (int)12.5 = 12;
                                    // pressing up sets 13 and sends 13/25 = 0.52. Up at step 25 or
                                    // down at step 0 leaves the provider's current step as it is,
                                    // and that step is sent.
                                    if (direction > 0) {
                                        if ((int) (volume * 25) < 25)
                                            setCurrentVolume((int) (volume * 25) + 1);
                                    } else if (direction < 0) {
                                        if ((int) (volume * 25) > 0)
                                            setCurrentVolume((int) (volume * 25) - 1);
                                    }
                                    // A direction of 0 only queries, so nothing is sent to the
                                    // device.
                                    if (direction != 0)
                                        volumeControl.setVolume((float) getCurrentVolume() / 25f, null);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onSetVolumeTo(int volume) {
                    super.onSetVolumeTo(volume);
                    if (connectedDevice != null && connectedDevice.isConnected()) {
                        boolean hasVolumeSet = connectedDevice.hasCapability("VolumeControl.Set");
                        final VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
                        if (volumeControl != null && hasVolumeSet) {
                            setCurrentVolume(volume);
                            volumeControl.setVolume((float) getCurrentVolume() / 25f, null);
                        }
                    }
                }
            };

            // Seeds the provider with the device's current level, then follows changes made
            // elsewhere; values are truncated, so 0.47 × 25 = 11.75 shows as step 11.
            boolean hasVolumeGet = connectedDevice.hasCapability("VolumeControl.Get");
            boolean hasVolumeSubscribe = connectedDevice.hasCapability("VolumeControl.Subscribe");
            final VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
            if(volumeControl != null) {
                if(hasVolumeGet) {
                    volumeControl.getVolume(new VolumeControl.VolumeListener() {
                        @Override
                        public void onError(ServiceCommandError error) {}

                        @Override
                        public void onSuccess(Float object) {
                            handleVolume(object);
                        }

                        public void handleVolume(Float volume) {
                            volumeProvider.setCurrentVolume((int) (volume * 25f));
                        }
                    });
                }

                if(hasVolumeSubscribe) {
                    volumeSubscription = volumeControl.subscribeVolume(new VolumeControl.VolumeListener() {
                        @Override
                        public void onError(ServiceCommandError error) {}

                        @Override
                        public void onSuccess(Float object) {
                            handleVolume(object);
                        }

                        public void handleVolume(Float volume) {
                            volumeProvider.setCurrentVolume((int) (volume * 25f));
                        }
                    });
                }
            }

            // The session's playback state is fixed at playing here and is not changed by the
            // poll; only the notification tracks the real play state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession = new MediaSessionCompat(this, "CastCommunicationService");
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                        .build());
                // Remote playback sends volume changes on this session to volumeProvider.
                mediaSession.setPlaybackToRemote(volumeProvider);
                mediaSession.setActive(true);
            }

            // The first run is immediate (delay 0), then one runs every 2500 ms.
            pollTimer = new Timer();
            pollTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // stopService leads to onDestroy, which cancels this timer.
                            if (connectedDevice == null || !connectedDevice.isConnected()) {
                                stopService(new Intent(CastCommunicationService.this, CastCommunicationService.class));
                            }else {
                                // Checked on every tick because capabilities are read fresh from
                                // the device each time.
                                boolean hasPlayState = connectedDevice.hasCapability("MediaControl.PlayState");
                                final MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
                                if(mediaControl != null) {
                                    if (hasPlayState) {
                                        // Skips this tick while the previous query is unanswered,
                                        // so queries don't pile up on a slow device.
                                        if (!playStateQueryPending) {
                                            playStateQueryPending = true;
                                            mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                                                @Override
                                                public void onError(ServiceCommandError error) {
                                                    // Clearing the flag on error too lets the next tick
                                                    // retry; otherwise one failure would stop polling
                                                    // for good.
                                                    playStateQueryPending = false;
                                                }

                                                @Override
                                                public void onSuccess(MediaControl.PlayStateStatus object) {
                                                    handlePlayState(object);
                                                }

                                                public void handlePlayState(MediaControl.PlayStateStatus playStateStatus) {
                                                    playStateQueryPending = false;
                                                    if (playState != playStateStatus.ordinal()) {
                                                        playState = playStateStatus.ordinal();
                                                        updateNotification(playState);
                                                    }
                                                }
                                            });
                                        }
                                    } else { // !hasPlayState
                                        // Redraws only on the first switch to 10.
                                        if (playState != 10) {
                                            playState = 10;
                                            updateNotification(playState);
                                        }
                                    }
                                }
                            }
                        }
                    }, 0L, 2500L);

            // Each action is prefixed with the package name and matches a PendingIntent in
            // buildNotification; the app's broadcast permission restricts senders to holders of
            // that permission.
            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName() + ".receiver.CastCommunicationServiceStop");
            registerReceiver(stopReceiver, stopFilter, AppUtils.broadcastPermission(this), null);

            IntentFilter playPauseFilter = new IntentFilter();
            playPauseFilter.addAction(getPackageName() + ".receiver.CastCommunicationServicePlayPause");
            registerReceiver(playPauseReceiver, playPauseFilter, AppUtils.broadcastPermission(this), null);
        }

        // Not sticky: if the process is killed, the system does not recreate the service to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Runs after stopService from any path. It cancels the timer first so no poll fires during
     * teardown, asks a still-connected device to stop, stops the companion services, then releases
     * locks, subscriptions and receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        if(mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        // Stop, back key and disconnect are asynchronous, so their callbacks may arrive after this
        // method returns.
        if (connectedDevice!=null && connectedDevice.isConnected()) stopPlayback(this);

        stopService(new Intent(this, TranscodeService.class));
        stopService(new Intent(this, ProxyService.class));
        stopService(new Intent(this, LocalMediaService.class));
        stopService(new Intent(this, FFmpegTranscodeService.class));

        if(wifiLock != null&& wifiLock.isHeld()) wifiLock.release();
        if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        if(playStateSubscription != null) playStateSubscription.unsubscribe();
        if(volumeSubscription != null) volumeSubscription.unsubscribe();

        // unregisterReceiver throws if the receiver was never registered, which happens when
        // onStartCommand skipped its connected branch.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
                e.printStackTrace();
        }

        try {
            unregisterReceiver(playPauseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passing true removes the notification along with the foreground status.
        stopForeground(true);
    }

    /**
     * A fresh notification is built on every call; only the play/pause image and the device name
     * vary.
     */
    private Notification buildNotification(int playStateStatus) {
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), 2131427424);

        // Both broadcasts use request code 0, but their actions differ, so they remain distinct
        // PendingIntents.
        PendingIntent playPauseIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this.getPackageName() + ".receiver.CastCommunicationServicePlayPause"), 0);
        remoteViews.setOnClickPendingIntent(R.id.play_pause, playPauseIntent);
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this.getPackageName() + ".receiver.CastCommunicationServiceStop"), 0);
        remoteViews.setOnClickPendingIntent(R.id.stop, stopIntent);

        Intent toLaunch = new Intent(this, Splash.class);
        PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLaunch, 0);

        // Ordinals 4, 10 and 3 show one image and 2 shows another; -1 or any other value hides the
        // button, so a device with no known state shows only stop.
        switch(playStateStatus) {
            case 4:
            case 10:
                remoteViews.setViewVisibility(R.id.play_pause, View.VISIBLE);
                remoteViews.setImageViewResource(R.id.play_pause, 2131165551);
                break;
            case 2:
                remoteViews.setViewVisibility(R.id.play_pause, View.VISIBLE);
                remoteViews.setImageViewResource(R.id.play_pause, 2131165548);
                break;
            case 3:
                remoteViews.setViewVisibility(R.id.play_pause, View.VISIBLE);
                remoteViews.setImageViewResource(R.id.play_pause, 2131165551);
                break;
            default:
                remoteViews.setViewVisibility(R.id.play_pause, View.GONE);
        }

        // Falls back to "Unknown" when there is no device or it has no friendly name.
        remoteViews.setTextViewText(R.id.device_name, this.getString(R.style.Base_Widget_AppCompat_RatingBar,
                connectedDevice!=null && connectedDevice.getFriendlyName()!=null?
                        connectedDevice.getFriendlyName():"Unknown"));

        // The channel id must match the channel created below for Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CastCommunicationService")
                .setSmallIcon(2131165562)
                .setContent(remoteViews)
                .setContentIntent(intentBack)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // Creating a channel that already exists does not replace it, so this call is repeated on
        // every rebuild without resetting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(new NotificationChannel("CastCommunicationService", "Cast Communication Service", NotificationManager.IMPORTANCE_MIN));
        }
        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Calling startForeground again with the same id 100 replaces the notification already shown.
     */
    private void updateNotification(int playStateStatus) {
        startForeground(100, buildNotification(playStateStatus));
    }

    /**
     * Handles the stop button; stopPlayback ends with a disconnect and stopService.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            stopPlayback(context);
        }
    };

    /**
     * Toggles by the last known playState. 2 sends pause and records 3 on success, 3 sends play
     * and records 2, 10 sends play without waiting for a reply, and -1 or any other value does
     * nothing.
     */
    BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (connectedDevice!=null && connectedDevice.isConnected()) {
                final MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
                if(mediaControl != null) {
                    switch (playState) {
                        case 2:
                            mediaControl.pause(new ResponseListener<Object>() {
                                @Override
                                public void onError(ServiceCommandError error) {
                                }

                                @Override
                                public void onSuccess(Object object) {
                                    // The state is updated locally on success, so the icon flips
                                    // before the next poll or subscription event confirms it.
                                    if (playState != 3) {
                                        playState = 3;
                                        updateNotification(playState);
                                    }
                                }
                            });
                            break;
                        case 10:
                            mediaControl.play(null);
                            break;
                        case 3:
                            mediaControl.play(new ResponseListener<Object>() {
                                @Override
                                public void onError(ServiceCommandError error) {
                                }

                                @Override
                                public void onSuccess(Object object) {
                                    if (playState != 2) {
                                        playState = 2;
                                        updateNotification(playState);
                                    }
                                }
                            });
                            break;
                    }
                }
            }
        }
    };

    /**
     * Sends a back key if the device supports it, then in every outcome disconnects and stops this
     * service; if the device is already gone, it only stops the service.
     */
    private void stopCastSession(final Context context) {
        if (connectedDevice!=null && connectedDevice.isConnected()) {
            boolean hasKeyBack = connectedDevice.hasCapability("KeyControl.Back");
            final KeyControl keyControl = connectedDevice.getCapability(KeyControl.class);
            if(keyControl != null && hasKeyBack) {
                keyControl.back(new ResponseListener<Object>() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        // Re-checked because the device may have dropped while the key press was
                        // in flight.
                        if (connectedDevice != null && connectedDevice.isConnected()) connectedDevice.disconnect();
                        context.stopService(new Intent(context, CastCommunicationService.class));
                    }

                    @Override
                    public void onSuccess(Object object) {
                        if (connectedDevice != null && connectedDevice.isConnected()) connectedDevice.disconnect();
                        context.stopService(new Intent(context, CastCommunicationService.class));
                    }
                });
            }else {
                connectedDevice.disconnect();
                context.stopService(new Intent(context, CastCommunicationService.class));
            }
        }else {
            context.stopService(new Intent(context, CastCommunicationService.class));
        }
    }

    /**
     * First step of shutdown: stop the media, then hand off to stopCastSession whether stop
     * succeeded or failed, so a failing command still ends the session.
     */
    private void stopPlayback(final Context context) {

        if (connectedDevice!=null && connectedDevice.isConnected()) {
            final MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
            if(mediaControl != null) {
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        stopCastSession(context);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        stopCastSession(context);
                    }
                });
            }else {
                stopCastSession(context);
            }
        } else {
            context.stopService(new Intent(context, CastCommunicationService.class));
        }
    }
}
