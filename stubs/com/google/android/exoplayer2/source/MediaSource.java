// Stand-in for ExoPlayer's media source: the address (http(s), file:// or a path, content://) with its headers and user agent.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * ExoPlayer's MediaSource is an interface with implementations built by factories; this stub is a
 * single concrete class that only opens the address to work out a duration.
 */
public final class MediaSource {
    /** Duration of a source whose length is not known (a stream, a live or master playlist). */
    public static final long TIME_UNSET = -9223372036854775807L;

    private final String url;
    private final Map<String, String> headers;
    private final String userAgent;

    public MediaSource(String url, Map<String, String> headers, String userAgent) {
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Opens the source and returns its duration in ms: the sum of an ended HLS playlist's segments,
     * else TIME_UNSET. Throws when it cannot be read.
     */
    public long open(Context context) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            in = connection.getInputStream();
        } else if (url.startsWith("/") || url.startsWith("file://")) {
            in = new FileInputStream(url.startsWith("/") ? url : Uri.parse(url).getPath());
        } else {
            in = context.getContentResolver().openInputStream(Uri.parse(url));
            if (in == null) {
                throw new IOException("Cannot open " + url);
            }
        }
        try {
            byte[] head = new byte[7];
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) break;
                n += r;
            }
            // Only an HLS playlist can yield a duration; any other media, such as an MP4 file,
            // gives TIME_UNSET here, where ExoPlayer would read the real length from the media.
            if (!new String(head, 0, n, StandardCharsets.UTF_8).equals("#EXTM3U")) {
                return TIME_UNSET;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            double seconds = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    return Math.round(seconds * 1000);
                }
            }
            return TIME_UNSET;
        } catch (NumberFormatException e) {
            throw new IOException("Bad playlist " + url, e);
        } finally {
            in.close();
        }
    }
}
