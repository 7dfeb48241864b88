package com.cyrino.chromecast.functions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.MainPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;
import com.cyrino.chromecast.playertype.WebPlayer;
import com.cyrino.chromecast.service.FileDownloadService;
import com.cyrino.chromecast.service.HLSRecordService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaybackActions {

    /**
     * Routes one action name to a player activity, a player or download service, a browser, or
     * another app. An action with no matching case does nothing. action must be non-null, because
     * switching on a null String throws NullPointerException. mediaUrl must also be non-null for
     * every case that reads it.
     */
    public static void dispatchAction(final Context context, String action, String playerControl, String mediaNo, String mediaName, String mediaUrl, String mediaType, String headers, String userAgent) {
        switch (action) {
            case "defaultplayer":
            case "mediaplayer":
            case "mainplayer":
            case "vitamioplayer":
                // When "UseMXPlayer" is set in the "DB" preferences, the launcher gets only the
                // URL, headers and user agent. The media number, name, type and player control are
                // not passed.
                final SharedPreferences settings = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                boolean useMxPlayer = settings.getBoolean("UseMXPlayer", false);
                if (useMxPlayer) {
                    MxPlayerLauncher.launch(context, mediaUrl, headers, userAgent);
                } else {
                    Intent intent1 = new Intent(context, MainPlayer.class);
                    intent1.putExtra("MediaNo", mediaNo);
                    intent1.putExtra("MediaName", mediaName);
                    intent1.putExtra("MediaUrl", mediaUrl);
                    intent1.putExtra("MediaType", mediaType);
                    intent1.putExtra("PlayerControl", playerControl);
                    intent1.putExtra("Headers", headers);
                    intent1.putExtra("UserAgent", userAgent);
                    context.startActivity(intent1);
                }
                break;
            case "downloadservice":
                // new Handler() binds to the calling thread's Looper, so the service cases must
                // run on a thread that has one, such as the main thread.
                context.stopService(new Intent(context, FileDownloadService.class));
                context.stopService(new Intent(context, HLSRecordService.class));
                // Start the matching service only once the stopped ones are no longer running
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // If either service is still running after 500 ms, nothing starts and no
                        // message is shown.
                        if (!AppUtils.isServiceRunning(context, FileDownloadService.class) && !AppUtils.isServiceRunning(context, HLSRecordService.class)) {
                            // An http or https URL with ".m3u8" anywhere, or a type of "m3u8",
                            // goes to the recorder. Any other URL not starting with "/", whatever
                            // its scheme, goes to FileDownloadService. An absolute local path only
                            // shows a message.
                            if ((mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) && (mediaUrl.contains(".m3u8") || (mediaType != null && mediaType.equals("m3u8")))) {
                                Intent intent8 = new Intent(context, HLSRecordService.class);
                                intent8.putExtra("MediaNo", mediaNo);
                                intent8.putExtra("MediaName", mediaName);
                                intent8.putExtra("MediaUrl", mediaUrl);
                                intent8.putExtra("Headers", headers);
                                intent8.putExtra("UserAgent", userAgent);
                                NetworkUtils.startServiceCompat(context, intent8);
                            } else if (!mediaUrl.startsWith("/")) {
                                Intent intent8 = new Intent(context, FileDownloadService.class);
                                intent8.putExtra("MediaNo", mediaNo);
                                intent8.putExtra("MediaName", mediaName);
                                intent8.putExtra("MediaUrl", mediaUrl);
                                intent8.putExtra("Headers", headers);
                                intent8.putExtra("UserAgent", userAgent);
                                NetworkUtils.startServiceCompat(context, intent8);
                            } else {
                                Toast.makeText(context, context.getString(R.string.media_need_decoding), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 500);
                break;
            case "backgroundplayer":
            case "defaultserviceplayer":
            case "vitamioserviceplayer":
                // Stopping first makes the service restart with the new media instead of keeping
                // the old one.
                context.stopService(new Intent(context, BackgroundPlayer.class));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!AppUtils.isServiceRunning(context, BackgroundPlayer.class)) {
                            Intent intent8 = new Intent(context, BackgroundPlayer.class);
                            intent8.putExtra("MediaNo", mediaNo);
                            intent8.putExtra("MediaName", mediaName);
                            intent8.putExtra("MediaUrl", mediaUrl);
                            intent8.putExtra("MediaType", mediaType);
                            intent8.putExtra("PlayerControl", playerControl);
                            intent8.putExtra("Headers", headers);
                            intent8.putExtra("UserAgent", userAgent);
                            // These flags go as the strings "true" and "false", so they must be
                            // read with getStringExtra, not getBooleanExtra.
                            intent8.putExtra("AutoStart", "true");
                            intent8.putExtra("HeadSet", "false");
                            NetworkUtils.startServiceCompat(context, intent8);
                        }
                    }
                }, 500);
                break;
            case "popupplayer":
                context.stopService(new Intent(context, PopupPlayer.class));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!AppUtils.isServiceRunning(context, PopupPlayer.class)) {
                            final Intent intent9;
                            boolean run = true;
                            // The popup player needs the overlay permission; ask for it first
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                                intent9 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            context.startActivity(intent9);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                };
                                // Without the permission only the dialog appears. Granting it does
                                // not start playback, so the action has to be chosen again.
                                run = false;
                                AppUtils.showAlertDialog(context, context.getString(R.string.alert_title_any), context.getString(R.string.popup_permission_required_message), context.getString(android.R.string.ok), dialogClickListener, context.getString(android.R.string.cancel), null);
                            }
                            if (run) {
                                Toast.makeText(context, context.getString(R.string.playing_playlist), Toast.LENGTH_LONG).show();
                                // The popup player gets its media through these preference keys,
                                // not through intent extras. commit() writes synchronously and
                                // reports success, so the service starts only after the values are
                                // stored. A failed write starts nothing.
                                SharedPreferences.Editor editor = context.getSharedPreferences("DB", Context.MODE_PRIVATE).edit();
                                editor.putString("PopupPlayer_MediaNo", mediaNo);
                                editor.putString("PopupPlayer_MediaName", mediaName);
                                editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                                editor.putString("PopupPlayer_MediaType", mediaType);
                                editor.putString("PopupPlayer_PlayerControl", playerControl);
                                editor.putString("PopupPlayer_Headers", headers);
                                editor.putString("PopupPlayer_UserAgent", userAgent);

                                if (editor.commit()) {
                                    NetworkUtils.startServiceCompat(context, new Intent(context, PopupPlayer.class));
                                }
                            }
                        }
                    }
                }, 500);
                break;
            case "webplayer":
                Intent intent2 = new Intent(context, WebPlayer.class);
                intent2.putExtra("MediaNo", mediaNo);
                intent2.putExtra("MediaName", mediaName);
                intent2.putExtra("MediaUrl", mediaUrl);
                intent2.putExtra("MediaType", mediaType);
                intent2.putExtra("PlayerControl", playerControl);
                intent2.putExtra("Headers", headers);
                intent2.putExtra("UserAgent", userAgent);
                context.startActivity(intent2);
                break;
            case "openbrowser":
                // Only a string containing "://" is handed to the system. Anything else just shows
                // a message.
                Pattern pattern11 = Pattern.compile("(.*?)://(.*?)$");
                Matcher matcher11 = pattern11.matcher(mediaUrl);
                if (matcher11.find()) {
                    try {
                        // startActivity throws ActivityNotFoundException when no app handles the
                        // URI, which leads to the fallback below.
                        Intent intent5 = new Intent("android.intent.action.VIEW");
                        intent5.setData(Uri.parse(mediaUrl));
                        context.startActivity(intent5);
                    } catch (Exception e) {
                        // No app handles the URL; fall back to the web player for known schemes
                        Pattern pattern = Pattern.compile("(.*?)://(.*?)[/|-](.*?)$");
                        Matcher matcher = pattern.matcher(mediaUrl);
                        if (matcher.find()) {
                            // groupCount() is always 3 for this pattern, so only the scheme and
                            // group 3 decide the branch. The "http" prefix also covers https, and
                            // the whole URL goes to WebPlayer unchanged.
                            if (matcher.groupCount() > 1 && matcher.group(1).startsWith("http")) {
                                Intent intent1 = new Intent(context, WebPlayer.class);
                                intent1.putExtra("MediaNo", mediaNo);
                                intent1.putExtra("MediaName", mediaName);
                                intent1.putExtra("MediaUrl", mediaUrl);
                                intent1.putExtra("MediaType", mediaType);
                                intent1.putExtra("PlayerControl", playerControl);
                                intent1.putExtra("Headers", headers);
                                intent1.putExtra("UserAgent", userAgent);
                                context.startActivity(intent1);
                            } else if (matcher.groupCount() == 3 && matcher.group(1).equals("fb") && !matcher.group(3).equals("")) {
                                Intent intent1 = new Intent(context, WebPlayer.class);
                                intent1.putExtra("MediaNo", mediaNo);
                                intent1.putExtra("MediaName", mediaName);
                                intent1.putExtra("MediaUrl", "https://www.facebook.com/" + matcher.group(3));
                                intent1.putExtra("MediaType", mediaType);
                                intent1.putExtra("PlayerControl", playerControl);
                                intent1.putExtra("Headers", headers);
                                intent1.putExtra("UserAgent", userAgent);
                                context.startActivity(intent1);
                            } else if (matcher.groupCount() == 3 && matcher.group(1).equals("vnd.youtube") && !matcher.group(3).equals("")) {
                                Intent intent1 = new Intent(context, WebPlayer.class);
                                intent1.putExtra("MediaNo", mediaNo);
                                intent1.putExtra("MediaName", mediaName);
                                intent1.putExtra("MediaUrl", "https://www.youtube.com/watch?v=" + matcher.group(3));
                                intent1.putExtra("MediaType", mediaType);
                                intent1.putExtra("PlayerControl", playerControl);
                                intent1.putExtra("Headers", headers);
                                intent1.putExtra("UserAgent", userAgent);
                                context.startActivity(intent1);
                            } else {
                                Toast.makeText(context, context.getString(R.style.Widget_AppCompat_TextView_SpinnerItem), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.style.Widget_AppCompat_TextView_SpinnerItem), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.style.Widget_AppCompat_TextView_SpinnerItem), Toast.LENGTH_SHORT).show();
                }
                break;
            case "applaunch":
                // mediaUrl has the form "<package>#<url>"
                Pattern pattern2 = Pattern.compile("(.*?)#(.*?)$");
                Matcher matcher2 = pattern2.matcher(mediaUrl);
                if (matcher2.find()) {
                    PackageManager pm = context.getPackageManager();
                    final String packageName = matcher2.group(1);
                    try {
                        // Throws NameNotFoundException when the package is not installed, which
                        // leads to the store dialog.
                        pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        // This check only proves the package is installed. The URL is then opened
                        // by whichever app handles it, which need not be that package.
                        dispatchAction(context, "openbrowser", playerControl, mediaNo, mediaName, matcher2.group(2), mediaType, headers, userAgent);
                    } catch (Exception e3) {
                        new AlertDialog.Builder(context)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.style.Widget_Compat_NotificationActionText)
                                .setMessage(R.style.Widget_AppCompat_Toolbar_Button_Navigation)
                                .setPositiveButton(R.style.Widget_AppCompat_Toolbar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                })
                                .setNegativeButton(R.style.Widget_Compat_NotificationActionContainer, null)
                                .show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.style.Widget_AppCompat_TextView_SpinnerItem), Toast.LENGTH_SHORT).show();
                }
        }
    }
}
