/*
 * Serves an HLS playlist, remote or local, as one continuous video/mpeg response with chunked
 * transfer encoding on a local port. start binds the ServerSocket and starts a thread on run; each
 * run accepts one connection, starts another thread for the next, and passes the socket to
 * serveClient. serveClient writes the response header, then every 2 seconds calls fetchPlaylist
 * and streams each segment it has not yet sent, decrypting AES-128 segments with the key and IV
 * from the segment's #EXT-X-KEY line. All connection threads share this one object, so every
 * connection reads and writes playlistUrl, live and the key cache fields. For playlists treated as
 * finite, totalDuration, durationUpTo and segmentIndexAt turn a requested start time into a first
 * segment and a reported position.
 */
package com.cyrino.chromecast.functions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.cyrino.chromecast.adapter.HlsSegment;
import com.cyrino.chromecast.service.TranscodeService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HlsStreamServer implements Runnable {

    /**
     * Used to find the storage directory for subtitles and to stop TranscodeService after too many
     * empty playlist fetches.
     */
    private Context context;
    private int port;
    /**
     * Either an http(s) URL or a local file path. fetchPlaylist overwrites it with the URL the
     * connection reports, and with a variant playlist's address when a master playlist lists one.
     * Later fetches on every connection therefore go straight to that address.
     */
    private String playlistUrl;
    /**
     * JSON object text whose keys and values become request properties on segment and key
     * requests. Range and User-Agent are skipped on both, and Cookie is also skipped for a key
     * hosted on a different host than its segment.
     */
    private String requestHeaders;
    /**
     * Sent as the User-Agent header on key and segment requests, but only when it is non-null and
     * non-empty.
     */
    private String userAgent;
    /**
     * May be null. When set, it gets result code 100 with a duration and a position on every
     * playlist pass that finds at least one segment.
     */
    private ResultReceiver resultReceiver;
    private ServerSocket serverSocket;
    /**
     * Volatile because stop runs on another thread while the connection loops read this flag
     * between reads, between segments and between playlist passes.
     */
    private volatile boolean running;
    /**
     * IV stored with cachedKeyLine. A cache hit reuses it only when the key line has an explicit
     * IV= attribute; otherwise the IV comes from the segment's media sequence number.
     */
    private byte[] iv = null;
    /**
     * Key bytes downloaded for cachedKeyLine, reused by later segments that carry the identical
     * key line.
     */
    private byte[] key = null;
    /**
     * Exact #EXT-X-KEY line text the cached key belongs to. It is null when nothing is cached or
     * when the last key download failed.
     */
    private String cachedKeyLine = null;
    /**
     * Starts true. fetchPlaylist sets it to false on #EXT-X-ENDLIST and nothing sets it back, so
     * once it is false every later connection on this instance ends after its first pass.
     */
    private boolean live = true;

    /**
     * Only stores the arguments. No socket is opened until start is called.
     */
    public HlsStreamServer(Context context, int port, String playlistUrl, String requestHeaders, String userAgent, ResultReceiver resultReceiver) {
        this.context = context;
        this.port = port;
        this.playlistUrl = playlistUrl;
        this.requestHeaders = requestHeaders;
        this.userAgent = userAgent;
        this.resultReceiver = resultReceiver;
    }

    /**
     * running must be set before the thread starts, or run returns without accepting. The port is
     * bound here, so a stop right after this start always frees it.
     */
    public void start() {
        this.running = true;
        try {
            // A bind failure here is only printed. run then tries to bind again itself and stops
            // the server if that attempt fails too.
            serverSocket = new ServerSocket(port);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        new Thread(this).start();
    }

    /**
     * Clearing running ends each connection loop at its next check. Closing the socket makes a
     * blocked accept throw; run catches and prints that and does not start another accepting
     * thread. Setting serverSocket to null also makes a second stop do nothing.
     */
    public void stop() {
        try {
            running = false;
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Each call serves exactly one connection. As soon as accept returns, a fresh thread on this
     * same object waits for the next client, so clients are served in parallel while this thread
     * stays busy with serveClient.
     */
    @Override
    public void run() {
        try {
            // start creates the socket, or the first thread when that failed. Every later thread
            // accepts on the same one.
            if (serverSocket == null) {
                serverSocket = new ServerSocket(port);
            }
            // A thread started after stop has cleared running returns here without accepting a
            // client.
            if (!running) {
                return;
            }
            Socket sock = null;
            try {
                sock = serverSocket.accept();
                new Thread(this).start(); // handle the next connection
                // serveClient catches its own errors and returns only when the stream for this
                // client is over.
                serveClient(sock);
                sock.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (sock != null) {
                    sock.close();
                }
            }
        } catch (Exception ioe) {
            // Reached when binding fails or when closing the socket throws. Either way the whole
            // server is stopped, not just this connection.
            stop();
        }
    }

    /**
     * Reads request lines up to the first blank line and answers a path starting with stream.mpeg
     * with a chunked video body built from playlist segments. Any other request gets a bare 500
     * status line. The method returns only when the stream ends, the client goes away or stop is
     * called, and then it closes the streams.
     */
    private void serveClient(Socket sock) {
        try {

            // Holds the current segment's input stream and is reassigned for each segment, local
            // or remote. The cleanup at the end closes whatever it last pointed to.
            InputStream is = null;

            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            String line;
            String query = null;
            boolean dlna = false;
            boolean caption = false;
            boolean headerOnly = false;
            // TextUtils.isEmpty treats null as empty, so a connection closed before a blank line
            // also ends this loop instead of throwing.
            while (!TextUtils.isEmpty(line = in.readLine())) {
                // For "GET /stream.mpeg?startPosition=30 HTTP/1.1", start is the index just after
                // the first slash and end is the next space, which gives the query
                // "stream.mpeg?startPosition=30".
                if (line.startsWith("GET /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    query = line.substring(start, end);
                    headerOnly = false;
                } else if (line.startsWith("HEAD /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    query = line.substring(start, end);
                    headerOnly = true;
                } else if (line.startsWith("getCaptionInfo.sec:")) {
                    caption = true;
                } else if (line.startsWith("getcontentFeatures.dlna.org:")) {
                    dlna = true;
                }
            }

            PrintStream out = new PrintStream(sock.getOutputStream());
            // Body bytes go through this writer, while the status line and header block are
            // printed straight to out.
            ChunkedStreamWriter chunkedStreamWriter = new ChunkedStreamWriter(out);

            // The English locale keeps the day and month names in the Date header English whatever
            // the device language is.
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss Z", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            // Any path that begins with stream.mpeg is served. The rest of the query is searched
            // only for startPosition.
            if (query != null && query.startsWith("stream.mpeg")) {
                double startPosition = 0;
                // Only digits are captured, so "startPosition=12.5" yields 12 and the fractional
                // part is dropped.
                Pattern pattern = Pattern.compile("startPosition=(\\d*)");
                Matcher matcher = pattern.matcher(query);

                try {
                    if (matcher.find()) {
                        startPosition = Double.parseDouble(matcher.group(1));
                    }
                } catch (Exception ex) {
                    // an unparsable start position means starting at 0
                }


                // The header block is written and flushed before any playlist is fetched, so the
                // client gets a 200 even if the playlist later turns out to be empty. No
                // Content-Length is sent; the body length is carried by the chunked encoding.
                out.print("HTTP/1.1 200 OK\r\n");
                out.print("Server: nginx\r\n");
                out.print("Date: " + df.format(cal.getTime()) + "\r\n");
                out.print("Content-Type: video/mpeg\r\n");
                out.print("Connection: keep-alive\r\n");
                out.print("Cache-Control: no-cache\r\n");
                out.print("Access-Control-Allow-Origin: *\r\n");
                out.print("Access-Control-Allow-Credentials: true\r\n");
                out.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                out.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control\r\n");
                out.print("Access-Control-Expose-Headers: Date, Server, Content-Type\r\n");
                out.print("Transfer-Encoding: chunked\r\n");
                out.print("X-Content-Type-Options: nosniff\r\n");
                out.print("X-XSS-Protection: 1; mode=block\r\n");
                // Caption headers are added only when the request asked for them and a
                // subtitle.srt file exists. The code treats a storage path of "error" as having no
                // directory.
                if (caption) {
                    String path = StorageUtils.getStorageDirectory(context);
                    if (!path.equals("error")) {
                        File subTitle = new File(path + "/subtitle.srt");
                        if (subTitle.exists()) {
                            out.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                            // The caption address is this device's IP on port 3489 followed by the
                            // file's absolute path. Only spaces are percent-encoded; other
                            // characters go out as they are.
                            out.print("CaptionInfo.sec: http://" + NetworkUtils.getLocalIpAddress() + ":" + 3489 + subTitle.getAbsolutePath().replace(" ", "%20") + "\r\n");
                        }
                    }
                }
                // Added only when the request carried a getcontentFeatures.dlna.org header.
                if (dlna) {
                    out.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                    out.print("TransferMode.DLNA.ORG: Streaming\r\n");
                    out.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                }
                // The empty line ends the header block, and everything written after it is body.
                out.print("\r\n");
                out.flush();

                // For HEAD the body loop is skipped and the method goes straight to the closing
                // pause.
                if (!headerOnly) {
                    // Called once, before any segment bytes are written.
                    chunkedStreamWriter.begin();
                    // Keys from AppUtils.toKey for every segment already written or deliberately
                    // passed over on this connection. A segment that stays in a live window across
                    // several refreshes is therefore sent once. The list lives as long as the
                    // connection.
                    List<String> sentSegments = new ArrayList<>();
                    // Counts consecutive passes whose playlist had no segments. Any pass that has
                    // segments resets it to 0.
                    int counterOfZero = 0;
                    // Starting at 0 makes the first difference huge, so the first playlist fetch
                    // happens without waiting.
                    long lastTime = 0;

                    while (true) {
                        long currentTime = System.currentTimeMillis();
                        long timeDifference = currentTime - lastTime;

                        // Passes run at most every 2 seconds, counted from the start of the
                        // previous pass. If the last pass began 1500 ms ago, the thread sleeps 500
                        // ms, loops, and fetches on the next iteration. If streaming a pass took
                        // longer than 2 seconds, the next fetch starts at once.
                        if (timeDifference < 2000) {
                            TimeUnit.MILLISECONDS.sleep(2000 - timeDifference);
                        } else {

                            // The fetch may change playlistUrl and live as side effects, and it
                            // may block for a while on the network.
                            List<HlsSegment> segments = fetchPlaylist();

                            // Checked right after the fetch, because stop may have been called
                            // while the fetch was blocking.
                            if (!this.running) {
                                break;
                            }

                            // A live playlist is joined 5 segments from its end. With 12 segments
                            // startIndex is 7, so segments 7 to 11 are sent; with 5 or fewer
                            // segments it starts at 0.
                            int totalSegments = segments.size();
                            int startIndex = 0;
                            if (totalSegments > 5) {
                                startIndex = totalSegments - 5;
                            }

                            // This check runs before the current result is counted. The connection
                            // therefore ends on the pass after the tenth consecutive empty fetch,
                            // whatever that fetch returned, which is about 20 seconds after the
                            // first empty one. It also stops TranscodeService.
                            if (counterOfZero == 10) {
                                Intent serviceIntent = new Intent(context, TranscodeService.class);
                                context.stopService(serviceIntent);
                                break;
                            }

                            if (totalSegments == 0) {
                                counterOfZero++;
                                lastTime = currentTime;
                            } else {
                                // A stream counts as live while no #EXT-X-ENDLIST has been seen.
                                // The exception is a local path containing playlist.m3u8, which
                                // takes the seek branch below. A local "/x/out/playlist.m3u8"
                                // without ENDLIST therefore seeks to startPosition, while an
                                // http(s) playlist without ENDLIST joins near its end.
                                boolean valid = live && (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://") || !playlistUrl.contains("playlist.m3u8"));
                                if (valid) {
                                    // Segments passed over when joining count as passed, so that
                                    // the pass after #EXT-X-ENDLIST does not send them late.
                                    for (int j = 0; j < startIndex; j++) {
                                        String passed = AppUtils.toKey(segments.get(j).getUri());
                                        if (!sentSegments.contains(passed)) {
                                            sentSegments.add(passed);
                                        }
                                    }
                                    // Live streams report duration -1 and pass the requested start
                                    // position back unchanged.
                                    if (resultReceiver != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putDouble("duration", -1);
                                        bundle.putDouble("position", startPosition);
                                        resultReceiver.send(100, bundle);
                                    }
                                } else {

                                    // The start position picks the first segment. With EXTINF
                                    // durations 10, 10 and 10 and startPosition 25, duration is
                                    // 30, position is 20 (the whole segments before 25) and
                                    // segmentIndex is 2.
                                    double duration = totalDuration(segments);
                                    double position = durationUpTo(segments, startPosition);
                                    double segmentIndex = segmentIndexAt(segments, startPosition);

                                    Log.i("xgetStartPosition", String.valueOf(startPosition));
                                    Log.i("xgetDuration", String.valueOf(duration));
                                    Log.i("xgetPosition", String.valueOf(position));
                                    Log.i("xgetSegment", String.valueOf(segmentIndex));

                                    // The reported position is the start time of the chosen
                                    // segment, not the exact requested time.
                                    if (resultReceiver != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putDouble("duration", duration);
                                        bundle.putDouble("position", position);
                                        resultReceiver.send(100, bundle);
                                    }

                                    // The clamp makes a start past the end still play the last
                                    // segment: with 3 segments, an index of 5 becomes 2.
                                    int startIdx = (int) segmentIndex;
                                    if (startIdx >= totalSegments) {
                                        startIdx = totalSegments - 1;
                                    }
                                    startIndex = startIdx;

                                }

                                // Each pass walks from startIndex to the end and skips keys
                                // already sent, so a refreshed live window sends only its new
                                // segments. The loop also ends as soon as running is cleared.
                                for (int i = startIndex; i < totalSegments && this.running; i++) {

                                    // This is the path that fetchPlaylist resolved: an absolute
                                    // http(s) URL or a local file path.
                                    String segment = segments.get(i).getUri();
                                    String segmentKey = AppUtils.toKey(segment);

                                    // segments that were already sent are skipped
                                    if (!sentSegments.contains(segmentKey)) {
                                        // The key is recorded before the download starts, so a
                                        // segment that fails part-way is not retried on later
                                        // passes.
                                        sentSegments.add(segmentKey);

                                        HttpURLConnection connection = null;
                                        try {

                                            if (!segment.startsWith("http://") && !segment.startsWith("https://")) {
                                                File file = new File(segment);
                                                if (file.exists() && !file.isDirectory()) {
                                                    is = new FileInputStream(file);
                                                    byte[] buffer = new byte[4096];
                                                    int bytesRead;
                                                    // Each read of up to 4096 bytes is written and
                                                    // flushed as it arrives. A true checkError from the
                                                    // writer ends the copy for this segment.
                                                    while ((bytesRead = is.read(buffer)) != -1 && this.running) {
                                                        chunkedStreamWriter.write(buffer, 0, bytesRead);
                                                        chunkedStreamWriter.flush();
                                                        if (chunkedStreamWriter.checkError()) {
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    // a missing segment is skipped: the chunked body carries only video
                                                }
                                            } else {

                                                // fetchPlaylist gives each segment the last
                                                // #EXT-X-KEY line seen before it and its media
                                                // sequence number.
                                                String keyLine = segments.get(i).getKeyLine();
                                                Integer sequenceNumber = segments.get(i).getMediaSequence();

                                                // This local iv shadows the field. It starts as the
                                                // segment's IV and moves forward after each
                                                // decrypted piece, while this.iv keeps the IV taken
                                                // from the key line.
                                                byte[] iv = null;
                                                byte[] encryptionKey = null;

                                                if (keyLine != null) {
                                                    // The cache is keyed on the whole #EXT-X-KEY line
                                                    // text. Any change in the line, even one with the
                                                    // same URI, forces a new parse and a new key fetch.
                                                    // The key bytes are held in encryptionKey and this.key.
                                                    if (cachedKeyLine != null && cachedKeyLine.equals(keyLine)) {
                                                        // same key line as before: reuse the cached key; without IV= the
                                                        // IV is this segment's own media sequence number
                                                        iv = keyLine.contains("IV=") ? this.iv : sequenceNumber != null ? CryptoUtils.hexToBytes(String.format("%032x", sequenceNumber)) : new byte[16];
                                                        // On a cache hit no request is made. For media
                                                        // sequence 5, the "%032x" format above gives 31
                                                        // zeros followed by 5, which is 16 bytes ending in
                                                        // 0x05. this.key was stored together with
                                                        // cachedKeyLine, and that line is kept only after a
                                                        // successful download.
                                                        encryptionKey = this.key;
                                                    } else {

                                                        String keyUrl = null;
                                                        String ivString = null;

                                                        // The METHOD value is read with or without quotes,
                                                        // up to the next comma or quote.
                                                        // "METHOD=AES-128,URI=\"k.key\"" gives AES-128.
                                                        pattern = Pattern.compile("METHOD=\"?([^,\"]*)\"?");
                                                        matcher = pattern.matcher(keyLine);
                                                        // For any METHOD other than AES-128, `keyLine` becomes
                                                        // null. The read loop below then copies the segment
                                                        // bytes unchanged.
                                                        if (matcher.find() && matcher.group(1).startsWith("AES-128")) {
                                                            // URI takes everything up to the next quote. In the
                                                            // quoted form "URI=\"keys/k1.key\"" it gives
                                                            // keys/k1.key, which is then resolved.
                                                            pattern = Pattern.compile("URI=\"?([^\"]*)\"?");
                                                            matcher = pattern.matcher(keyLine);
                                                            if (matcher.find()) {
                                                                keyUrl = matcher.group(1);

                                                                try {
                                                                    // A relative key URI is resolved against the playlist
                                                                    // URL, as the segments are. "error" is the sentinel
                                                                    // for an unresolvable URI.
                                                                    keyUrl = NetworkUtils.resolveUrl(playlistUrl, keyUrl);
                                                                    if(!keyUrl.equals("error")) {
                                                                        // The key fetch uses the same 15-second connect and
                                                                        // read timeouts as segment fetches, and it follows
                                                                        // redirects.
                                                                        HttpURLConnection keyConnection = (HttpURLConnection) new URL(keyUrl).openConnection();
                                                                        keyConnection.setInstanceFollowRedirects(true);
                                                                        keyConnection.setConnectTimeout(15000);
                                                                        keyConnection.setReadTimeout(15000);
                                                                        if(userAgent != null && !userAgent.equals("")){
                                                                            keyConnection.setRequestProperty("User-Agent", userAgent);
                                                                        }
                                                                        // Every header from requestHeaders except Range and
                                                                        // User-Agent is forwarded when the key is on the
                                                                        // same host as the segment. For another host, Cookie
                                                                        // is withheld as well.
                                                                        if(new URL(segment).getHost().equals(new URL(keyUrl).getHost())){
                                                                            if(requestHeaders != null && !requestHeaders.equals("")) {
                                                                                try {
                                                                                    JSONObject json = new JSONObject(requestHeaders);
                                                                                    for (int a = 0; a < json.length(); a++) {
                                                                                        // Range is dropped so the key is fetched whole.
                                                                                        // User-Agent is dropped so the JSON cannot replace
                                                                                        // the value set from userAgent.
                                                                                        if(!json.names().getString(a).toLowerCase(Locale.ENGLISH).equals("range") && !json.names().getString(a).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                                            keyConnection.setRequestProperty(json.names().getString(a), json.get(json.names().getString(a)).toString());
                                                                                        }
                                                                                    }
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        } else if(requestHeaders != null && !requestHeaders.equals("")){
                                                                            try {
                                                                                JSONObject json = new JSONObject(requestHeaders);
                                                                                for (int a = 0; a < json.length(); a++) {
                                                                                    if(!json.names().getString(a).toLowerCase(Locale.ENGLISH).equals("cookie") && !json.names().getString(a).toLowerCase(Locale.ENGLISH).equals("range") && !json.names().getString(a).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                                        keyConnection.setRequestProperty(json.names().getString(a), json.get(json.names().getString(a)).toString());
                                                                                    }
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }

                                                                        // getInputStream throws for an HTTP error status,
                                                                        // and that throw lands in the catch below with
                                                                        // encryptionKey still null. On success the whole
                                                                        // body is read into memory and passed to CryptoUtils
                                                                        // as it was read.
                                                                        InputStream keyIn = keyConnection.getInputStream();
                                                                        byte[] buf = new byte[4096];
                                                                        int read;
                                                                        ByteArrayOutputStream keyOut = new ByteArrayOutputStream();
                                                                        while ((read = keyIn.read(buf)) != -1) {
                                                                            keyOut.write(buf, 0, read);
                                                                        }
                                                                        encryptionKey = keyOut.toByteArray();
                                                                        keyIn.close();
                                                                        keyConnection.disconnect();
                                                                    }
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                            }

                                                            // The IV attribute is read with or without quotes.
                                                            // "IV=0x0000000000000000000000000000000A" has its
                                                            // lowercase 0x prefix removed, and the remaining 32
                                                            // hex digits become 16 bytes ending in 0x0A.
                                                            pattern = Pattern.compile("IV=\"?([^,\"]*)\"?");
                                                            matcher = pattern.matcher(keyLine);
                                                            if (matcher.find()) {
                                                                ivString = matcher.group(1);
                                                                ivString = ivString.replaceAll("^0x", "");
                                                                iv = CryptoUtils.hexToBytes(ivString);
                                                            } else if (sequenceNumber != null){
                                                                // Without IV=, the media sequence number is
                                                                // left-padded with zeros to 32 hex digits. Sequence
                                                                // 255 gives "ff" with 30 zeros in front, which is a
                                                                // 16-byte IV ending in 0xFF.
                                                                String hexIv = Integer.toHexString(sequenceNumber);
                                                                int padLength = 32 - hexIv.length();
                                                                StringBuilder paddedHexIv = new StringBuilder(32);
                                                                for (int a = 0; a < padLength; a++) {
                                                                    paddedHexIv.append("0");
                                                                }
                                                                ivString = paddedHexIv.append(hexIv).toString();
                                                                iv = CryptoUtils.hexToBytes(ivString);
                                                            } else {
                                                                iv = new byte[16];
                                                            }
                                                        } else {
                                                            // only AES-128 segments are decrypted
                                                            keyLine = null;
                                                        }

                                                        // The cache is updated with whatever this parse
                                                        // produced, so the next segment with the same key
                                                        // line skips both the parse and the fetch. A key
                                                        // that failed to download is not kept, so the next
                                                        // segment fetches it again.
                                                        this.cachedKeyLine = encryptionKey != null ? keyLine : null;
                                                        // For a METHOD other than AES-128, both iv and key
                                                        // end up null and the cache line is cleared. Each
                                                        // such segment then parses its line again.
                                                        this.iv = iv;
                                                        this.key = encryptionKey;
                                                    }
                                                }

                                                // Segment requests get the same redirects, timeouts
                                                // and User-Agent handling as key requests. They
                                                // forward every JSON header except Range and
                                                // User-Agent, whatever the host.
                                                connection = (HttpURLConnection) new URL(segment).openConnection();
                                                connection.setInstanceFollowRedirects(true);
                                                connection.setConnectTimeout(15000);
                                                connection.setReadTimeout(15000);
                                                if(userAgent != null && !userAgent.equals("")){
                                                    connection.setRequestProperty("User-Agent", userAgent);
                                                }
                                                if(requestHeaders != null && !requestHeaders.equals("")) {
                                                    try {
                                                        JSONObject json = new JSONObject(requestHeaders);
                                                        for (int a = 0; a < json.length(); a++) {
                                                            if(!json.names().getString(a).toLowerCase(Locale.ENGLISH).equals("range") && !json.names().getString(a).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                connection.setRequestProperty(json.names().getString(a), json.get(json.names().getString(a)).toString());
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Only 200 and 206 responses are streamed. Anything
                                                // else skips this segment and moves on to the next
                                                // one.
                                                int responseCode = connection.getResponseCode();
                                                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                                    // a failed segment is skipped: the chunked body carries only video
                                                } else {

                                                    // When Content-Length is present and numeric, it
                                                    // marks the read that ends the segment so that the
                                                    // last block can be unpadded. Without it,
                                                    // contentLength stays -1.
                                                    long contentLength = -1;
                                                    String contentLengthHeader = connection.getHeaderField("Content-Length");
                                                    if (contentLengthHeader != null) {
                                                        try {
                                                            contentLength = Long.parseLong(contentLengthHeader);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    is = connection.getInputStream();
                                                    byte[] buffer = new byte[4096];
                                                    byte[] remainingBytes = new byte[0];
                                                    int bytesRead;

                                                    long totalBytesRead = 0;

                                                    while ((bytesRead = is.read(buffer)) != -1 && this.running) {
                                                        // keyLine is null when the segment has no #EXT-X-KEY
                                                        // or its METHOD is not AES-128, and then the bytes
                                                        // are copied through unchanged.
                                                        if(keyLine == null) {
                                                            chunkedStreamWriter.write(buffer, 0, bytesRead);
                                                            chunkedStreamWriter.flush();
                                                            if (chunkedStreamWriter.checkError()) {
                                                                break;
                                                            }
                                                        } else {
                                                            // Ciphertext is decrypted only in whole 16-byte
                                                            // blocks, and leftover bytes wait for the next read.
                                                            // A 4096-byte read with 5 bytes held over makes a
                                                            // 4101-byte chunk: 4096 bytes are decrypted and 5
                                                            // are kept.
                                                            totalBytesRead += bytesRead;
                                                            byte[] currentChunk = new byte[remainingBytes.length + bytesRead];
                                                            System.arraycopy(remainingBytes, 0, currentChunk, 0, remainingBytes.length);
                                                            System.arraycopy(buffer, 0, currentChunk, remainingBytes.length, bytesRead);
                                                            int remainder = currentChunk.length % 16;
                                                            byte[] encryptedData = Arrays.copyOfRange(currentChunk, 0, currentChunk.length - remainder);
                                                            if (remainder > 0) {
                                                                remainingBytes = Arrays.copyOfRange(currentChunk, currentChunk.length - remainder, currentChunk.length);
                                                            } else {
                                                                remainingBytes = new byte[0];
                                                            }
                                                            // When fewer than 16 bytes have built up,
                                                            // encryptedData is empty and all of them stay in
                                                            // remainingBytes until the next read.
                                                            if (encryptedData.length >= 16) {
                                                                byte[] decrypted;
                                                                // PKCS5 padding is removed only on the read that
                                                                // brings totalBytesRead up to Content-Length, which
                                                                // is the segment's last piece. Every earlier piece
                                                                // is decrypted without padding so that no bytes are
                                                                // cut mid-stream. With no Content-Length (-1), no
                                                                // piece is unpadded.
                                                                if (contentLength == totalBytesRead) {
                                                                    decrypted = CryptoUtils.decrypt(encryptionKey, iv, encryptedData, "AES/CBC/PKCS5PADDING");
                                                                } else {
                                                                    decrypted = CryptoUtils.decrypt(encryptionKey, iv, encryptedData, "AES/CBC/NOPADDING");
                                                                }
                                                                // A null result from CryptoUtils ends this segment's
                                                                // copy, and the loop goes on to the next segment.
                                                                if (decrypted != null) {
                                                                    if (iv != null) {
                                                                        // CBC decryption continues across reads by using the
                                                                        // last 16 ciphertext bytes just consumed as the IV
                                                                        // for the next call. It must be taken from
                                                                        // encryptedData, the input, and not from the
                                                                        // decrypted output. Otherwise every piece after the
                                                                        // first decrypts with a wrong first block.
                                                                        iv = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);
                                                                    }
                                                                    // Only plaintext reaches the client. A later piece
                                                                    // that decrypts to null still leaves the pieces
                                                                    // already written in the body.
                                                                    chunkedStreamWriter.write(decrypted, 0, decrypted.length);
                                                                    chunkedStreamWriter.flush();
                                                                    if (chunkedStreamWriter.checkError()) {
                                                                        break;
                                                                    }
                                                                } else {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                        } catch (Exception e) {
                                            // A failure in one segment, including a key or
                                            // connection error, is printed and the pass moves on.
                                            // The connection is disconnected in the finally block
                                            // either way.
                                            e.printStackTrace();
                                        } finally {
                                            if (connection != null) {
                                                connection.disconnect();
                                            }
                                        }
                                    }

                                    // out is the stream the chunk writer was built on. Its error
                                    // flag ends the pass once writes to the client have failed.
                                    if (out.checkError()) {
                                        break;
                                    }

                                    if (!live && i + 1 == totalSegments && !running) {
                                        break;
                                    }
                                }
                                // Reaching here means the pass had segments, so the run of empty
                                // fetches starts over.
                                counterOfZero = 0;
                                // This breaks the outer loop as well, ending the response for a
                                // client that is gone.
                                if (out.checkError()) {
                                    break;
                                }
                                // This is the time the pass started, not the time it ended, so
                                // long passes shorten the next wait.
                                lastTime = currentTime;
                            }
                        }
                        // Once any fetch has seen #EXT-X-ENDLIST, the loop ends after the
                        // iteration that just ran. A finished playlist is therefore sent in a
                        // single pass, and the 2-second refresh repeats only while live stays
                        // true.
                        if (!live) {
                            break;
                        }
                        if (!running) {
                            break;
                        }
                    }
                }
            } else {
                // Any other path, or a request with no GET or HEAD line at all, gets only this
                // status line.
                sendServerError(out);
            }

            // let the client take the last data before the streams are closed
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The writer is closed after the pause, followed by the request reader and the
                // last segment stream.
                chunkedStreamWriter.close();
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            // Errors anywhere in the exchange, including a client that disconnects, are printed
            // and end only this connection. run then closes the socket.
            ex.printStackTrace();
        }
    }

    /**
     * Writes only the status line and flushes it. No headers or body follow before serveClient's
     * pause and close.
     */
    private void sendServerError(PrintStream out) {
        out.print("HTTP/1.1 500 Internal Server Error\r\n");
        out.flush();
    }

    /**
     * Maps a status code to its reason phrase and writes an HTTP/1.1 status line, so 206 becomes
     * "HTTP/1.1 206 Partial Content". Codes that are not listed get "Unknown".
     */
    private void writeStatusLine(PrintStream out, int responseCode) {
        String responseText;
        switch (responseCode) {
            case 100:
                responseText = "Continue";
                break;
            case 101:
                responseText = "Switching Protocols";
                break;
            case HttpURLConnection.HTTP_OK:
                responseText = "OK";
                break;
            case HttpURLConnection.HTTP_CREATED:
                responseText = "Created";
                break;
            case HttpURLConnection.HTTP_ACCEPTED:
                responseText = "Accepted";
                break;
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                responseText = "Non-Authoritative Information";
                break;
            case HttpURLConnection.HTTP_NO_CONTENT:
                responseText = "No Content";
                break;
            case HttpURLConnection.HTTP_RESET:
                responseText = "Reset Content";
                break;
            case HttpURLConnection.HTTP_PARTIAL:
                responseText = "Partial Content";
                break;
            case HttpURLConnection.HTTP_MULT_CHOICE:
                responseText = "Multiple Choices";
                break;
            case HttpURLConnection.HTTP_MOVED_PERM:
                responseText = "Moved Permanently";
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
                responseText = "Found";
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
                responseText = "See Other";
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                responseText = "Not Modified";
                break;
            case HttpURLConnection.HTTP_USE_PROXY:
                responseText = "Use Proxy";
                break;
            case 306:
                responseText = "(Unused)";
                break;
            case 307:
                responseText = "Temporary Redirect";
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                responseText = "Bad Request";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                responseText = "Unauthorized";
                break;
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                responseText = "Payment Required";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                responseText = "Forbidden";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                responseText = "Not Found";
                break;
            case HttpURLConnection.HTTP_BAD_METHOD:
                responseText = "Method Not Allowed";
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                responseText = "Not Acceptable";
                break;
            case HttpURLConnection.HTTP_PROXY_AUTH:
                responseText = "Proxy Authentication Required";
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                responseText = "Request Timeout";
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                responseText = "Conflict";
                break;
            case HttpURLConnection.HTTP_GONE:
                responseText = "Gone";
                break;
            case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                responseText = "Length Required";
                break;
            case HttpURLConnection.HTTP_PRECON_FAILED:
                responseText = "Precondition Failed";
                break;
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                responseText = "Request Entity Too Large";
                break;
            case HttpURLConnection.HTTP_REQ_TOO_LONG:
                responseText = "Request-URI Too Long";
                break;
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                responseText = "Unsupported Media Type";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                responseText = "Internal Server Error";
                break;
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                responseText = "Not Implemented";
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                responseText = "Bad Gateway";
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                responseText = "Service Unavailable";
                break;
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                responseText = "Gateway Timeout";
                break;
            case HttpURLConnection.HTTP_VERSION:
                responseText = "HTTP Version Not Supported";
                break;
            case 416:
                responseText = "Requested Range Not Satisfiable";
                break;
            case 417:
                responseText = "Expectation Failed";
                break;
            default:
                responseText = "Unknown";
                break;
        }
        out.print("HTTP/1.1 " + responseCode + " " + responseText + "\r\n");
        out.flush();
    }

    /**
     * Downloads or reads the playlist and returns its media segments in order. Each segment
     * carries the last #EXT-X-KEY line before it, its #EXTINF line, its resolved path and its
     * media sequence number. For a master playlist it follows the first variant and returns that
     * playlist's segments instead. A playlist that cannot be read gives an empty list.
     */
    private List<HlsSegment> fetchPlaylist() {
        List<HlsSegment> segments = new ArrayList<>();
        // Stays empty when the download fails, and an empty text yields no segments.
        String playlistText = "";
        String extInf = null;
        String extKey = null;
        String extStreamInf = null;

        if (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://")) {
            HttpURLConnection httpUrlConnection = new HttpClient().openConnection(playlistUrl, null, requestHeaders, userAgent);
            if (httpUrlConnection != null) {
                try {
                    URL url = httpUrlConnection.getURL();
                    String rebuiltUrl = url.getProtocol() + "://" + url.getHost();
                    if (url.getPort() != -1) {
                        rebuiltUrl += ":" + url.getPort();
                    }
                    rebuiltUrl += url.getPath();
                    if (url.getQuery() != null) {
                        rebuiltUrl += "?" + url.getQuery();
                    }
                    // This overwrite persists, so every later fetch, on any connection, starts
                    // from this address.
                    playlistUrl = rebuiltUrl;
                    InputStream inputStream = httpUrlConnection.getInputStream();
                    playlistText = new HttpClient().readStream(inputStream);
                    inputStream.close();
                    httpUrlConnection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // A local path is read directly. Segment lines are resolved against its folder further
            // down.
            playlistText = StorageUtils.readFile(playlistUrl);
        }

        int mediaSeq = 0;

        // Only the first #EXT-X-MEDIA-SEQUENCE tag counts. A value too large for an int makes
        // parseInt throw out of fetchPlaylist, which ends the connection through serveClient's
        // outer catch.
        Pattern mediaSequencePattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
        Matcher mediaSequenceMatcher = mediaSequencePattern.matcher(playlistText);

        if(mediaSequenceMatcher.find()) {
            mediaSeq = Integer.parseInt(mediaSequenceMatcher.group(1));
        }

        // Lines are split on \n only, and the trim below removes a trailing \r from CRLF
        // playlists.
        String[] items = playlistText.split("\n");

        for (String item : items) {
            String trimmedLine = item.trim();
            // Tag state carries forward. The latest #EXT-X-KEY applies to every later segment
            // until another key line replaces it.
            if (trimmedLine.startsWith("#EXT-X-KEY:")) {
                extKey = trimmedLine;
            } else if (trimmedLine.startsWith("#EXT-X-STREAM-INF:")) {
                extStreamInf = trimmedLine;
            } else if (trimmedLine.startsWith("#EXTINF:")) {
                extInf = trimmedLine;
            } else if (!trimmedLine.startsWith("#")) {
                // A variant wins over a segment. The first URI after #EXT-X-STREAM-INF replaces
                // playlistUrl and the method recurses on it, so only the first variant listed is
                // ever played.
                if (extStreamInf != null && !extStreamInf.equals("")) {
                    String resolvedPath;
                    if (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://")) {
                        resolvedPath = NetworkUtils.resolveUrl(playlistUrl, trimmedLine);
                    } else {
                        // For local paths the folder is everything up to and including the last
                        // "/". "/data/x/out/playlist.m3u8" gives "/data/x/out/", and "seg1.ts"
                        // resolves to "/data/x/out/seg1.ts".
                        String folder = playlistUrl.substring(0, playlistUrl.lastIndexOf("/") + 1);
                        resolvedPath = folder + trimmedLine;
                        // A relative line that climbs out of the folder, such as "../other.ts",
                        // fails isInsideFolder and is marked "error", so it is neither followed
                        // nor added.
                        if (!isInsideFolder(folder, resolvedPath)) {
                            resolvedPath = "error";
                        }
                    }
                    if (!resolvedPath.equals("error")) {
                        playlistUrl = resolvedPath;
                        return (fetchPlaylist());
                    }
                } else if (extInf != null && !extInf.equals("")) {
                    String resolvedPath;
                    if (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://")) {
                        resolvedPath = NetworkUtils.resolveUrl(playlistUrl, trimmedLine);
                    } else {
                        String folder = playlistUrl.substring(0, playlistUrl.lastIndexOf("/") + 1);
                        resolvedPath = folder + trimmedLine;
                        if (!isInsideFolder(folder, resolvedPath)) {
                            resolvedPath = "error";
                        }
                    }
                    // A segment is added only when its path resolved. extInf is then blanked so
                    // the next URI needs its own #EXTINF, and mediaSeq advances only for segments
                    // that were added.
                    if (!resolvedPath.equals("error")) {
                        segments.add(new HlsSegment(extKey, extInf, resolvedPath, mediaSeq));
                        extInf = "";
                        mediaSeq++;
                    }
                }
            } else if (trimmedLine.startsWith("#EXT-X-ENDLIST")) {
                // This flag is never set back to true, and serveClient then stops refreshing after
                // its current pass.
                live = false;
            }
        }

        return segments;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved before the prefix
     * test. The separator added to base stops "/data/out2/a.ts" from passing as inside
     * "/data/out". An empty folder counts as the current directory, and any IOException counts as
     * outside.
     */
    private boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sums the number between "#EXTINF:" and the first comma on each segment's line, so
     * "#EXTINF:9.009," adds 9.009. A line without a comma, or with a value that is not a number,
     * adds nothing.
     */
    private double totalDuration(List<HlsSegment> segments) {
        double duration = 0.0;
        for (HlsSegment segment : segments) {
            String extInf = segment.getExtInf();
            Pattern pattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher matcher = pattern.matcher(extInf);
            if (matcher.find()) {
                try {
                    duration += Double.parseDouble(matcher.group(1).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * Adds whole segment durations while the running total stays at or below target, and stops at
     * the first segment that would go past it. A segment that ends exactly at target is included:
     * durations 10 and 10 with target 20 give 20. Segments that cannot be parsed are skipped
     * without stopping the loop.
     */
    private double durationUpTo(List<HlsSegment> segments, Double target) {
        double totalDurationUpTo = 0.0;
        for (HlsSegment segment : segments) {
            String extInf = segment.getExtInf();
            Pattern pattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher matcher = pattern.matcher(extInf);
            if (matcher.find()) {
                try {
                    double segmentDuration = Double.parseDouble(matcher.group(1).trim());
                    double newDuration = totalDurationUpTo + segmentDuration;
                    if (newDuration > target) {
                        break;
                    }
                    totalDurationUpTo = newDuration;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return totalDurationUpTo;
    }

    /**
     * Returns the zero-based index of the first segment whose end time is past target, counting
     * only segments whose #EXTINF matched. With durations 10, 10 and 10 and target 20 it returns
     * 2. With a target past the end it returns the last index. A duration that fails to parse
     * still takes an index but adds no time.
     */
    private int segmentIndexAt(List<HlsSegment> segments, Double target) {
        double totalDurationUpTo = 0.0;
        int segmentIndex = -1;
        for (HlsSegment segment : segments) {
            String extInf = segment.getExtInf();
            Pattern pattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher matcher = pattern.matcher(extInf);
            if (matcher.find()) {
                segmentIndex++;
                try {
                    totalDurationUpTo += Double.parseDouble(matcher.group(1).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (totalDurationUpTo > target) {
                    break;
                }
            }
        }
        // An empty list, or one where no #EXTINF matched, leaves -1, which is raised to 0.
        if (segmentIndex < 0) {
            segmentIndex = 0;
        }
        return segmentIndex;
    }

}
