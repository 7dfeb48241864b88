package com.cyrino.chromecast.functions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.cyrino.chromecast.R;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.gms.ads.AdRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetworkUtils {

    private static final String[] MIME_TYPES = {
            "mp3", "audio/mp3", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/wav", "flac", "audio/flac",
            "ogg", "audio/ogg", "mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska", "webm", "video/webm",
            "avi", "video/x-msvideo", "mov", "video/quicktime", "3gp", "video/3gpp", "flv", "video/x-flv",
            "ts", "video/mp2t", "m3u8", "application/vnd.apple.mpegurl", "mpd", "application/dash+xml",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp",
            "webp", "image/webp", "srt", "text/srt", "vtt", "text/vtt", "txt", "text/plain", "html", "text/html",
            "xml", "text/xml", "json", "application/json"};

    /** The device's LAN (site-local) IPv4 address, the one a TV on the same network reaches, else the loopback address. */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** ref resolved against base as an absolute URL, or "error". */
    public static String resolveUrl(String base, String ref) {
        try {
            URL context = new URL(base);
            ref = ref.trim();
            if (ref.startsWith("?")) {
                // java.net.URL drops the last path segment for a query-only reference.
                return new URL(context, context.getPath() + ref).toString();
            }
            return new URL(context, ref).toString();
        } catch (Exception e) {
            return "error";
        }
    }

    /** The URL as scheme://host[:port]path[?query], without fragment, or "" when it is not one. */
    public static String normalizeUrl(String url) {
        try {
            URL u = new URL(url.trim());
            if (u.getHost().isEmpty()) {
                return "";
            }
            String path = u.getPath().isEmpty() ? "/" : u.getPath();
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "")
                    + path + (u.getQuery() != null ? "?" + u.getQuery() : "");
        } catch (Exception e) {
            return "";
        }
    }

    /** The MIME type of a lower-case file extension; application/octet-stream when unknown. */
    public static String getMimeTypeFromExtension(String extension) {
        for (int i = 0; i < MIME_TYPES.length; i += 2) {
            if (MIME_TYPES[i].equals(extension)) {
                return MIME_TYPES[i + 1];
            }
        }
        return "application/octet-stream";
    }

    /** The quality label of an HLS RESOLUTION such as 1280x720 ("720p"); other text as given. */
    public static String resolutionToQuality(String resolution) {
        int x = resolution.toLowerCase(Locale.ENGLISH).indexOf('x');
        try {
            return Integer.parseInt(resolution.substring(x + 1).trim()) + "p";
        } catch (Exception e) {
            return resolution;
        }
    }

    /** The digits of a text as a number, 0 when it holds none. */
    public static int parseNumber(String text) {
        try {
            return Integer.parseInt(text.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Now, as the app shows dates ("dd MMMM yyyy HH:mm:ss"). */
    public static String getCurrentDate() {
        return new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /** A duration in ms as m:ss, or h:mm:ss from one hour on. */
    public static String formatTime(int millis) {
        int seconds = Math.max(0, millis / 1000);
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static void saveWebHistory(SharedPreferences prefs, String no, String name, String description, String date, String url) {
        if (!prefs.getBoolean("DisableWebHistory", false)) {
            saveHistory(prefs, "WebHistoryListJsonData", "WebHistory", no, name, description, date, url);
        }
    }

    public static void saveMediaHistory(SharedPreferences prefs, String no, String name, String description, String date, String url) {
        if (!prefs.getBoolean("DisableMediaHistory", false)) {
            saveHistory(prefs, "MediaHistoryListJsonData", "MediaHistory", no, name, description, date, url);
        }
    }

    // Puts the entry first in the list under listKey; an older entry with the same number goes.
    private static void saveHistory(SharedPreferences prefs, String listKey, String prefix, String no, String name,
                                    String description, String date, String url) {
        if (url == null || no == null) {
            return;
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put(prefix + "No", no);
            entry.put(prefix + "Name", name != null ? name : "");
            entry.put("Description", description != null ? description : "");
            entry.put(prefix + "Date", date);
            entry.put("WebUrl", url);
            JSONArray list = new JSONArray();
            list.put(entry);
            JSONArray old = new JSONArray(prefs.getString(listKey, "[]"));
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null && !no.equals(item.optString(prefix + "No"))) {
                    list.put(item);
                }
            }
            prefs.edit().putString(listKey, list.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Starts a service that goes to the foreground at once (startForegroundService from O on). */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Hands url (a JSON object of headers, a user agent) to the player and starts it when autoStart is "true". */
    public static void preparePlayer(Context context, ac player, String url, String mediaType, String headers,
                                     String userAgent, String autoStart) {
        player.a(new MediaSource(url, parseHeaders(headers), userAgent));
        player.a("true".equals(autoStart));
    }

    /** The headers given as a JSON object's text, as a map (empty when there are none or they don't parse). */
    public static Map<String, String> parseHeaders(String headers) {
        Map<String, String> headerMap = new HashMap<>();
        if (headers != null && !headers.equals("")) {
            try {
                JSONObject json = new JSONObject(headers);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headerMap.put(key, json.get(key).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return headerMap;
    }

    /**
     * Shows a hint (title and description) for the view or menu item id; callback, when given, is
     * called once the hint is dismissed.
     */
    public static void showTapTarget(Activity activity, int id, String title, String description, final Handler.Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.handleMessage(Message.obtain());
                        }
                    }
                })
                .show();
    }

    /** Asks whether ads may be personalised (yes or no), stores the answer, then calls back. */
    public static void showConsentDialog(Activity activity, List<AdProvider> providers, final ConsentInformation consentInfo,
                                         final Handler.Callback callback) {
        String question = activity.getString(R.string.consent_question);
        if (!providers.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (AdProvider provider : providers) {
                names.append(names.length() > 0 ? ", " : "").append(provider.getName());
            }
            question += "\n\n" + activity.getString(R.string.consent_providers, names);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(question)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentInfo.setConsentStatus(ConsentStatus.PERSONALIZED);
                        callback.handleMessage(Message.obtain());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentInfo.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        callback.handleMessage(Message.obtain());
                    }
                })
                .show();
    }

    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }
}
