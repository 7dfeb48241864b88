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
     * Fetches the subtitle (http(s) URL with headers and user agent, or a local path), keeps it as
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
