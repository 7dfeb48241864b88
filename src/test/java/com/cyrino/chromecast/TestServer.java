package com.cyrino.chromecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
     * server addresses point: once the port is free, and until this process says it listens (for at most 2 min,
     * as another run may hold the port). The caller stops it with stopAppWebServer.
     * settings: the operator's (--name=value), appended to the command.
     */
    public static Process startAppWebServer(String... settings) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (ServerSocket free = new ServerSocket(8090, 0, InetAddress.getLoopbackAddress())) {
            } catch (IOException taken) {
                continue;
            }
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/AppWebServer.java", "8090"));
            Collections.addAll(command, settings);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            CompletableFuture<Boolean> listening = new CompletableFuture<>();
            Thread output = new Thread(() -> {
                try (BufferedReader lines = process.inputReader()) {
                    for (String line; (line = lines.readLine()) != null; ) {
                        if (line.startsWith("Listening on ")) {
                            listening.complete(true);
                        }
                    }
                } catch (IOException ended) {
                }
                listening.complete(false);
            });
            output.setDaemon(true);
            output.start();
            try {
                if (listening.get(30, TimeUnit.SECONDS)) {
                    return process;
                }
            } catch (ExecutionException | TimeoutException notStarted) {
            }
            stopAppWebServer(process);
        }
        throw new IOException("stubs/AppWebServer.java did not start on port 8090");
    }

    /** Stops the stand-in web server and waits for its process to end, so that port 8090 is free again. */
    public static void stopAppWebServer(Process process) throws InterruptedException {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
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
