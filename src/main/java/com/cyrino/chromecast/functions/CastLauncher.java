/*
 * Chooses how a media URL reaches the connected cast device, then sends it there: directly,
 * through a local proxy on port 3490, through a local transcoder on port 3491, or, for local
 * paths, through port 3489 of the phone's own address. castMedia picks the route from the device's
 * name, its connected service and the URL. Every route ends in playMedia, which detects the MIME
 * type, builds a MediaInfo, stops current playback and calls sendMediaInfo. A launch error, or a
 * bad play state after five seconds, leads to onCastResult, which retries once through the proxy
 * or gives up. All steps share CastCommunicationService.connectedDevice and the "DB" preferences.
 */
package com.cyrino.chromecast.functions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.service.CastCommunicationService;
import com.cyrino.chromecast.service.FFmpegTranscodeService;
import com.cyrino.chromecast.service.LocalMediaService;
import com.cyrino.chromecast.service.ProxyService;
import com.cyrino.chromecast.service.TranscodeService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class CastLauncher {
    /**
     * Truncated millisecond clock of the latest playMedia call. The delayed play-state check in
     * sendMediaInfo skips itself when a newer cast has reset this value within its five-second
     * window.
     */
    private static int lastCastTimestamp;
    /**
     * When no device is connected, this only shows a toast. sourceNative and sourceType reach only
     * the direct route; the proxy and transcode routes always play with sourceNative false and
     * sourceType 1.
     */
    public static void castMedia(final Activity activity, final String mediaName, final String mediaDescription, String mediaThumbUrl, String mediaUrl, final String mediaType, final SubtitleInfo subtitleInfo, final String headers, final String userAgent, final boolean enableProxyIfNeeded, final boolean sourceNative, final int sourceType){
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        if(CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            String connectedDeviceName="Unknown";
            if(CastCommunicationService.connectedDevice!=null && CastCommunicationService.connectedDevice.getFriendlyName()!=null) {
                connectedDeviceName=CastCommunicationService.connectedDevice.getFriendlyName();
            }
            // The proxy is used for devices whose name contains "samsung", or when the caller
            // allows it, and only for http or https URLs. A local path such as "/Movies/a.mp4"
            // therefore always takes the direct route.
            boolean enableProxy = false;
            if((connectedDeviceName.toLowerCase().contains("samsung") || enableProxyIfNeeded) && (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://"))) {
                enableProxy = true;
            }
            // HLS on a DLNA device whose name doesn't start with "kodi (" needs a choice between
            // transcoding and the plain route. HLS is recognised by ".m3u8" anywhere in the URL or
            // by a mediaType of "m3u8".
            if(CastCommunicationService.connectedDevice.getConnectedServiceNames().equals("DLNA")
                && !connectedDeviceName.toLowerCase(Locale.ENGLISH).startsWith("kodi (")
                && (mediaUrl.contains(".m3u8") || (mediaType != null && mediaType.equals("m3u8")))) {
                // The key comes from the friendly name, or from "Unknown" when the device has
                // none, so unnamed devices share one remembered choice.
                final String key = AppUtils.toKey(connectedDeviceName);
                // The dialog is skipped only when the stored device key equals this device's key;
                // the stored TranscodeStatus then decides the route.
                if(!sharedPreferences.getString("TranscodeDeviceKey", "").equals(key)) {
                    // Transcode button: stores true as the remembered choice and starts the
                    // transcoder.
                    DialogInterface.OnClickListener transcodeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("TranscodeStatus", true);
                            editor.apply();
                            startTranscodeCast(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent);
                        }
                    };
                    final boolean finalEnableProxy = enableProxy;
                    // Other button: stores false as the remembered choice and still uses the proxy
                    // when enableProxy was set.
                    DialogInterface.OnClickListener proxyListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("TranscodeStatus", false);
                            editor.apply();
                            if(finalEnableProxy) {
                                startProxyCast(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent);
                            } else {
                                launchLocalUrl(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceNative, sourceType);
                            }
                        }
                    };
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setView(R.layout.checkbox);
                    dialogBuilder.setTitle(activity.getString(R.string.transcode_title));
                    dialogBuilder.setMessage(activity.getString(R.string.transcode_message));
                    dialogBuilder.setPositiveButton(activity.getString(R.string.transcode_yes), transcodeListener);
                    dialogBuilder.setNegativeButton(activity.getString(R.string.transcode_no), proxyListener);

                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                    // Looked up after show(), once the dialog has inflated the checkbox layout;
                    // the null check covers a layout without that view.
                    CheckBox checkBox = alertDialog.findViewById(R.id.check);
                    if(checkBox!=null) {
                        // Ticking stores this device's key at once, so later casts to it skip the
                        // dialog; unticking clears it. This happens independently of the button
                        // pressed afterwards, while TranscodeStatus is written only by the
                        // buttons.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                if(isChecked) {
                                    editor.putString("TranscodeDeviceKey", key);
                                } else {
                                    editor.putString("TranscodeDeviceKey", "");
                                }
                                editor.apply();
                            }
                        });
                    }
                } else {
                    // Remembered choice: true transcodes; otherwise the same proxy-or-direct rule
                    // applies as for all other casts.
                    if(sharedPreferences.getBoolean("TranscodeStatus", false)) {
                        startTranscodeCast(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent);
                    } else {
                        if(enableProxy) {
                            startProxyCast(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent);
                        } else {
                            launchLocalUrl(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceNative, sourceType);
                        }
                    }
                }
            } else {
                if(enableProxy) {
                    startProxyCast(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent);
                } else {
                    launchLocalUrl(activity, mediaName, mediaDescription, mediaThumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceNative, sourceType);
                }
            }

        } else {
            Toast.makeText(activity, activity.getString(R.string.not_connected_error), Toast.LENGTH_SHORT).show();
        }
    }
    private static void launchLocalUrl(final Activity activity, final String mediaName, final String mediaDescription, final String mediaThumbUrl, final String mediaUrl, final String mediaType, final SubtitleInfo subtitleInfo, final String headers, final String userAgent, final boolean sourceNative, final int sourceType) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String actualMediaUrl;
                if (mediaUrl.startsWith("/")) {
                    actualMediaUrl = "http://" + NetworkUtils.getLocalIpAddress() + ":3489" + mediaUrl;
                } else {
                    actualMediaUrl = mediaUrl;
                }
                playMedia(activity, mediaName, mediaDescription, mediaThumbUrl, actualMediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceNative, sourceType);
            }
        },500);
    }
    private static void startProxyCast(final Activity activity, final String mediaName, final String mediaDescription, String mediaThumbUrl, final String mediaUrl, final String mediaType, final SubtitleInfo subtitleInfo, final String headers, final String userAgent) {
        // Stopping the running proxy first makes the service start afresh with this cast's extras
        // instead of keeping the previous stream.
        activity.stopService(new Intent(activity, ProxyService.class));
        if(CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getConnectedServiceNames()!=null) {
            Answers.getInstance().logCustom(new CustomEvent(CastCommunicationService.connectedDevice.getConnectedServiceNames()+" proxy started"));
        }
        String proxyMediaUrl = "";
        try {
            if(!mediaUrl.contains(".m3u8") && mediaType!=null && mediaType.equals("m3u8")) {
                URL url = new URL(mediaUrl);
                proxyMediaUrl = url.getProtocol()+"://"+url.getHost();
                if(url.getPort()!=-1) {
                    proxyMediaUrl = proxyMediaUrl+":"+url.getPort();
                }
                proxyMediaUrl = proxyMediaUrl+url.getPath()+"-new-proxy-playlist.m3u8";
                if(url.getQuery()!=null) {
                    proxyMediaUrl = proxyMediaUrl+"?"+url.getQuery();
                }
                // Reparsing keeps only path and query, here
                // "/live/chan-new-proxy-playlist.m3u8?x=1"; the proxy's own host replaces the
                // origin below.
                url = new URL(proxyMediaUrl);
                proxyMediaUrl = url.getFile();
            } else {
                URL url = new URL(mediaUrl);
                proxyMediaUrl = url.getFile();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            proxyMediaUrl = "";
        }
        final String lastProxyMediaUrl=proxyMediaUrl;
        // The service starts after 500 ms and the device is told to play after 1000 ms, so the
        // start intent goes out before the device requests the stream. The proxy gets the original
        // URL, headers and user agent; only the device sees the local address.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ProxyService.class);
                intent.putExtra("MediaName", mediaName);
                intent.putExtra("MediaUrl", mediaUrl);
                intent.putExtra("Headers", headers);
                intent.putExtra("UserAgent", userAgent);
                NetworkUtils.startServiceCompat(activity, intent);
            }
        },500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String actualMediaUrl = "http://" + NetworkUtils.getLocalIpAddress() + ":3490"+lastProxyMediaUrl;
                // Plays with sourceNative false and sourceType 1, so a failure here ends in
                // onCastResult's give-up branch rather than in another proxy retry.
                playMedia(activity, mediaName, mediaDescription, mediaThumbUrl, actualMediaUrl, mediaType, subtitleInfo, headers, userAgent, false, 1);
            }
        },1000);
    }
    /**
     * Follows the same stop, start at 500 ms and play at 1000 ms sequence as startProxyCast. Here,
     * though, the device always plays the fixed stream on port 3491, whatever the source URL's
     * path.
     */
    private static void startTranscodeCast(final Activity activity, final String mediaName, final String mediaDescription, String mediaThumbUrl, final String mediaUrl, final String mediaType, final SubtitleInfo subtitleInfo, final String headers, final String userAgent) {
        activity.stopService(new Intent(activity, TranscodeService.class));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, TranscodeService.class);
                intent.putExtra("MediaName", mediaName);
                intent.putExtra("MediaUrl", mediaUrl);
                intent.putExtra("Headers", headers);
                intent.putExtra("UserAgent", userAgent);
                NetworkUtils.startServiceCompat(activity, intent);
            }
        },500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String actualMediaUrl = "http://" + NetworkUtils.getLocalIpAddress() + ":3491/stream.mpeg";
                playMedia(activity, mediaName, mediaDescription, mediaThumbUrl, actualMediaUrl, mediaType, subtitleInfo, headers, userAgent, false, 1);
            }
        },1000);
    }
    public static void playMedia(final Activity activity, String mediaName, String mediaDescription, String mediaThumbUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent, final boolean sourceNative, final int sourceType) {
        // Stamped first, so a pending five-second check from an earlier cast sees that a newer
        // cast exists and stays silent.
        CastLauncher.lastCastTimestamp=(int)System.currentTimeMillis();
        String mediaThumbNailUrl=mediaThumbUrl;
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Default type. It also stays when the URL can't be parsed, because the exception is
        // caught below.
        String mediaUrlType="video/mp4";
        if(CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            try {
                URL url = new URL(mediaUrl);
                // Only the lowercased URL path is tested, so the query never affects the type.
                // Branch order matters: audio and image extensions are checked before mediaType is
                // consulted, so a path ending in ".png" stays an image even when mediaType is
                // "m3u8".
                String mediaExtension = url.getPath();
                // Every listed audio extension maps to the mp3 type; for example
                // "/music/Song.FLAC" matches after lowercasing.
                if(mediaExtension.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
                    mediaUrlType=NetworkUtils.getMimeTypeFromExtension("mp3");
                }
                else if(mediaExtension.toLowerCase(Locale.ENGLISH).endsWith(".gif"))
                {
                    mediaUrlType=NetworkUtils.getMimeTypeFromExtension("gif");
                }
                else if(mediaExtension.toLowerCase(Locale.ENGLISH).endsWith(".jpg") || mediaExtension.toLowerCase(Locale.ENGLISH).endsWith(".jpeg"))
                {
                    mediaUrlType=NetworkUtils.getMimeTypeFromExtension("jpg");
                }
                else if(mediaExtension.toLowerCase(Locale.ENGLISH).endsWith(".png"))
                {
                    mediaUrlType=NetworkUtils.getMimeTypeFromExtension("png");
                }
                else if(mediaExtension.toLowerCase(Locale.ENGLISH).endsWith(".m3u8") || (mediaType!=null && mediaType.equals("m3u8")))
                {
                    mediaUrlType="video/m3u8";
                }
                else if(mediaExtension.toLowerCase(Locale.ENGLISH).endsWith(".mpd") || (mediaType!=null && mediaType.equals("mpd")))
                {
                    mediaUrlType=NetworkUtils.getMimeTypeFromExtension("mpd");
                }
                else if(mediaExtension.toLowerCase(Locale.ENGLISH).endsWith(".ts"))
                {
                    mediaUrlType=NetworkUtils.getMimeTypeFromExtension("ts");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // A missing or empty thumbnail falls back to a string resource, using the audio one
            // when the detected type equals "audio/mp3".
            if(mediaThumbUrl==null || mediaThumbUrl.equals("")) {
                if(mediaUrlType.equals("audio/mp3")) {
                    mediaThumbNailUrl=activity.getString(R.string.kodi_protocol_audio_thumb);
                } else {
                    mediaThumbNailUrl=activity.getString(R.string.kodi_protocol_thumb);
                }
            }

            // Before sending, records the cast's name, thumbnail, URL, headers, user agent and the
            // current SubtitleList (default "[]") in the DB preferences.
            SharedPreferences.Editor initialEditor=sharedPreferences.edit();
            initialEditor.putString("CastPlayer_MediaName", mediaName);
            initialEditor.putString("CastPlayer_ThumbUrl", mediaThumbNailUrl);
            initialEditor.putString("CastPlayer_MediaUrl", mediaUrl);
            initialEditor.putString("CastPlayer_Headers", headers);
            initialEditor.putString("CastPlayer_UserAgent", userAgent);
            initialEditor.putString("CastPlayer_SubtitleFiles", sharedPreferences.getString("SubtitleList", "[]"));
            initialEditor.apply();
            MediaInfo mediaInfo;
            // Subtitle files left over in the storage directory are removed; nothing is deleted
            // when the storage lookup returns "error".
            if(subtitleInfo==null) {
                // delete subtitle
                String storagePath=StorageUtils.getStorageDirectory(activity);
                if(!storagePath.equals("error")) {
                    StorageUtils.deleteFile(storagePath+"/subtitle.raw");
                    StorageUtils.deleteFile(storagePath+"/subtitle.srt");
                    StorageUtils.deleteFile(storagePath+"/subtitle.vtt");
                }
                // HideMediaInfo swaps the title for a fixed string resource and omits description
                // and icon. Every branch escapes only spaces in the URL as %20; all other
                // characters pass unchanged.
                if(sharedPreferences.getBoolean("HideMediaInfo", false)==true) {
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mediaUrlType)
                            .setTitle(activity.getString(R.string.private_media_name))
                            .build();
                } else {
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mediaUrlType)
                            .setTitle(mediaName)
                            .setDescription(mediaDescription)
                            .setIcon(mediaThumbNailUrl)
                            .build();
                }
            } else {
                if(sharedPreferences.getBoolean("HideMediaInfo", false)==true) {
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mediaUrlType)
                            .setTitle(activity.getString(R.string.private_media_name))
                            .setSubtitleInfo(subtitleInfo)
                            .build();
                } else {
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mediaUrlType)
                            .setTitle(mediaName)
                            .setDescription(mediaDescription)
                            .setIcon(mediaThumbNailUrl)
                            .setSubtitleInfo(subtitleInfo)
                            .build();
                }
            }
            final MediaInfo finalMediaInfo=mediaInfo;
            final String finalThumbNailUrl=mediaThumbNailUrl;
            // stop the current playback before launching the new media
            final MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                // Both the success and the error callback send the new media, so a failed stop
                // never blocks the cast.
                mediaControl.stop(new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(Object object) {
                        sendMediaInfo(activity, finalMediaInfo, mediaName, mediaDescription, finalThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceNative, sourceType);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        sendMediaInfo(activity, finalMediaInfo, mediaName, mediaDescription, finalThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceNative, sourceType);
                    }
                });
            } else {
                // Nothing to stop: the new media is sent at once
                sendMediaInfo(activity, finalMediaInfo, mediaName, mediaDescription, finalThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceNative, sourceType);
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.not_connected_error), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Repeats the connection check because it may run later, from the stop callback. When the
     * device lacks a MediaPlayer capability, nothing is sent and nothing is shown.
     */
    private static void sendMediaInfo(final Activity activity, MediaInfo mediaInfo, final String mediaName, final String mediaDescription, final String mediaThumbNailUrl, final String mediaUrl, final String mediaType, final SubtitleInfo subtitleInfo, final String headers, final String userAgent, final boolean sourceNative, final int sourceType) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        if(CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);
            if (mediaPlayer != null) {
                mediaPlayer.playMedia(mediaInfo, false, new MediaPlayer.LaunchListener() {
                    @Override
                    public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                        handleLaunch(object);
                    }
                    public void handleLaunch(final MediaPlayer.MediaLaunchObject object) {
                        // Native sources: a background thread fetches a text from an address built
                        // from a string resource and the device id. Unless the reply is "error",
                        // it is stored as "CastUserAgent-" plus this device's key, and the success
                        // toast is posted back to the UI thread. Any exception also skips the
                        // toast.
                        if(sourceNative==true) {
                            // fetch and store the user agent for the connected device in the background
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String connectedDeviceName="Unknown";
                                        if(CastCommunicationService.connectedDevice!=null && CastCommunicationService.connectedDevice.getFriendlyName()!=null) {
                                            connectedDeviceName=CastCommunicationService.connectedDevice.getFriendlyName();
                                        }
                                        String newUserAgent = new HttpClient().fetchText(activity.getString(R.string.activity_id)+"return.php?id="+AppUtils.getDeviceId(activity), null, null, null);
                                        if(!newUserAgent.equals("error")) {
                                            SharedPreferences.Editor initialEditor=sharedPreferences.edit();
                                            initialEditor.putString("CastUserAgent-"+ AppUtils.toKey(connectedDeviceName), newUserAgent);
                                            initialEditor.apply();
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, activity.getString(R.string.cast_started_successfully), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            // Other sources: after five seconds the play state is polled, unless a
                            // newer playMedia reset lastCastTimestamp meanwhile or the launch
                            // returned no MediaControl.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if((int) System.currentTimeMillis()-CastLauncher.lastCastTimestamp>=5000 && object!=null && object.mediaControl!=null) {
                                        object.mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                                            @Override
                                            public void onSuccess(MediaControl.PlayStateStatus object) {
                                                handlePlayState(object);
                                            }
                                            public void handlePlayState(MediaControl.PlayStateStatus playState) {
                                                // Ordinal 5 falls back at once. Ordinal 0 asks the
                                                // user first, and only while the activity isn't
                                                // finishing; any other state is left alone.
                                                if(playState.ordinal()==5) {
                                                    onCastResult(activity, mediaName, mediaDescription, mediaThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceType);
                                                } else if(playState.ordinal()==0 && !activity.isFinishing()) {
                                                    DialogInterface.OnClickListener startListener=new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            onCastResult(activity, mediaName, mediaDescription, mediaThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceType);
                                                        }
                                                    };
                                                    AppUtils.showAlertDialog(activity, activity.getString(R.string.cast_failure_error), activity.getString(R.string.cast_failure_error_message), activity.getString(R.string.cast_continue_yes), null, activity.getString(R.string.cast_continue_no), startListener);
                                                }
                                            }
                                            // A failed play-state query is handled like ordinal 0:
                                            // the user is asked, provided the activity is still
                                            // alive.
                                            @Override
                                            public void onError(ServiceCommandError error) {
                                                if(!activity.isFinishing()) {
                                                    DialogInterface.OnClickListener startListener=new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            onCastResult(activity, mediaName, mediaDescription, mediaThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceType);
                                                        }
                                                    };
                                                    AppUtils.showAlertDialog(activity, activity.getString(R.string.cast_failure_error), activity.getString(R.string.cast_failure_error_message), activity.getString(R.string.cast_continue_yes), null, activity.getString(R.string.cast_continue_no), startListener);
                                                }
                                            }
                                        });
                                    }
                                }
                            },5000);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        // Only non-native sources fall back after a launch error; native ones end
                        // here without a message.
                        if(!sourceNative) {
                            onCastResult(activity, mediaName, mediaDescription, mediaThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, sourceType);
                        }
                    }
                });
                // Logged for sourceType 0 as soon as the launch is requested, before its outcome
                // is known.
                if(sourceType == 0 && CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getConnectedServiceNames()!=null) {
                    Answers.getInstance().logCustom(new CustomEvent(CastCommunicationService.connectedDevice.getConnectedServiceNames()+" cast started"));
                }
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.not_connected_error), Toast.LENGTH_SHORT).show();
        }
    }
    private static void onCastResult(Activity activity, String mediaName, String mediaDescription, String mediaThumbNailUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent, int sourceType) {
        // retry through the proxy for direct casts, otherwise stop all services and report the failure
        if(sourceType == 0) {
            // The proxy retry plays with sourceType 1, so if it also fails it lands in the else
            // branch; each cast gets at most one proxy retry.
            startProxyCast(activity, mediaName, mediaDescription, mediaThumbNailUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent);
        } else {
            // Stops all four streaming services, whichever of them is running.
            activity.stopService(new Intent(activity, FFmpegTranscodeService.class));
            activity.stopService(new Intent(activity, LocalMediaService.class));
            activity.stopService(new Intent(activity, ProxyService.class));
            activity.stopService(new Intent(activity, TranscodeService.class));
            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getConnectedServiceNames() != null) {
                Answers.getInstance().logCustom(new CustomEvent(CastCommunicationService.connectedDevice.getConnectedServiceNames() + " cast failed"));
            }
            Toast.makeText(activity, activity.getString(R.string.stream_not_supported), Toast.LENGTH_LONG).show();
        }
    }
}
