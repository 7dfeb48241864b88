package com.cyrino.chromecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A small HTTP server on 127.0.0.1 for tests: routes by path prefix and records each request. */
public class TestServer implements AutoCloseable {
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<HttpExchange> exchanges = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public TestServer() throws IOException {
        this(0);
    }

    /** On a given port, e.g. 8090, where the app's hidden server addresses point. */
    public TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    /**
     * Starts the stand-in for the app's own web server (stubs/AppWebServer.java) on port 8090, where the app's
     * server addresses point, and waits until it answers. The caller destroys the process.
     */
    public static Process startAppWebServer() throws IOException, InterruptedException {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppWebServer.java", "8090")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", 8090)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IOException("stubs/AppWebServer.java did not start on port 8090");
    }

    public TestServer route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchanges.add(exchange);
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        return this;
    }

    public TestServer text(String path, String contentType, String body) {
        return route(path, exchange -> reply(exchange, 200, contentType, body.getBytes(StandardCharsets.UTF_8)));
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Idles the main looper until the condition holds, for at most about 10 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        org.junit.Assert.assertTrue("condition not met in time", met);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
