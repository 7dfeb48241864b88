/*
 * Turns an action keyword plus a media description into the matching way of playing, saving or
 * opening that media: an activity started at once, a service restarted after a short wait, an
 * external app, or a browser. Each branch passes on the same media fields (number, name, URL,
 * type, player control, headers, user agent), as intent extras or, for the popup player, as saved
 * preferences. Service branches first stop any running instance, then after 500 ms start a fresh
 * one only if the old one is gone. The applaunch branch checks that a package is installed, then
 * reuses the openbrowser branch by calling this method again.
 */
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
     * Action strings are matched exactly and case-sensitively, and an action not listed in any
     * case does nothing. The Handlers below are created on the calling thread's Looper, so this
     * has to be called from a thread that has one, such as the main thread.
     */
    public static void dispatchAction(final Context context, String action, String playerControl, String mediaNo, String mediaName, String mediaUrl, String mediaType, String headers, String userAgent) {
        switch (action) {
            case "defaultplayer":
            case "mediaplayer":
            case "mainplayer":
            case "vitamioplayer":
                // The "UseMXPlayer" flag in the "DB" preferences sends all four of these actions
                // to MxPlayerLauncher instead of MainPlayer; when the flag is unset, MainPlayer is
                // used.
                final SharedPreferences settings = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                boolean useMxPlayer = settings.getBoolean("UseMXPlayer", false);
                if (useMxPlayer) {
                    MxPlayerLauncher.launch(context, mediaUrl, headers, userAgent);
                } else {
                    Intent intent = new Intent(context, MainPlayer.class);
                    intent.putExtra("MediaNo", mediaNo);
                    intent.putExtra("MediaName", mediaName);
                    intent.putExtra("MediaUrl", mediaUrl);
                    intent.putExtra("MediaType", mediaType);
                    intent.putExtra("PlayerControl", playerControl);
                    intent.putExtra("Headers", headers);
                    intent.putExtra("UserAgent", userAgent);
                    context.startActivity(intent);
                }
                break;
            case "downloadservice":
                // Both services are stopped whichever one the new request needs, so a new download
                // or recording replaces a running one instead of running beside it.
                context.stopService(new Intent(context, FileDownloadService.class));
                context.stopService(new Intent(context, HLSRecordService.class));
                // Start the matching service only once the stopped ones are no longer running
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // If either service is still running after the 500 ms wait, the request is
                        // dropped without any message.
                        if (!AppUtils.isServiceRunning(context, FileDownloadService.class) && !AppUtils.isServiceRunning(context, HLSRecordService.class)) {
                            if ((mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) && (mediaUrl.contains(".m3u8") || (mediaType != null && mediaType.equals("m3u8")))) {
                                Intent intent = new Intent(context, HLSRecordService.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", mediaUrl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                NetworkUtils.startServiceCompat(context, intent);
                            } else if (!mediaUrl.startsWith("/")) {
                                Intent intent = new Intent(context, FileDownloadService.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", mediaUrl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                NetworkUtils.startServiceCompat(context, intent);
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
                // The background player uses the same stop, wait 500 ms and start-if-stopped
                // sequence as the download services.
                context.stopService(new Intent(context, BackgroundPlayer.class));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!AppUtils.isServiceRunning(context, BackgroundPlayer.class)) {
                            Intent intent = new Intent(context, BackgroundPlayer.class);
                            intent.putExtra("MediaNo", mediaNo);
                            intent.putExtra("MediaName", mediaName);
                            intent.putExtra("MediaUrl", mediaUrl);
                            intent.putExtra("MediaType", mediaType);
                            intent.putExtra("PlayerControl", playerControl);
                            intent.putExtra("Headers", headers);
                            intent.putExtra("UserAgent", userAgent);
                            // AutoStart and HeadSet are passed as the strings "true" and "false",
                            // not as booleans, so they have to be read back as String extras.
                            intent.putExtra("AutoStart", "true");
                            intent.putExtra("HeadSet", "false");
                            NetworkUtils.startServiceCompat(context, intent);
                        }
                    }
                }, 500);
                break;
            case "popupplayer":
                // The popup player is stopped and restarted in the same way, but it gets its media
                // fields from preferences instead of intent extras.
                context.stopService(new Intent(context, PopupPlayer.class));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!AppUtils.isServiceRunning(context, PopupPlayer.class)) {
                            final Intent permissionIntent;
                            boolean run = true;
                            // The popup player needs the overlay permission; ask for it first
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                                // Below API level M the overlay check is skipped entirely, because
                                // canDrawOverlays does not exist there.
                                permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            context.startActivity(permissionIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // Without the permission nothing is played: OK only opens the
                                // overlay settings for this package, and nothing resumes after the
                                // permission is granted, so the action has to be dispatched again.
                                run = false;
                                AppUtils.showAlertDialog(context, context.getString(R.string.alert_title_any), context.getString(R.string.popup_permission_required_message), context.getString(android.R.string.ok), dialogClickListener, context.getString(android.R.string.cancel), null);
                            }
                            if (run) {
                                Toast.makeText(context, context.getString(R.string.playing_playlist), Toast.LENGTH_LONG).show();
                                // These PopupPlayer_ keys in the "DB" preferences carry the media
                                // to the popup service. commit() writes synchronously, and the
                                // service starts only if the write succeeded, so a failed write
                                // does not start it with an earlier item's values still stored.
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
                // The web player starts at once as an activity, without the stop-and-wait step
                // used for the services.
                Intent webPlayerIntent = new Intent(context, WebPlayer.class);
                webPlayerIntent.putExtra("MediaNo", mediaNo);
                webPlayerIntent.putExtra("MediaName", mediaName);
                webPlayerIntent.putExtra("MediaUrl", mediaUrl);
                webPlayerIntent.putExtra("MediaType", mediaType);
                webPlayerIntent.putExtra("PlayerControl", playerControl);
                webPlayerIntent.putExtra("Headers", headers);
                webPlayerIntent.putExtra("UserAgent", userAgent);
                context.startActivity(webPlayerIntent);
                break;
            case "openbrowser":
                // find() only needs "://" somewhere in the URL; anything without it, such as
                // "mailto:x", goes straight to the toast.
                Pattern schemePattern = Pattern.compile("(.*?)://(.*?)$");
                Matcher schemeMatcher = schemePattern.matcher(mediaUrl);
                if (schemeMatcher.find()) {
                    try {
                        // startActivity throws when no installed app handles the URL, and that
                        // throw is what leads to the fallback below.
                        Intent viewIntent = new Intent("android.intent.action.VIEW");
                        viewIntent.setData(Uri.parse(mediaUrl));
                        context.startActivity(viewIntent);
                    } catch (Exception e) {
                        // No app handles the URL; fall back to the web player for known schemes
                        Pattern pattern = Pattern.compile("(.*?)://(.*?)[/|-](.*?)$");
                        Matcher matcher = pattern.matcher(mediaUrl);
                        if (matcher.find()) {
                            // Any scheme starting with "http", https included, reopens the full
                            // original URL in the web player.
                            if (matcher.groupCount() > 1 && matcher.group(1).startsWith("http")) {
                                Intent intent = new Intent(context, WebPlayer.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", mediaUrl);
                                intent.putExtra("MediaType", mediaType);
                                intent.putExtra("PlayerControl", playerControl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                context.startActivity(intent);
                            } else if (matcher.groupCount() == 3 && matcher.group(1).equals("fb") && !matcher.group(3).equals("")) {
                                Intent intent = new Intent(context, WebPlayer.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", "https://www.facebook.com/" + matcher.group(3));
                                intent.putExtra("MediaType", mediaType);
                                intent.putExtra("PlayerControl", playerControl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                context.startActivity(intent);
                            } else if (matcher.groupCount() == 3 && matcher.group(1).equals("vnd.youtube") && !matcher.group(3).equals("")) {
                                Intent intent = new Intent(context, WebPlayer.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", "https://www.youtube.com/watch?v=" + matcher.group(3));
                                intent.putExtra("MediaType", mediaType);
                                intent.putExtra("PlayerControl", playerControl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                context.startActivity(intent);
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
                Pattern appUrlPattern = Pattern.compile("(.*?)#(.*?)$");
                Matcher appUrlMatcher = appUrlPattern.matcher(mediaUrl);
                if (appUrlMatcher.find()) {
                    PackageManager pm = context.getPackageManager();
                    final String packageName = appUrlMatcher.group(1);
                    try {
                        // getPackageInfo throws when the package is not installed, which lands in
                        // the catch below. When the package is installed, the URL part goes
                        // through the openbrowser branch of this same method.
                        pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        dispatchAction(context, "openbrowser", playerControl, mediaNo, mediaName, appUrlMatcher.group(2), mediaType, headers, userAgent);
                    } catch (Exception e) {
                        // The positive button opens the Play Store page of the missing package
                        // through a plain VIEW intent on its web URL.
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
                    // A URL without '#' cannot name a package, so it only shows the toast.
                    Toast.makeText(context, context.getString(R.style.Widget_AppCompat_TextView_SpinnerItem), Toast.LENGTH_SHORT).show();
                }
        }
    }
}
