package com.cyrino.chromecast.functions;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the current title of a media stream from its ICY metadata (Icy-MetaData: 1): the
 * StreamTitle of the first metadata block, decoded byte per char (ISO-8859-1).
 */
public class PageTitleFetcher {

    private final String url;
    private String title = "";

    public PageTitleFetcher(String url) {
        this.url = url;
    }

    /** Throws when the stream sends no metadata, so the caller stops polling it. */
    public void fetch() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Icy-MetaData", "1");
            String metaInt = conn.getHeaderField("icy-metaint");
            if (metaInt == null) {
                throw new IOException("No stream metadata");
            }
            DataInputStream in = new DataInputStream(conn.getInputStream());
            long skip = Long.parseLong(metaInt.trim());
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) {
                    in.readByte();
                    n = 1;
                }
                skip -= n;
            }
            byte[] meta = new byte[in.readUnsignedByte() * 16];
            in.readFully(meta);
            Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(meta, StandardCharsets.ISO_8859_1));
            title = m.find() ? m.group(1).trim() : "";
        } finally {
            conn.disconnect();
        }
    }

    public String getTitle() {
        return title;
    }
}
