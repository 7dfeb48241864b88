package com.cyrino.chromecast.functions;

import org.json.JSONArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls values out of text with regular expressions. Results are the found text, "notfound"
 * when nothing matches, or "error" when the input cannot be searched.
 */
public class RegexExtractor {

    /**
     * Group 1 of the match number index (0-based; null means the first). A group that took
     * part in no match gives "".
     */
    public String extract(String input, String regex, String index) {
        try {
            int wanted = index == null ? 0 : Integer.parseInt(index);
            Matcher m = Pattern.compile(regex).matcher(input);
            for (int i = 0; m.find(); i++) {
                if (i == wanted) {
                    String group = m.group(1);
                    return group == null ? "" : group;
                }
            }
            return "notfound";
        } catch (Exception e) {
            return "error";
        }
    }

    /** The poster or og:image address of a video page, or "" when it names none. */
    public String extractThumbnail(String html) {
        if (html == null) {
            return "";
        }
        String text = unescape(html);
        String found = extract(text, "\"poster\"\\s*:\\s*\"([^\"]+)\"", null);
        if (found.equals("notfound") || found.equals("error")) {
            found = extract(text, "<meta[^>]+property=\"og:image\"[^>]+content=\"([^\"]+)\"", null);
        }
        return found.equals("notfound") || found.equals("error") ? "" : found;
    }

    /**
     * The "videos" list of a video page's player options as JSON array text, one object with a
     * "url" per stream; "" for an empty list.
     */
    public String extractVideos(String html) {
        if (html == null) {
            return "error";
        }
        String found = extract(unescape(html), "\"videos\"\\s*:\\s*(\\[[^\\[\\]]*\\])", null);
        if (found.equals("notfound") || found.equals("error")) {
            return found;
        }
        try {
            JSONArray videos = new JSONArray(found);
            return videos.length() == 0 ? "" : videos.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    // Player options sit in HTML attributes as JSON inside JSON: undo both escapings.
    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#34;", "\"").replace("&amp;", "&")
                .replace("\\\\", "\\").replace("\\\"", "\"").replace("\\/", "/").replace("\\u0026", "&");
    }
}
