/*
 * Shows a panel for media playing on the device held in CastCommunicationService.connectedDevice,
 * polled every 5 seconds while the fragment is resumed. Each poll runs on the UI thread. It asks
 * for the play state, sets the play/pause icon from its ordinal, then asks for media info and
 * shows the title. The panel hides on errors, on disconnection, or when the state ordinal is 5.
 * The play button toggles pause and play based on the last polled state, and tapping the panel
 * opens PlaybackController. While resumed, the fragment also shows a dialog on
 * "<package>.receiver.showDialog" broadcasts that can lead to the BatteryOptimization screen.
 */
package com.cyrino.chromecast.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.activity.BatteryOptimization;
import com.cyrino.chromecast.activity.PlaybackController;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.service.CastCommunicationService;

import java.util.Timer;
import java.util.TimerTask;

public class CastControllerFragment extends Fragment {
    /**
     * True while a media-info request is outstanding; later timer ticks skip the request until its
     * success or error callback clears the flag.
     */
    private boolean isGetMediaInfo = false;
    /**
     * The same guard, for play-state requests.
     */
    private boolean isGetPlayState = false;
    private TextView mediaName;
    /**
     * Created in onResume, then cancelled and nulled in onPause, so at most one poll timer runs
     * per resume.
     */
    private Timer castTimer;
    // ordinal of the last PlayStateStatus, or 10 when the device does not report its play state
    private int currentPlayerState = -1;
    private ImageButton playButton;
    private RelativeLayout castControllerRelativeLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cast_controller, container, false);
        castControllerRelativeLayout = view.findViewById(R.id.castControllerRelativeLayout);
        // Hidden until a poll confirms a connected device with something to show.
        castControllerRelativeLayout.setVisibility(View.GONE);
        castControllerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), PlaybackController.class));
            }
        });

        //----- Play Button
        playButton = view.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks do nothing unless a device is connected and offers MediaControl.
                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                    final MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                    if (mediaControl != null) {
                        // Ordinal 2 is treated as playing and sends pause, 3 is treated as paused
                        // and sends play, and 10 means the state is not reported; any other value,
                        // including the initial -1, is ignored.
                        switch (currentPlayerState) {
                            case 2:
                                mediaControl.pause(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        // The icon and state change only after the device
                                        // confirms, and the check skips a redundant update when a
                                        // poll already recorded the new state. Errors leave both
                                        // unchanged.
                                        if (currentPlayerState != 3) {
                                            currentPlayerState = 3;
                                            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                                        }
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {

                                    }
                                });
                                break;
                            case 3:
                                mediaControl.play(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        if (currentPlayerState != 2) {
                                            currentPlayerState = 2;
                                            playButton.setImageResource(R.drawable.ic_pause_black_24dp);
                                        }
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {

                                    }
                                });
                                break;
                            // Without play-state reporting the button cannot tell paused from
                            // playing, so it only sends play, with no listener, and keeps the play
                            // icon.
                            case 10:
                                playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                                mediaControl.play(null);
                                break;
                        }
                    }
                }
            }
        });


        //----- mediaName
        mediaName = view.findViewById(R.id.mediaName);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled Timer cannot be rescheduled, so each resume creates a new one; ticks start
        // at once and repeat every 5000 ms.
        castTimer = new Timer();
        castTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // getActivity returns null once the fragment is detached, and that tick then does
                // nothing. The work moves to the UI thread because it touches views and the guard
                // fields.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                                // Capability support is checked by its string name, separately
                                // from whether a MediaControl object is available.
                                boolean hasPlayStateCapability = CastCommunicationService.connectedDevice.hasCapability("MediaControl.PlayState");
                                final MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                                if (mediaControl != null) {
                                    // Devices that report play state are queried. Other devices
                                    // fall to the branch that sets state 10 and shows a fixed
                                    // title.
                                    if (hasPlayStateCapability) {
                                        if (!isGetPlayState) {
                                            isGetPlayState = true;
                                            mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                                                @Override
                                                public void onSuccess(MediaControl.PlayStateStatus response) {
                                                    applyPlayState(response);
                                                }

                                                @Override
                                                public void onError(ServiceCommandError error) {
                                                    isGetPlayState = false;
                                                    castControllerRelativeLayout.setVisibility(View.GONE);
                                                }

                                                public void applyPlayState(MediaControl.PlayStateStatus playState) {
                                                    isGetPlayState = false;
                                                    currentPlayerState = playState.ordinal();
                                                    // The first switch sets the icon: ordinal 2 shows
                                                    // pause, ordinals 0, 1, 3 and 4 show play, and 5
                                                    // leaves the icon as it was.
                                                    switch (currentPlayerState) {
                                                        case 2:
                                                            playButton.setImageResource(R.drawable.ic_pause_black_24dp);
                                                            break;
                                                        case 0:
                                                        case 1:
                                                        case 3:
                                                        case 4:
                                                            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                                                            break;
                                                    }
                                                    // The second switch decides visibility: ordinals 0
                                                    // to 4 go on to fetch the media title, and 5 hides
                                                    // the panel. For example, ordinal 3 shows the play
                                                    // icon, and the title request that follows may then
                                                    // make the panel visible.
                                                    switch (currentPlayerState) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                            // The connection is checked again because this
                                                            // callback arrives some time after the poll that
                                                            // started it.
                                                            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                                                                boolean hasMediaInfoCapability = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.MediaInfo.Get");
                                                                final MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);
                                                                if (mediaPlayer != null) {
                                                                    if (hasMediaInfoCapability) {
                                                                        if (!isGetMediaInfo) {
                                                                            isGetMediaInfo = true;
                                                                            mediaPlayer.getMediaInfo(new MediaPlayer.MediaInfoListener() {
                                                                                @Override
                                                                                public void onSuccess(MediaInfo response) {
                                                                                    applyMediaInfo(response);
                                                                                }

                                                                                @Override
                                                                                public void onError(ServiceCommandError error) {
                                                                                    isGetMediaInfo = false;
                                                                                    castControllerRelativeLayout.setVisibility(View.GONE);

                                                                                }

                                                                                public void applyMediaInfo(MediaInfo mediaInfoResponse) {
                                                                                    isGetMediaInfo = false;
                                                                                    // A null or empty title leaves both the text and the
                                                                                    // panel's visibility unchanged.
                                                                                    if (mediaInfoResponse.getTitle() != null && !mediaInfoResponse.getTitle().equals("")) {
                                                                                        mediaName.setText(mediaInfoResponse.getTitle());
                                                                                        castControllerRelativeLayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    } else {
                                                                        // Without media-info support, a fixed string
                                                                        // resource is shown as the title and the panel is
                                                                        // made visible.
                                                                        mediaName.setText(getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge));
                                                                        castControllerRelativeLayout.setVisibility(View.VISIBLE);
                                                                    }
                                                                } else {
                                                                    castControllerRelativeLayout.setVisibility(View.GONE);
                                                                }
                                                            } else {
                                                                castControllerRelativeLayout.setVisibility(View.GONE);
                                                            }
                                                            break;
                                                        case 5:
                                                            castControllerRelativeLayout.setVisibility(View.GONE);
                                                            break;
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // State 10 marks a device without play-state support,
                                        // which makes the play button send play only.
                                        currentPlayerState = 10;
                                        mediaName.setText(getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge));
                                        castControllerRelativeLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                // With no device, or a disconnected one, the panel hides on every
                                // tick.
                                castControllerRelativeLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            }
        }, 0, 5000);
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            // The dialog receiver is registered only while resumed and accepts only senders
            // holding the permission from AppUtils.broadcastPermission.
            filter.addAction(context.getPackageName() + ".receiver.showDialog");
            context.registerReceiver(showDialogBroadcastReceiver, filter, AppUtils.broadcastPermission(context), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After cancel no further ticks are scheduled, though a tick already posted to the UI
        // thread may still run.
        if (castTimer != null) {
            castTimer.cancel();
            castTimer = null;
        }
        Context context = getContext();
        if (context != null) {
            // unregisterReceiver throws when nothing is registered, as when onResume had no
            // context; the exception is printed and ignored.
            try {
                context.unregisterReceiver(showDialogBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    BroadcastReceiver showDialogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // BatteryOptimization opens only when the app is not already exempt from
                    // battery optimizations.
                    if (!AppUtils.isIgnoringBatteryOptimizations(context)) {
                        startActivity(new Intent(context, BatteryOptimization.class));
                    }
                }
            };
            // Title and message come from string resources; the listener is passed with the OK
            // label and null with Cancel.
            AppUtils.showAlertDialog(context, getString(R.style.RtlOverlay_DialogWindowTitle_AppCompat), getString(R.style.Platform_Widget_AppCompat_Spinner), getString(android.R.string.ok), onClickListener, getString(android.R.string.cancel), null);
        }
    };
}
