package com.cyrino.chromecast.service;

import com.cyrino.chromecast.TestServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** One raw HTTP request to the app's servers on 127.0.0.1, read as a TV reads it (chunks decoded strictly). */
final class TvRequest implements AutoCloseable {
    static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    final String head;
    private final Socket socket;
    private final DataInputStream in;

    TvRequest(int port, String requestLine, String... headers) throws Exception {
        socket = connect(port);
        socket.setSoTimeout(10000);
        StringBuilder request = new StringBuilder(requestLine).append(" HTTP/1.1\r\nHost: 127.0.0.1:").append(port).append("\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        StringBuilder h = new StringBuilder();
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            h.append(line).append('\n');
        }
        head = h.toString();
    }

    /** Waits (bounded) for the service's server thread to bind its port. */
    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    String status() {
        return head.isEmpty() ? "" : head.substring(0, head.indexOf('\n'));
    }

    String header(String name) {
        Matcher m = Pattern.compile("(?im)^" + Pattern.quote(name) + ":\\s*(.*)$").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** The body: when chunked, the decoded chunks until max bytes or the last chunk; else all until the server closes. */
    byte[] body(int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equals(header("Transfer-Encoding"))) {
            int size;
            while (out.size() < max && (size = Integer.parseInt(readLine(), 16)) > 0) {
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                out.write(chunk);
                if (!readLine().isEmpty()) {
                    throw new IOException("chunk not ended by CRLF");
                }
            }
        } else {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    String text() throws IOException {
        return new String(body(Integer.MAX_VALUE), StandardCharsets.US_ASCII);
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
    }

    /** An HLS AES-128 segment as an origin serves it: KEY, IV given or the media sequence number. */
    static byte[] aes(byte[] plain, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    static byte[] sequenceIv(int sequence) {
        byte[] iv = new byte[16];
        for (int i = 0; i < 4; i++) {
            iv[15 - i] = (byte) (sequence >>> (8 * i));
        }
        return iv;
    }

    /**
     * Serves /enc/index.m3u8: two AES-128 segments in seg/ under one key line whose key.bin, beside
     * the playlist, fails at the first ask. Returns the plain bytes of the second segment.
     */
    static byte[] keyFailingOnce(TestServer origin, AtomicInteger keyAsks) throws Exception {
        byte[] plain = "segment kept in a folder of its own".getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = aes(plain, sequenceIv(1));
        origin.text("/enc/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:10,\nseg/a.ts\n#EXTINF:10,\nseg/b.ts\n#EXT-X-ENDLIST\n");
        origin.route("/enc/key.bin", ex -> TestServer.reply(ex, keyAsks.getAndIncrement() == 0 ? 503 : 200, null, KEY));
        origin.route("/enc/seg/a.ts", ex -> TestServer.reply(ex, 200, "video/mp2t", encrypted));
        origin.route("/enc/seg/b.ts", ex -> TestServer.reply(ex, 200, "video/mp2t", encrypted));
        return plain;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
