package com.cyrino.chromecast.functions;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an HTTP/1.1 chunked body (Transfer-Encoding: chunked) onto the response stream. Each
 * write becomes one chunk; close ends the body with the last chunk and closes the stream.
 */
public class ChunkedStreamWriter extends PrintStream {

    private final PrintStream out;
    private boolean bodyStarted = false;

    public ChunkedStreamWriter(PrintStream out) {
        super(out);
        this.out = out;
    }

    @Override
    public synchronized void write(byte[] buf, int off, int len) {
        if (len <= 0) {
            // An empty chunk would read as the end of the body.
            return;
        }
        out.print(Integer.toHexString(len) + "\r\n");
        out.write(buf, off, len);
        out.print("\r\n");
        bodyStarted = true;
    }

    /** Starts the body, so that close() ends it with the last chunk even when no chunk follows. */
    public void begin() {
        bodyStarted = true;
    }

    @Override
    public void println(String s) {
        byte[] bytes = (s + "\n").getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void flush() {
        out.flush();
    }

    @Override
    public boolean checkError() {
        return out.checkError();
    }

    /**
     * Sends the last chunk when a body was started (a bare status line or a HEAD answer gets
     * none) and closes the underlying stream.
     */
    @Override
    public synchronized void close() {
        if (bodyStarted) {
            out.print("0\r\n\r\n");
            out.flush();
        }
        out.close();
    }
}
