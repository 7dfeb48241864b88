/*
 * Serves files from a fixed folder over plain HTTP. start() binds the listening socket and runs
 * the accept loop on a new thread, and each accepted connection is answered by serve() on a thread
 * of its own. serve() reads the request line and headers, maps the URL path to a file that must
 * stay inside root, works out the byte range, then writes the head and, for GET, the bytes. The
 * volatile running flag is shared by every thread: stop() clears it and closes the socket, which
 * ends the accept loop and cuts off any transfer still in progress.
 */
package com.cyrino.chromecast.functions;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the files under rootDir on port: GET and HEAD of the URL-decoded path, with single
 * byte ranges (206 and Content-Range). Each connection is answered on its own thread.
 */
public class HttpServer implements Runnable {

    private final int port;
    private final File root;
    private volatile ServerSocket serverSocket;
    private volatile boolean running;

    public HttpServer(Context context, int port, String rootDir) {
        this.port = port;
        this.root = new File(rootDir);
    }

    public void start() {
        try {
            // If binding fails, for example because the port is taken, running stays false and no
            // accept thread is started.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        // running is cleared before the close so that the exception close() causes in accept is
        // taken as expected and not printed.
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }).start();
            }
        } catch (IOException e) {
            // stop() closes the socket, which ends accept.
            if (running) {
                e.printStackTrace();
            }
        } finally {
            // Closes the listening socket however the loop ends, so the port is freed.
            stop();
        }
    }

    private void serve(Socket socket) {
        RandomAccessFile file = null;
        try {
            // ISO-8859-1 maps each byte to one char, so header lines are read byte for byte
            // whatever they hold.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            // Reads headers up to the blank line; only the last Range header is kept.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.ENGLISH).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            // The path may hold raw spaces, so it runs from the first space to the protocol.
            int first = requestLine.indexOf(' ');
            // For "GET /a b.mp4 HTTP/1.1", first is 3 and last is 11, so the path is "/a b.mp4"; a
            // line without " HTTP/" gives last -1 and is answered 405.
            int last = requestLine.lastIndexOf(" HTTP/");
            String method = first > 0 ? requestLine.substring(0, first) : requestLine;
            if ((!method.equals("GET") && !method.equals("HEAD")) || last <= first) {
                sendStatus(out, "405 Method Not Allowed");
                return;
            }
            String path = requestLine.substring(first + 1, last);
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            // "+" is turned into %2B first so URLDecoder keeps it as a plus and not a space.
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            File f = new File(root, path);
            // Canonical paths resolve ".." and links, and the prefix test adds "/" so that a
            // sibling such as "/data2" does not pass for "/data"; since && binds tighter than ||,
            // a path outside root, a folder or an unreadable file each give 404.
            String rootPath = root.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")
                    || !f.isFile() || !f.canRead()) {
                sendStatus(out, "404 Not Found");
                return;
            }
            long length = f.length();
            long start = 0;
            long end = length - 1;
            boolean partial = false;
            if (range != null) {
                // With a length of 1000, "bytes=500-" gives 500..999, "bytes=-100" gives 900..999
                // and "bytes=0-2000" is clamped to 0..999; "bytes=-" or a header that does not
                // match gives the full 200 answer, and only the first range is used.
                Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
                if (m.find() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    if (m.group(1).isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(m.group(2)));
                    } else {
                        start = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) {
                            end = Math.min(end, Long.parseLong(m.group(2)));
                        }
                    }
                    // For example "bytes=1000-" on a 1000-byte file, or any range on an empty
                    // file, where end is -1.
                    if (start > end) {
                        out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        return;
                    }
                    partial = true;
                }
            }
            long count = end - start + 1;
            StringBuilder head = new StringBuilder();
            head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // The text after the last dot is the extension; a leading dot, as in ".hidden", counts
            // as none and gives application/octet-stream.
            head.append("Content-Type: ").append(NetworkUtils.getMimeTypeFromExtension(
                    dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "")).append("\r\n");
            head.append("Content-Length: ").append(count).append("\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
            head.append("Accept-Ranges: bytes\r\n");
            head.append("Access-Control-Allow-Origin: *\r\n");
            head.append("Access-Control-Allow-Headers: Range, Content-Type\r\n");
            head.append("Access-Control-Expose-Headers: Content-Length, Content-Range\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            // HEAD gets the same head, Content-Length included, but no body.
            if (method.equals("GET")) {
                file = new RandomAccessFile(f, "r");
                file.seek(start);
                byte[] buf = new byte[65536];
                // Each read is capped at the bytes still owed, so nothing past end is sent; a
                // negative read, when the file has become shorter, ends the body early.
                while (count > 0 && running) {
                    int n = file.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    count -= n;
                }
            }
            out.flush();
        } catch (IOException e) {
            // The client closed the connection.
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
                // Runs on every path, the early returns included, so each connection is closed
                // after one answer.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers with a status and an empty body, then flushes so the client gets it before the
     * socket closes.
     */
    private void sendStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
