/*
 * Runs a small HTTP server on a local port that relays HLS playlists and segments from an upstream
 * origin, decrypts AES-128 segments as they stream, and also serves crossdomain.xml from the app
 * assets and files from the app's storage folder. start binds the port and launches run, where
 * each thread accepts one connection, hands the next accept to a fresh thread and answers the
 * request in handleRequest. When a fetched body is a playlist, handleRequest rewrites it so its
 * entries are requested from this server, and records in four concurrent maps the upstream URL,
 * key tag and media sequence of each entry. Later requests look these maps up to learn where to
 * fetch and how to decrypt, and the last downloaded key and IV are cached in instance fields while
 * segments share one key tag. stop clears the running flag and closes the socket, which ends the
 * waiting accept and makes copy loops stop after their current read.
 */
package com.cyrino.chromecast.functions;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HlsProxyServer implements Runnable {
    /**
     * IV paired with keyBytes for the key tag in lastKeyLine; on a cache hit it is reused only
     * when that tag has IV=, otherwise each segment's IV comes from its sequence number.
     */
    private byte[] keyIv = null;
    /**
     * Key bytes downloaded for lastKeyLine; with keyIv and lastKeyLine this forms a one-entry
     * cache written by whichever connection thread fetched a new key.
     */
    private byte[] keyBytes = null;
    /**
     * Key tag text the cached key belongs to; null when no key is cached, when the method was not
     * AES-128, or when the last key download failed.
     */
    private String lastKeyLine = null;
    /**
     * Local port the server listens on, also written into the subtitle URLs it advertises.
     */
    private int port;
    /**
     * JSON object text whose members are sent as extra request headers upstream, always without
     * Range and User-Agent; null or empty sends none.
     */
    private String headers;
    /**
     * Sent as User-Agent on every upstream request, playlist, segment and key alike, when
     * non-empty.
     */
    private String userAgent;
    /**
     * Read by every connection thread; clearing it stops accept threads from serving and stops
     * body copy loops after their current read.
     */
    private volatile boolean running;

    /**
     * Origin of scheme, host and optional port used to build upstream URLs for names found in no
     * map; moved to a playlist's redirected origin when that playlist is first seen.
     */
    private String baseUrl;
    /**
     * Request name, as produced by AppUtils.toKey, to the upstream URL of a playlist; entries are
     * added but never cleared.
     */
    private Map<String, String> playlistUrls;
    /**
     * Request name to the upstream URL of a media segment, rebuilt on every playlist rewrite.
     */
    private Map<String, String> segmentUrls;
    /**
     * Request name of a segment to the #EXT-X-KEY line in force for it, with the key URI already
     * made absolute.
     */
    private Map<String, String> keyLines;
    /**
     * Request name of a segment to its media sequence number, which becomes its IV when the key
     * tag has no IV attribute.
     */
    private Map<String, Integer> mediaSequences;
    /**
     * Used to open the crossdomain.xml asset and to locate the storage folder.
     */
    private Context context;

    /**
     * Listening socket shared by all accept threads; null before binding and after stop.
     */
    private ServerSocket serverSocket;

    /**
     * Only the scheme, host and explicit port of url are kept as baseUrl, its path and query are
     * dropped, and a malformed url leaves baseUrl null after printing the stack trace. The four
     * maps start empty and are first filled when a playlist passes through handleRequest.
     */
    public HlsProxyServer(Context context, int port, String url, String headers, String userAgent) {
        this.context = context;
        this.port = port;
        this.headers = headers;
        this.userAgent = userAgent;

        try {
            URL parsedUrl = new URL(url);
            baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost();
            if (parsedUrl.getPort() != -1) {
                baseUrl += ":" + parsedUrl.getPort();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Connection threads read these while a playlist refresh fills them
        keyLines = new ConcurrentHashMap<>();
        mediaSequences = new ConcurrentHashMap<>();
        playlistUrls = new ConcurrentHashMap<>();
        segmentUrls = new ConcurrentHashMap<>();
    }

    /**
     * Sets running before the thread starts so run sees true, binds the listening socket, then
     * starts the first accepting thread. If binding fails here the stack trace is printed and run
     * tries to bind again itself.
     */
    public void start() {
        running = true;
        // The port is bound here, so a stop right after this start always frees it
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This thread accepts only the first connection; run hands each later accept to a new
        // thread.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * running is cleared before closing so that run and the copy loops in handleRequest see it;
     * closing the socket makes the blocked accept throw and its thread end. Nulling serverSocket
     * makes a second stop do nothing.
     */
    public void stop() {
        try {
            running = false;
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call serves at most one connection: it accepts, starts the next accepting thread at
     * once, then handles the request on this thread, so a long transfer does not hold up new
     * clients. A failure outside the per-connection try, such as a port that cannot be bound,
     * calls stop.
     */
    @Override
    public void run() {
        try {
            // Covers the case where start could not bind; a failure here reaches the outer catch
            // and stops the server.
            if (serverSocket == null) {
                serverSocket = new ServerSocket(port);
            }

            // A thread started after stop returns here instead of accepting.
            if (!running) return;

            // Each accepted connection starts a new thread that waits for the next one
            Socket server = null;
            try {
                // Blocks until a client connects; closing the socket in stop makes this throw, the
                // inner catch prints it and the thread ends.
                server = serverSocket.accept();
                Thread thread = new Thread(this);
                thread.start();
                handleRequest(server);
                server.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (server != null) {
                    server.close();
                }
            }
        } catch (Exception e) {
            // Reached mainly when binding the port fails, since per-connection errors are caught
            // by the inner try.
            stop();
        }
    }

    /**
     * Reads the request head, then picks one answer by path: a 500 status line when no GET or HEAD
     * line was found, crossdomain.xml from the assets, a file under app/file/proxy/local/ from the
     * storage folder, or an upstream fetch that is decrypted when a key tag applies and rewritten
     * when it is a playlist. Exceptions are caught here, so none reach run.
     */
    private void handleRequest(Socket clientSocket) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(clientSocket.getInputStream()));
            String inputLine;
            String requestedFile = null;
            boolean isHeadRequest = false;
            String rangeHeader = null;
            Long start = null;
            Long end = null;
            boolean isSubtitleAdded = false;
            boolean isDlnaAdded = false;

            // Header lines are read up to the blank line ending the request head; readLine returns
            // null at end of stream, which TextUtils.isEmpty also treats as the end. Any request
            // body is never read.
            while (true) {
                if (TextUtils.isEmpty((inputLine = in.readLine()))) {
                    break;
                }

                // The path runs from the first slash to the next space, leading slash removed: GET
                // /live/index.m3u8 HTTP/1.1 gives live/index.m3u8, query string included. A
                // request line with no space after the path makes substring throw, and the outer
                // catch ends the request with no response.
                if (inputLine.startsWith("GET /")) {
                    int slashIndex = inputLine.indexOf('/');
                    int endIndex = inputLine.indexOf(' ', slashIndex + 1);
                    requestedFile = inputLine.substring(slashIndex + 1, endIndex);
                    isHeadRequest = false;
                } else if (inputLine.startsWith("HEAD /")) {
                    int slashIndex = inputLine.indexOf('/');
                    int endIndex = inputLine.indexOf(' ', slashIndex + 1);
                    requestedFile = inputLine.substring(slashIndex + 1, endIndex);
                    isHeadRequest = true;
                } else if (inputLine.startsWith("getCaptionInfo.sec:")) {
                    isSubtitleAdded = true;
                } else if (inputLine.startsWith("getcontentFeatures.dlna.org:")) {
                    isDlnaAdded = true;
                } else if (inputLine.startsWith("Range:")) {
                    Pattern pattern = Pattern.compile("Range:(.*?)$");
                    Matcher matcher = pattern.matcher(inputLine);
                    if (matcher.find()) {
                        rangeHeader = matcher.group(1);
                    }

                    // Only the first range is parsed: bytes=100-199 gives start 100 and end 199,
                    // bytes=100- leaves end null, and the suffix form bytes=-500 leaves start null
                    // with end 500, which the local-file branch turns into the last 500 bytes.
                    pattern = Pattern.compile("bytes=(.*?)-(.*?)(,|$)");
                    matcher = pattern.matcher(inputLine);
                    if (matcher.find()) {
                        try {
                            if (!matcher.group(1).trim().equals("")) {
                                start = Long.valueOf(matcher.group(1).trim());
                            }

                            if (!matcher.group(2).trim().equals("")) {
                                end = Long.valueOf(matcher.group(2).trim());
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            rangeHeader = null;
                            start = null;
                            end = null;
                        }
                    }
                }
            }

            // Both writers share the socket's output stream; headers always go through out, while
            // useChunked decides which writer carries the body.
            PrintStream out = new PrintStream(clientSocket.getOutputStream());
            ChunkedStreamWriter chunkedOut = new ChunkedStreamWriter(out);
            // Set when the response body is sent with chunked transfer encoding
            boolean useChunked = false;
            InputStream bodyIn = null;

            // Day and month names in the Date header are English whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss Z", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();

            // Like every error path in this method, sendServerError writes only a status line,
            // without headers or the blank line that ends them.
            if (requestedFile == null) {
                sendServerError(out);
            } else if (requestedFile.equals("crossdomain.xml")) {
                out.print("HTTP/1.1 200 OK\r\n");
                out.print("Connection: keep-alive\r\n");
                out.print("Content-Length: " + 273 + "\r\n");
                out.print("Content-Type: text/html" + "\r\n");
                out.print("Date: " + dateFormat.format(calendar.getTime()) + "\r\n");
                out.print("\r\n");
                out.flush();

                bodyIn = context.getAssets().open(requestedFile);
                if (!isHeadRequest) {
                    int n;
                    byte[] buf = new byte[4096];
                    while (-1 != (n = bodyIn.read(buf))) {
                        out.write(buf, 0, n);
                        out.flush();
                        if (out.checkError()) {
                            break;
                        }
                    }
                }
            } else if (requestedFile.startsWith("app/file/proxy/")) {
                // Only the local scheme is served; http or https under this route, or a path that
                // does not match, gets a 500. For local, the rest of the path is URL-decoded into
                // an absolute path, so app/file/proxy/local/sdcard/a%20b.srt names /sdcard/a
                // b.srt.
                Pattern pattern = Pattern.compile("app/file/proxy/(http|https|local)/(.*)");
                Matcher matcher = pattern.matcher(requestedFile);
                File localFile = null;
                if (matcher.find()) {
                    String scheme = matcher.group(1);
                    String theRest = matcher.group(2);
                    if (scheme.startsWith("local")) {
                        localFile = new File(URLDecoder.decode("/" + theRest, "UTF-8"));
                        // Only files inside the app's storage folder (the subtitles it writes) are served
                        if (!localFile.getCanonicalPath().startsWith(new File(StorageUtils.getStorageDirectory(context)).getCanonicalPath() + File.separator)) {
                            localFile = null;
                            sendServerError(out);
                        }
                    } else {
                        sendServerError(out);
                    }
                } else {
                    sendServerError(out);
                }

                if (localFile != null) {
                    long fileLength = 0;
                    try {
                        // A missing file or a directory gets a 500.
                        if (!localFile.exists() || localFile.isDirectory()) {
                            sendServerError(out);
                        } else {
                            fileLength = localFile.length();
                            bodyIn = new FileInputStream(localFile);

                            // Ranges are answered with 206 and an inclusive Content-Range; each
                            // invalid range gets a 500 and returns at once, leaving the socket to
                            // be closed by run.
                            if (rangeHeader != null) {
                                if (fileLength < 0) {
                                    sendServerError(out);
                                    return;
                                }

                                if (start == null && end == null) {
                                    sendServerError(out);
                                    return;
                                }

                                // Fills the open ends: for a 2000-byte file, bytes=-500 becomes
                                // 1500-1999 and bytes=100- becomes 100-1999.
                                if (start == null) {
                                    start = fileLength - end;
                                    end = fileLength - 1;
                                } else if (end == null) {
                                    end = fileLength - 1;
                                }

                                // Ranges are not shortened to fit: bytes=0-5000 on a 2000-byte
                                // file is refused with a 500.
                                if (end >= fileLength || start >= fileLength || start > end) {
                                    sendServerError(out);
                                    return;
                                }

                                // Content-Length is the inclusive span, so 1500-1999 announces 500
                                // bytes.
                                out.print("HTTP/1.1 206 Partial Content\r\n");
                                out.print("Content-Range: bytes " + start + "-" + end + "/" + fileLength + "\r\n");
                                out.print("Content-Length: " + (end - start + 1) + "\r\n");
                            } else {
                                // Without a usable range the whole file is sent with status 200.
                                out.print("HTTP/1.1 200 OK\r\n");
                                if (fileLength >= 0) {
                                    out.print("Content-Length: " + fileLength + "\r\n");
                                }
                            }

                            out.print("Server: nginx\r\n");
                            out.print("Date: " + dateFormat.format(calendar.getTime()) + "\r\n");
                            // The MIME type comes from the requested path's extension, such as srt
                            // for a subtitle file.
                            out.print("Content-Type: " + getMimeType(requestedFile) + "\r\n");
                            out.print("Connection: keep-alive\r\n");
                            out.print("Accept-Ranges: bytes\r\n");
                            out.print("Cache-Control: no-cache\r\n");
                            out.print("Access-Control-Allow-Origin: *\r\n");
                            out.print("Access-Control-Allow-Credentials: true\r\n");
                            out.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                            out.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control, Range\r\n");
                            out.print("Access-Control-Expose-Headers: Date, Server, Content-Type, Content-Length\r\n");
                            out.print("X-Content-Type-Options: nosniff\r\n");
                            out.print("X-XSS-Protection: 1; mode=block\r\n");
                            // Only when the client sent getCaptionInfo.sec and subtitle.srt exists
                            // in the storage folder is it advertised, as a URL on this server's
                            // local route built from the device's IP and this port, with spaces
                            // written as %20. A storage folder reported as the string error is
                            // skipped.
                            if (isSubtitleAdded) {
                                String downloadsDirectory = StorageUtils.getStorageDirectory(context);
                                if (!downloadsDirectory.equals("error")) {
                                    String location = downloadsDirectory + "/subtitle.srt";
                                    File srtFile = new File(location);
                                    if (srtFile.exists()) {
                                        out.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                        out.print("CaptionInfo.sec: http://" + NetworkUtils.getLocalIpAddress() + ":" + port + "/app/file/proxy/local" + srtFile.getAbsolutePath().replace(" ", "%20") + "\r\n");
                                    }
                                }
                            }
                            // Sent whenever the request carried the getcontentFeatures.dlna.org
                            // header.
                            if (isDlnaAdded) {
                                out.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                out.print("TransferMode.DLNA.ORG: Streaming\r\n");
                                out.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                            }
                            out.print("\r\n");
                            out.flush();

                            // HEAD responses end after the headers. For a range the stream is
                            // skipped to start and end - start + 1 bytes are copied; every copy
                            // loop also stops when running is cleared or the client stream reports
                            // an error.
                            if (!isHeadRequest) {
                                int n;
                                if (rangeHeader != null) {
                                    // The number of bytes actually skipped is logged.
                                    long count = bodyIn.skip(start);
                                    Log.i("export", String.valueOf(count));
                                }

                                byte[] buf = new byte[4096];
                                if (rangeHeader != null) {
                                    // Whole 4096-byte buffers are read while at least that many
                                    // bytes remain, so a read cannot run past the range; the rest
                                    // goes through a buffer of exactly the remaining size. For
                                    // 0-9999, two full reads leave 1808 bytes for the tail buffer.
                                    long bytesToRead = end - start + 1;
                                    while (bytesToRead >= buf.length) {
                                        n = bodyIn.read(buf);
                                        if (n == -1) {
                                            break;
                                        }

                                        if (!running) {
                                            break;
                                        }

                                        bytesToRead -= n;
                                        out.write(buf, 0, n);
                                        out.flush();
                                        if (out.checkError()) {
                                            // Zeroing bytesToRead keeps the tail copy below from
                                            // running after a write error.
                                            bytesToRead = 0;
                                            break;
                                        }
                                    }

                                    // Runs only for a leftover shorter than one buffer; a zero
                                    // leftover or a stopped server skips it.
                                    if ((bytesToRead > 0) && (bytesToRead < buf.length) && running) {
                                        byte[] tailBuf = new byte[(int) bytesToRead];
                                        while (bytesToRead > 0) {
                                            n = bodyIn.read(tailBuf);
                                            if (n == -1) {
                                                break;
                                            }

                                            if (!running) {
                                                break;
                                            }

                                            bytesToRead -= n;
                                            out.write(tailBuf, 0, n);
                                            out.flush();
                                            if (out.checkError()) {
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Without a range the file is copied to its end in 4096-byte
                                    // reads.
                                    while (-1 != (n = bodyIn.read(buf))) {
                                        if (!running) {
                                            break;
                                        }

                                        out.write(buf, 0, n);
                                        out.flush();
                                        if (out.checkError()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // requestedKey is the lookup name into the maps that playlist rewrites fill; key
                // and iv hold the AES parameters for this response, and totalRead counts encrypted
                // bytes received so the last part can be recognised.
                String requestedKey = AppUtils.toKey(requestedFile);

                URL url;
                byte[] key = null;
                byte[] iv = null;
                HttpURLConnection conn = null;
                boolean hasKey = false;
                // Bytes from the previous read that do not yet fill a whole 16-byte AES block
                byte[] previousBlock = new byte[0];
                long totalRead = 0;

                try {
                    String urlPath;

                    // Lookup order is playlist map, segment map, then a URL built from baseUrl; a
                    // name found in neither map, such as the first playlist request, takes the
                    // fallback.
                    if (playlistUrls.get(requestedKey) != null) {
                        urlPath = playlistUrls.get(requestedKey);
                    } else if (segmentUrls.get(requestedKey) != null) {
                        urlPath = segmentUrls.get(requestedKey);
                    } else {
                        // Every -new-proxy-playlist.m3u8 is removed from the path, so
                        // live/index.m3u8-new-proxy-playlist.m3u8 becomes baseUrl followed by
                        // /live/index.m3u8.
                        urlPath = baseUrl + "/" + requestedFile.replace("-new-proxy-playlist.m3u8", "");
                    }

                    // Both values exist only for segments listed after an #EXT-X-KEY tag in the
                    // last rewritten playlist; a segment without a key entry is relayed without
                    // decryption.
                    String segmentKeyLine = keyLines.get(requestedKey);
                    Integer mediaSequence = mediaSequences.get(requestedKey);

                    if (segmentKeyLine != null) {
                        // A cache hit needs the same key tag text as the last keyed segment
                        // handled by any connection thread; the stored key is then reused without
                        // another download.
                        if ((lastKeyLine != null) && (lastKeyLine.equals(segmentKeyLine))) {
                            // Without IV= each segment takes its own media sequence number as IV
                            iv = segmentKeyLine.contains("IV=") ? keyIv : mediaSequence != null ? CryptoUtils.hexToBytes(String.format("%032x", mediaSequence)) : new byte[16];
                            key = keyBytes;

                            hasKey = true;
                        } else {
                            // Only METHOD values starting with AES-128 enable decryption; other
                            // methods such as NONE leave hasKey false, key and iv null, and the
                            // segment relayed as received.
                            Pattern keyMethodPattern = Pattern.compile("METHOD=\"?([^,\"]*)\"?");
                            Matcher keyMethodMatcher = keyMethodPattern.matcher(segmentKeyLine);
                            if (keyMethodMatcher.find() && keyMethodMatcher.group(1).startsWith("AES-128")) {
                                hasKey = true;
                            }

                            if (hasKey) {
                                // The key comes from the URI attribute resolved against the
                                // segment URL; a resolveUrl result of error skips the download.
                                Pattern keyUriPattern = Pattern.compile("URI=\"?([^\"]*)\"?");
                                Matcher keyUriMatcher = keyUriPattern.matcher(segmentKeyLine);

                                if (keyUriMatcher.find()) {
                                    String newKeyUri = NetworkUtils.resolveUrl(urlPath, keyUriMatcher.group(1));
                                    if (!newKeyUri.equals("error")) {
                                        try {
                                            url = new URL(newKeyUri);

                                            HttpURLConnection keyConn = (HttpURLConnection) url.openConnection();
                                            keyConn.setInstanceFollowRedirects(true);
                                            keyConn.setConnectTimeout(15000);
                                            keyConn.setReadTimeout(15000);
                                            if (userAgent != null) {
                                                if (!userAgent.equals("")) {
                                                    keyConn.setRequestProperty("User-Agent", userAgent);
                                                }
                                            }

                                            // Headers from the JSON object are added without Range
                                            // and User-Agent in any letter case; when the key host
                                            // differs from the segment host, Cookie is left out
                                            // too.
                                            if (new URL(urlPath).getHost().equals(url.getHost())) {
                                                if (headers != null) {
                                                    if (!headers.equals("")) {
                                                        JSONObject json;
                                                        try {
                                                            json = new JSONObject(headers);

                                                            for (int i = 0; i < json.length(); i++) {
                                                                if (!json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                                                        !json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                    keyConn.setRequestProperty(json.names().getString(i), json.get(json.names().getString(i)).toString());
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Cookies are not sent to a key server on another host
                                                if (headers != null) {
                                                    if (!headers.equals("")) {
                                                        JSONObject json;
                                                        try {
                                                            json = new JSONObject(headers);

                                                            for (int i = 0; i < json.length(); i++) {
                                                                if (!json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("cookie") &&
                                                                        !json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                                                        !json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                    keyConn.setRequestProperty(json.names().getString(i), json.get(json.names().getString(i)).toString());
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }

                                            // The whole key response body is collected into key;
                                            // any failure leaves key null while hasKey stays true.
                                            byte[] keyBuffer = new byte[4096];
                                            InputStream keyIn = keyConn.getInputStream();
                                            int n = -1;
                                            ByteArrayOutputStream keyOut = new ByteArrayOutputStream();
                                            while ((n = keyIn.read(keyBuffer)) != -1) {
                                                keyOut.write(keyBuffer, 0, n);
                                            }

                                            key = keyOut.toByteArray();
                                            keyIn.close();
                                            keyConn.disconnect();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // An explicit IV is hex after an optional lowercase 0x prefix, so
                                // IV=0x000102030405060708090a0b0c0d0e0f gives the bytes 0 through
                                // 15.
                                Pattern ivPattern = Pattern.compile("IV=\"?([^,\"]*)\"?");
                                Matcher ivMatcher = ivPattern.matcher(segmentKeyLine);
                                if (ivMatcher.find()) {
                                    iv = CryptoUtils.hexToBytes(ivMatcher.group(1).replaceAll("^0x", ""));
                                } else {
                                    // Without an explicit IV the media sequence number is used, zero-padded to 128 bits
                                    if (mediaSequence != null) {
                                        // The sequence number in hex is left-padded with zeros to
                                        // 32 digits: 300 becomes 12c after 29 zeros, a 16-byte IV
                                        // ending in 0x01 0x2c. No known sequence number gives 16
                                        // zero bytes.
                                        String ivStr = Integer.toHexString(mediaSequence);
                                        int ivPadding = 32 - ivStr.length();
                                        StringBuilder ivBuilder = new StringBuilder(32);
                                        for (int i = 0; i < ivPadding; i++) {
                                            ivBuilder.append("0");
                                        }

                                        ivBuilder.append(ivStr);

                                        iv = CryptoUtils.hexToBytes(ivBuilder.toString());
                                    } else {
                                        iv = new byte[16];
                                    }
                                }
                            }

                            // A key that failed to download is not kept, so the next segment fetches it again
                            lastKeyLine = hasKey && key != null ? segmentKeyLine : null;
                            keyIv = iv;
                            keyBytes = key;
                        }
                    }

                    // Redirects are followed, both timeouts are 15 seconds, and the configured
                    // User-Agent replaces the default only when non-empty.
                    url = new URL(urlPath);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    if (userAgent != null) {
                        if (!userAgent.equals("")) {
                            conn.setRequestProperty("User-Agent", userAgent);
                        }
                    }
                    // All JSON headers except Range and User-Agent are sent here, Cookie included,
                    // whatever the host.
                    if (headers != null) {
                        if (!headers.equals("")) {
                            JSONObject json;
                            try {
                                json = new JSONObject(headers);
                                for (int i = 0; i < json.length(); i++) {
                                    if (!json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                            !json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                        conn.setRequestProperty(json.names().getString(i), json.get(json.names().getString(i)).toString());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The client's range is forwarded only for unencrypted content: decryption
                    // starts from the IV of the segment's first block, so it needs the stream from
                    // byte zero, and keyed segments are always fetched whole and answered with
                    // 200.
                    if ((rangeHeader != null) && (!hasKey)) {
                        conn.setRequestProperty("Range", rangeHeader);
                    }

                    // getResponseCode sends the request; only 200 and 206 are relayed with a body,
                    // every other code gets its status line alone.
                    int httpResponseCode = conn.getResponseCode();
                    String contentLengthStr = "";
                    String contentRangeStr = "";
                    String contentDisposition = "";
                    String contentType = "";
                    long contentLength = -1;
                    if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_PARTIAL) {
                        contentDisposition = conn.getHeaderField("Content-Disposition");
                        contentLengthStr = conn.getHeaderField("Content-Length");
                        contentRangeStr = conn.getHeaderField("Content-Range");

                        // contentLength stays -1 when the header is missing or not a number; it is
                        // compared with totalRead to find the last encrypted part and caps the
                        // rewritten playlist body.
                        if (contentLengthStr != null) {
                            try {
                                contentLength = Long.parseLong(contentLengthStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        bodyIn = conn.getInputStream();

                        // An upstream answer carrying both Content-Range and Content-Length passes
                        // through as 206, but only for a GET of unencrypted content; a HEAD gets
                        // 200 with the length.
                        if ((contentLengthStr != null) && (contentRangeStr != null) && (!isHeadRequest) && (!hasKey)) {
                            out.print("HTTP/1.1 206 Partial Content\r\n");
                            out.print("Content-Range: " + contentRangeStr + "\r\n");
                            out.print("Content-Length: " + contentLengthStr + "\r\n");
                        } else {
                            out.print("HTTP/1.1 200 OK\r\n");
                            // Decryption removes the padding of the last block, so the output is
                            // shorter than the upstream Content-Length, which is therefore
                            // withheld for keyed content.
                            if ((contentLengthStr != null) && (!hasKey)) {
                                out.print("Content-Length: " + contentLengthStr + "\r\n");
                            }
                        }

                        out.print("Server: nginx\r\n");
                        out.print("Date: " + dateFormat.format(calendar.getTime()) + "\r\n");

                        contentType = conn.getContentType();
                        if (contentType != null) {
                            out.print("Content-Type: " + conn.getContentType() + "\r\n");
                        }

                        if (contentDisposition != null) {
                            out.print("Content-Disposition: " + contentDisposition + "\r\n");
                        }
                        out.print("Connection: keep-alive\r\n");
                        out.print("Cache-Control: no-cache\r\n");
                        out.print("Access-Control-Allow-Origin: *\r\n");
                        out.print("Access-Control-Allow-Credentials: true\r\n");
                        out.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                        // Chunked encoding is used whenever no length can be announced, because
                        // upstream sent none or the body will be decrypted; range support is
                        // advertised only in the fixed-length case.
                        if ((contentLengthStr != null) && (!hasKey)) {
                            out.print("Accept-Ranges: bytes\r\n");
                            out.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control, Range\r\n");
                            out.print("Access-Control-Expose-Headers: Date, Server, Content-Type, Content-Length\r\n");
                            useChunked = false;
                        } else {
                            out.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control\r\n");
                            out.print("Access-Control-Expose-Headers: Date, Server, Content-Type\r\n");
                            out.print("Transfer-Encoding: chunked\r\n");
                            useChunked = true;
                        }
                        out.print("X-Content-Type-Options: nosniff\r\n");
                        out.print("X-XSS-Protection: 1; mode=block\r\n");
                        // Same subtitle advertisement as for local files, under the same
                        // conditions.
                        if (isSubtitleAdded) {
                            String downloadsDirectory = StorageUtils.getStorageDirectory(context);
                            if (!downloadsDirectory.equals("error")) {
                                String location = downloadsDirectory + "/subtitle.srt";
                                File srtFile = new File(location);
                                if (srtFile.exists()) {
                                    out.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                    out.print("CaptionInfo.sec: http://" + NetworkUtils.getLocalIpAddress() + ":" + port + "/app/file/proxy/local" + srtFile.getAbsolutePath().replace(" ", "%20") + "\r\n");
                                }
                            }
                        }
                        if (isDlnaAdded) {
                            out.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                            out.print("TransferMode.DLNA.ORG: Streaming\r\n");
                            out.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                        }
                        out.print("\r\n");
                        out.flush();

                        // Reads the upstream body in 4096-byte pieces; playlists are buffered and
                        // rewritten after the loop, all other data is streamed as it arrives,
                        // decrypted first when hasKey is set.
                        if (!isHeadRequest) {
                            boolean isM3U8 = false;
                            boolean checkForM3u8 = true;
                            int n = -1;
                            byte[] buf = new byte[4096];

                            ByteArrayOutputStream m3u8Out = new ByteArrayOutputStream();

                            while ((n = bodyIn.read(buf)) != -1) {
                                if (!running) {
                                    break;
                                }

                                // Only the first read decides: its bytes, trimmed and lower-cased,
                                // must start with #extm3u. They are buffered either way, but for
                                // other content the buffer is then left unused.
                                if (checkForM3u8) {
                                    m3u8Out.write(buf, 0, n);
                                    byte[] content = m3u8Out.toByteArray();
                                    String line = new String(content, "US-ASCII");
                                    if (line.trim().toLowerCase().startsWith("#extm3u")) {
                                        isM3U8 = true;
                                    }
                                    checkForM3u8 = false;
                                } else if (isM3U8) {
                                    m3u8Out.write(buf, 0, n);
                                }

                                // Playlist bytes are not written during the loop; the rewritten
                                // text is sent after it.
                                if (isM3U8) {
                                    continue;
                                }

                                // Only whole 16-byte blocks are decrypted and the rest is carried
                                // into the next read: 5 carried bytes plus a 4096-byte read make
                                // 4101, so 4096 are decrypted and 5 are carried again.
                                if (hasKey) {
                                    totalRead += n;

                                    byte[] tempBytes = new byte[previousBlock.length + n];
                                    System.arraycopy(previousBlock, 0, tempBytes, 0, previousBlock.length);
                                    System.arraycopy(buf, 0, tempBytes, previousBlock.length, n);

                                    int remainder = tempBytes.length % 16;

                                    byte[] bytesToDecrypt = Arrays.copyOfRange(tempBytes, 0, tempBytes.length - remainder);

                                    if (remainder > 0) {
                                        previousBlock = Arrays.copyOfRange(tempBytes, tempBytes.length - remainder, tempBytes.length);
                                    } else {
                                        previousBlock = new byte[0];
                                    }

                                    // bytesToDecrypt is always a multiple of 16, so this only
                                    // skips a read that has not yet completed a block.
                                    if (bytesToDecrypt.length < 16) {
                                        continue;
                                    }

                                    byte[] output;
                                    // Padding is removed only on the part that brings totalRead to
                                    // the announced Content-Length, which is the segment's end;
                                    // earlier parts are decrypted without padding removal. With no
                                    // Content-Length, contentLength is -1 and no part gets padding
                                    // removal.
                                    if (contentLength == totalRead) {
                                        output = CryptoUtils.decrypt(key, iv, bytesToDecrypt, "AES/CBC/PKCS5PADDING");
                                    } else {
                                        output = CryptoUtils.decrypt(key, iv, bytesToDecrypt, "AES/CBC/NOPADDING");
                                    }

                                    // A null result from CryptoUtils.decrypt ends the response
                                    // body here.
                                    if (output == null) {
                                        break;
                                    }

                                    // CBC: the last cipher block becomes the IV for the next part
                                    if (iv != null) {
                                        // For a 4096-byte part, ciphertext bytes 4080 to 4095
                                        // become the next part's IV; the copy is taken from the
                                        // ciphertext, not the decrypted output.
                                        iv = Arrays.copyOfRange(bytesToDecrypt, bytesToDecrypt.length - 16, bytesToDecrypt.length);
                                    }

                                    if (useChunked) {
                                        chunkedOut.write(output, 0, output.length);
                                        chunkedOut.flush();
                                        if (chunkedOut.checkError()) {
                                            break;
                                        }
                                    } else {
                                        out.write(output, 0, output.length);
                                        out.flush();
                                        if (out.checkError()) {
                                            break;
                                        }
                                    }
                                } else {
                                    // Unencrypted data is relayed byte for byte.
                                    if (useChunked) {
                                        chunkedOut.write(buf, 0, n);
                                        chunkedOut.flush();
                                        if (chunkedOut.checkError()) {
                                            break;
                                        }
                                    } else {
                                        out.write(buf, 0, n);
                                        out.flush();
                                        if (out.checkError()) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Rewrites the buffered playlist so every entry is requested from this
                            // server and records in the maps where each entry lives upstream.
                            // urlPath becomes the URL the connection ended at after redirects,
                            // without fragment or user info, and relative entries are resolved
                            // against it.
                            if (isM3U8) {
                                url = conn.getURL();
                                urlPath = url.getProtocol() + "://" + url.getHost();
                                if (url.getPort() != -1) {
                                    urlPath += ":" + url.getPort();
                                }

                                urlPath += url.getPath();

                                String queryStr = url.getQuery();
                                if (queryStr != null) {
                                    urlPath += "?" + url.getQuery();
                                }

                                // Only when this playlist name is first seen are its final URL
                                // recorded and baseUrl moved to its origin, so later fallback URLs
                                // use the redirected host.
                                if (!playlistUrls.containsKey(requestedKey)) {
                                    playlistUrls.put(requestedKey, urlPath);

                                    baseUrl = url.getProtocol() + "://" + url.getHost();
                                    if (url.getPort() != -1) {
                                        baseUrl += ":" + url.getPort();
                                    }
                                }

                                // Deletes absolute prefixes pointing at the playlist's own folder:
                                // for a requested file a/b/index.m3u8, each occurrence of baseUrl
                                // followed by /a/b/ is removed, leaving those entries relative.
                                String newContent = new String(m3u8Out.toByteArray(), "UTF-8");
                                String oldBaseUrl = baseUrl + "/" + requestedFile;
                                URL oldBaseUrlObj = new URL(oldBaseUrl);
                                String oldBasePath = oldBaseUrlObj.getPath().substring(0, oldBaseUrlObj.getPath().lastIndexOf("/") + 1);
                                newContent = newContent.replaceAll(Pattern.quote(baseUrl + oldBasePath), "");
                                // Numbering starts at the playlist's #EXT-X-MEDIA-SEQUENCE value,
                                // or 0 without one, and rises by one per segment entry, giving
                                // each segment the number used for its default IV.
                                int newMediaSequence = 0;
                                Pattern mediaSequencePattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
                                Matcher mediaSequenceMatcher = mediaSequencePattern.matcher(newContent);
                                if (mediaSequenceMatcher.find()) {
                                    newMediaSequence = Integer.parseInt(mediaSequenceMatcher.group(1));
                                }
                                // Segment, key and sequence entries are rebuilt from this playlist
                                // alone; these maps are shared by all playlists, so entries
                                // recorded from another playlist are dropped as well, while
                                // playlistUrls keeps its entries.
                                keyLines.clear();
                                mediaSequences.clear();
                                segmentUrls.clear();
                                StringBuilder newM3u8 = new StringBuilder();
                                StringBuilder oldHeader = new StringBuilder();
                                String lineTrim;
                                String keyLine = null;
                                String streamInf = null;
                                String zenTotalDuration = null;
                                String zenAverageBandwidth = null;
                                String zenMaximumBandwidth = null;
                                String version = null;
                                String independentSegments = null;
                                String playlistType = null;
                                String allowCache = null;
                                String discontinuitySequence = null;
                                String mediaSequenceTag = null;
                                String targetDuration = null;
                                String extinf = null;
                                String streamEnd = null;
                                // Header tags are held back and re-emitted in a fixed order at the
                                // top, a tag seen twice keeping its last copy; segment and variant
                                // entries are written in order, each with its pending #EXTINF or
                                // #EXT-X-STREAM-INF line.
                                for (String playlistLine : newContent.split("\n")) {
                                    lineTrim = playlistLine.trim();
                                    if (lineTrim.equals("")) {
                                        continue;
                                    }
                                    if (lineTrim.startsWith("#EXT-X-VERSION")) {
                                        version = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-INDEPENDENT-SEGMENTS")) {
                                        independentSegments = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                                        playlistType = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-ALLOW-CACHE")) {
                                        allowCache = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")) {
                                        discontinuitySequence = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                                        mediaSequenceTag = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-TARGETDURATION")) {
                                        targetDuration = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-STREAM-INF")) {
                                        streamInf = lineTrim;
                                    } else if (lineTrim.startsWith("#EXT-X-DISCONTINUITY")) {
                                        newM3u8.append(lineTrim);
                                        newM3u8.append("\n");
                                    } else if (lineTrim.startsWith("#EXT-X-KEY")) {
                                        // A relative key URI is resolved against this playlist, not the segment
                                        Matcher keyUriInLine = Pattern.compile("URI=\"?([^\"]*)\"?").matcher(lineTrim);
                                        // The key tag itself is not written to the new playlist,
                                        // since keyed segments are decrypted here; it stays in
                                        // keyLine for every later segment until the next key tag.
                                        keyLine = keyUriInLine.find() ? lineTrim.substring(0, keyUriInLine.start(1)) + NetworkUtils.resolveUrl(urlPath, keyUriInLine.group(1)) + lineTrim.substring(keyUriInLine.end(1)) : lineTrim;
                                    } else if (lineTrim.startsWith("#EXTINF")) {
                                        extinf = lineTrim;
                                    } else if (lineTrim.startsWith("#")) {
                                        if (lineTrim.startsWith("#ZEN-TOTAL-DURATION")) {
                                            zenTotalDuration = lineTrim;
                                        } else if (lineTrim.startsWith("#ZEN-AVERAGE-BANDWIDTH")) {
                                            zenAverageBandwidth = lineTrim;
                                        } else if (lineTrim.startsWith("#ZEN-MAXIMUM-BANDWIDTH")) {
                                            zenMaximumBandwidth = lineTrim;
                                        } else if (lineTrim.startsWith("#EXT-X-ENDLIST")) {
                                            streamEnd = lineTrim;
                                        }
                                    } else {
                                        // A URI line is kept only when an #EXT-X-STREAM-INF or
                                        // #EXTINF line is pending, making it a variant playlist or
                                        // a segment; a URI with neither pending is dropped.
                                        boolean isPlaylist = false;
                                        if (streamInf != null) {
                                            isPlaylist = true;
                                            newM3u8.append(streamInf);
                                            newM3u8.append("\n");
                                            streamInf = null;
                                        } else if (extinf != null) {
                                            newM3u8.append(extinf);
                                            newM3u8.append("\n");
                                            extinf = null;
                                        } else {
                                            continue;
                                        }
                                        if (lineTrim.startsWith("http://") || lineTrim.startsWith("https://")) {
                                            // Absolute URIs are rewritten to paths relative to this proxy
                                            String relativeLine = lineTrim.replaceAll("(http|https)://((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}[:0-9]{0,6}/", "");
                                            // The regex strips scheme, a dotted host name, an
                                            // optional port and the next slash, so an absolute
                                            // line ending in /live/seg1.ts becomes live/seg1.ts,
                                            // while a numeric IP host does not match and stays
                                            // absolute. The map key is that relative line resolved
                                            // against the requested file's path, the name a player
                                            // asks for when it resolves the line against this
                                            // playlist, and it maps to the original absolute URL.
                                            String entryKey = AppUtils.toKey(NetworkUtils.resolveUrl("http://example.com/" + requestedFile, relativeLine).replace("http://example.com/", ""));

                                            // Variant playlists go to playlistUrls so their own
                                            // requests are rewritten in turn; segments go to
                                            // segmentUrls and, under a key tag, also get the key
                                            // line and their sequence number.
                                            if (isPlaylist) {
                                                playlistUrls.put(entryKey, lineTrim);
                                            } else {
                                                segmentUrls.put(entryKey, lineTrim);

                                                if (keyLine != null) {
                                                    keyLines.put(entryKey, keyLine);
                                                    mediaSequences.put(entryKey, newMediaSequence);
                                                }
                                                newMediaSequence++;
                                            }
                                            newM3u8.append(relativeLine);
                                            newM3u8.append("\n");
                                        } else {
                                            // Relative lines are written unchanged; the map stores
                                            // the line resolved against the upstream playlist URL,
                                            // under the name the line resolves to beside the
                                            // requested file.
                                            String entryKey = AppUtils.toKey(NetworkUtils.resolveUrl("http://example.com/" + requestedFile, lineTrim).replace("http://example.com/", ""));

                                            if (isPlaylist) {
                                                playlistUrls.put(entryKey, NetworkUtils.resolveUrl(urlPath, lineTrim));
                                            } else {
                                                segmentUrls.put(entryKey, NetworkUtils.resolveUrl(urlPath, lineTrim));

                                                if (keyLine != null) {
                                                    keyLines.put(entryKey, keyLine);
                                                    mediaSequences.put(entryKey, newMediaSequence);
                                                }
                                                newMediaSequence++;
                                            }
                                            newM3u8.append(lineTrim);
                                            newM3u8.append("\n");
                                        }
                                    }
                                }
                                // The four trailing tags follow the segments, with #EXT-X-ENDLIST
                                // last.
                                if (zenTotalDuration != null) {
                                    newM3u8.append(zenTotalDuration);
                                    newM3u8.append("\n");
                                }
                                if (zenAverageBandwidth != null) {
                                    newM3u8.append(zenAverageBandwidth);
                                    newM3u8.append("\n");
                                }
                                if (zenMaximumBandwidth != null) {
                                    newM3u8.append(zenMaximumBandwidth);
                                    newM3u8.append("\n");
                                }
                                if (streamEnd != null) {
                                    newM3u8.append(streamEnd);
                                    newM3u8.append("\n");
                                }

                                // #EXTM3U always comes first, followed by whichever header tags
                                // were seen, in this order.
                                oldHeader.append("#EXTM3U");
                                oldHeader.append("\n");
                                if (version != null) {
                                    oldHeader.append(version);
                                    oldHeader.append("\n");
                                }
                                if (independentSegments != null) {
                                    oldHeader.append(independentSegments);
                                    oldHeader.append("\n");
                                }
                                if (playlistType != null) {
                                    oldHeader.append(playlistType);
                                    oldHeader.append("\n");
                                }
                                if (allowCache != null) {
                                    oldHeader.append(allowCache);
                                    oldHeader.append("\n");
                                }
                                if (discontinuitySequence != null) {
                                    oldHeader.append(discontinuitySequence);
                                    oldHeader.append("\n");
                                }
                                if (mediaSequenceTag != null) {
                                    oldHeader.append(mediaSequenceTag);
                                    oldHeader.append("\n");
                                }
                                if (targetDuration != null) {
                                    oldHeader.append(targetDuration);
                                    oldHeader.append("\n");
                                }

                                newContent = oldHeader.toString() + newM3u8.toString();
                                // Removes AUDIO, CODECS and SUBTITLES attributes with one
                                // adjoining comma:
                                // BANDWIDTH=800000,CODECS="avc1",RESOLUTION=640x360 becomes
                                // BANDWIDTH=800000,RESOLUTION=640x360.
                                newContent = newContent.replaceAll("(AUDIO=\"(.*?)\",)|,(AUDIO=\"(.*?)\")", "");
                                newContent = newContent.replaceAll("(CODECS=\"(.*?)\",)|,(CODECS=\"(.*?)\")", "");
                                newContent = newContent.replaceAll("(SUBTITLES=\"(.*?)\",)|,(SUBTITLES=\"(.*?)\")", "");

                                // With chunked encoding the rewritten text is sent whole, followed
                                // by a line break.
                                if (useChunked) {
                                    chunkedOut.println(newContent);
                                    chunkedOut.flush();
                                } else {
                                    byte[] body = newContent.getBytes();
                                    // The text is cut at the announced upstream length when
                                    // longer; when shorter, as with 900 bytes under an announced
                                    // 1200, the loop below adds 300 empty lines.
                                    out.write(body, 0, (int) Math.min(body.length, contentLength));
                                    out.flush();
                                    // Pad with empty lines up to the Content-Length already announced
                                    long bytesRemaining = body.length;
                                    while (bytesRemaining < contentLength) {
                                        bytesRemaining++;
                                        out.println();
                                        out.flush();
                                        if (out.checkError()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (conn != null) {
                            conn.disconnect();
                            conn = null;
                        }
                    } else {
                        // Relays the upstream status code, such as 404, as a bare status line with
                        // no headers or body.
                        sendStatusLine(out, httpResponseCode);
                        if (conn != null) {
                            conn.disconnect();
                            conn = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (conn != null) {
                        conn.disconnect();
                        conn = null;
                    }
                }
            }

            // A 500 ms pause precedes closing the writer in use, the request reader and the body
            // stream; the socket itself is closed by run.
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (useChunked) {
                    chunkedOut.close();
                } else {
                    out.close();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bodyIn != null) {
                    try {
                        bodyIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the status line with no headers or blank line; the client sees the response end
     * when run closes the socket.
     */
    private void sendServerError(PrintStream out) {
        out.print("HTTP/1.1 500 Internal Server Error\r\n");
        out.flush();
    }

    /**
     * Maps a status code to its reason phrase, with Unknown for codes not listed, so 429 becomes
     * HTTP/1.1 429 Unknown; like sendServerError it writes the status line alone.
     */
    private void sendStatusLine(PrintStream out, int statusCode) {
        String statusLine = "Unknown";

        switch (statusCode) {
            case 100:
                statusLine = "Continue";
                break;
            case 101:
                statusLine = "Switching Protocols";
                break;
            case 200:
                statusLine = "OK";
                break;
            case 201:
                statusLine = "Created";
                break;
            case 202:
                statusLine = "Accepted";
                break;
            case 203:
                statusLine = "Non-Authoritative Information";
                break;
            case 204:
                statusLine = "No Content";
                break;
            case 205:
                statusLine = "Reset Content";
                break;
            case 206:
                statusLine = "Partial Content";
                break;
            case 300:
                statusLine = "Multiple Choices";
                break;
            case 301:
                statusLine = "Moved Permanently";
                break;
            case 302:
                statusLine = "Found";
                break;
            case 303:
                statusLine = "See Other";
                break;
            case 304:
                statusLine = "Not Modified";
                break;
            case 305:
                statusLine = "Use Proxy";
                break;
            case 306:
                statusLine = "(Unused)";
                break;
            case 307:
                statusLine = "Temporary Redirect";
                break;
            case 400:
                statusLine = "Bad Request";
                break;
            case 401:
                statusLine = "Unauthorized";
                break;
            case 402:
                statusLine = "Payment Required";
                break;
            case 403:
                statusLine = "Forbidden";
                break;
            case 404:
                statusLine = "Not Found";
                break;
            case 405:
                statusLine = "Method Not Allowed";
                break;
            case 406:
                statusLine = "Not Acceptable";
                break;
            case 407:
                statusLine = "Proxy Authentication Required";
                break;
            case 408:
                statusLine = "Request Timeout";
                break;
            case 409:
                statusLine = "Conflict";
                break;
            case 410:
                statusLine = "Gone";
                break;
            case 411:
                statusLine = "Length Required";
                break;
            case 412:
                statusLine = "Precondition Failed";
                break;
            case 413:
                statusLine = "Request Entity Too Large";
                break;
            case 414:
                statusLine = "Request-URI Too Long";
                break;
            case 415:
                statusLine = "Unsupported Media Type";
                break;
            case 416:
                statusLine = "Requested Range Not Satisfiable";
                break;
            case 417:
                statusLine = "Expectation Failed";
                break;
            case 500:
                statusLine = "Internal Server Error";
                break;
            case 501:
                statusLine = "Not Implemented";
                break;
            case 502:
                statusLine = "Bad Gateway";
                break;
            case 503:
                statusLine = "Service Unavailable";
                break;
            case 504:
                statusLine = "Gateway Timeout";
                break;
            case 505:
                statusLine = "HTTP Version Not Supported";
                break;
            default:
                break;
        }

        out.print("HTTP/1.1 " + statusCode + " " + statusLine + "\r\n");
        out.flush();
    }

    /**
     * Finds the Content-Type of local files by extension. An empty name gives null; no dot, or a
     * dot only at index 0, gives an empty extension; the extension is lower-cased, so a/B.SRT
     * looks up srt.
     */
    private String getMimeType(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        String ext = "";

        int i = fileName.lastIndexOf(".");
        if (i > 0) {
            ext = fileName.substring(i + 1);
        }

        return NetworkUtils.getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
    }
}
