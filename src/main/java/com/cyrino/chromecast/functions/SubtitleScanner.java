package com.cyrino.chromecast.functions;

import android.app.Activity;
import android.widget.Toast;

import com.connectsdk.core.SubtitleInfo;
import com.cyrino.chromecast.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Finds subtitle files beside a media file and casts media with a subtitle.
 */
public class SubtitleScanner {

    // The .srt and .vtt files in a folder as a JSON array of
    // {"SubtitleName", "SubtitleUrl" (absolute path), "Headers", "UserAgent"}; "[]" when none.
    public static String scanSubtitles(String directory) {
        JSONArray list = new JSONArray();
        File[] files = directory == null ? null : new File(directory).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ENGLISH);
                if (file.isFile() && (name.endsWith(".srt") || name.endsWith(".vtt"))) {
                    try {
                        JSONObject item = new JSONObject();
                        item.put("SubtitleName", file.getName());
                        item.put("SubtitleUrl", file.getAbsolutePath());
                        item.put("Headers", "");
                        item.put("UserAgent", "");
                        list.put(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list.toString();
    }

    /**
     * Fetches the subtitle (http(s) URL with headers and user agent, or a local path; of an HLS
     * subtitle playlist, the cues of the parts it lists), keeps it as
     * subtitle.raw, writes it as subtitle.srt or subtitle.vtt (format) in the storage folder, and
     * casts mediaUrl with that file served under serverBase + its absolute path.
     */
    public static void castWithSubtitle(final Activity activity, final String mediaName, final String thumbUrl, final String mediaUrl, final String subtitleUrl, final String headers, final String userAgent, final String format, final String serverBase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String dir = StorageUtils.getStorageDirectory(activity);
                String text = "";
                if (!dir.equals("error")) {
                    text = subtitleUrl.toLowerCase(Locale.ENGLISH).matches("^https?://.*")
                            ? new HttpClient().fetchText(subtitleUrl, null, headers, userAgent)
                            : StorageUtils.readFile(subtitleUrl);
                    if (text.startsWith("#EXTM3U")) {
                        text = joinParts(subtitleUrl, text, headers, userAgent);
                    }
                }
                final String path = dir + "/subtitle." + format;
                final boolean ok = !text.equals("") && !text.equals("error")
                        && StorageUtils.writeToFile(dir + "/subtitle.raw", text)
                        && StorageUtils.writeToFile(path, convert(text, format));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            Toast.makeText(activity, activity.getString(R.string.system_error), Toast.LENGTH_LONG).show();
                            return;
                        }
                        SubtitleInfo subtitleInfo = new SubtitleInfo.Builder(serverBase + path.replace(" ", "%20"))
                                .setMimeType(format.equals("vtt") ? "text/vtt" : "application/x-subrip")
                                .build();
                        CastLauncher.playMedia(activity, mediaName, activity.getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge), thumbUrl, mediaUrl, null, subtitleInfo, null, null, false, 1);
                    }
                });
            }
        }).start();
    }

    // The cues of the parts an HLS subtitle playlist lists, each fetched as the playlist was, as one
    // WebVTT text; "error" when a part fails.
    private static String joinParts(String playlistUrl, String playlist, String headers, String userAgent) {
        StringBuilder out = new StringBuilder("WEBVTT");
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.equals("") || line.startsWith("#")) {
                continue;
            }
            String part = new HttpClient().fetchText(NetworkUtils.resolveUrl(playlistUrl, line), null, headers, userAgent);
            if (part.equals("error")) {
                return "error";
            }
            part = part.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').trim();
            int cues = part.startsWith("WEBVTT") ? part.indexOf("\n\n") : 0;
            if (cues >= 0) {
                out.append("\n\n").append(part.substring(cues).trim());
            }
        }
        return out.toString();
    }

    // SRT to WebVTT or back ("vtt" / "srt"); text already in that format is kept.
    static String convert(String text, String format) {
        String s = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').trim();
        boolean vtt = s.startsWith("WEBVTT");
        StringBuilder out = new StringBuilder();
        if (format.equals("vtt")) {
            if (vtt) {
                return s + "\n";
            }
            out.append("WEBVTT\n\n");
            for (String line : s.split("\n")) {
                out.append(line.contains("-->") ? line.replace(',', '.') : line).append('\n');
            }
            return out.toString();
        }
        if (!vtt) {
            return s + "\n";
        }
        int number = 0;
        for (String block : s.split("\n[ \t]*\n")) {
            String[] lines = block.split("\n");
            int timing = 0;
            while (timing < lines.length && !lines[timing].contains("-->")) {
                timing++;
            }
            if (timing == lines.length) {
                continue; // header, NOTE or STYLE block
            }
            String[] times = lines[timing].split("-->");
            out.append(++number).append('\n').append(srtTime(times[0])).append(" --> ").append(srtTime(times[1])).append('\n');
            for (int i = timing + 1; i < lines.length; i++) {
                out.append(lines[i]).append('\n');
            }
            out.append('\n');
        }
        return out.toString();
    }

    // "01:02.345 align:start" to "00:01:02,345"
    private static String srtTime(String time) {
        String t = time.trim().split("\\s+")[0].replace('.', ',');
        return t.indexOf(':') == t.lastIndexOf(':') ? "00:" + t : t;
    }
}
